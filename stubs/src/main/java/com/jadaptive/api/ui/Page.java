/* Stand-in for the framework's page. */
package com.jadaptive.api.ui;

public interface Page {

	/**
	 * The page's path below /app/ui/.
	 */
	String getUri();
}
