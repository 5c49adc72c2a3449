/* Stand-in for the framework's page cache. */
package com.jadaptive.api.ui;

public interface PageCache {

	<T extends Page> T resolvePage(Class<T> type);
}
