/* Stand-in for the framework's start-up callback. */
package com.jadaptive.api.app;

public interface StartupAware {

	void onApplicationStartup();
}
