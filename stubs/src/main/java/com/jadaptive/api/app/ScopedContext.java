/* Stand-in for the framework's thread context (tenant, user) that is restored when closed. */
package com.jadaptive.api.app;

public interface ScopedContext extends AutoCloseable {

	@Override
	void close();
}
