/* Stand-in for the framework's table sort order. */
package com.jadaptive.api.template;

public enum SortOrder {
	ASC, DESC
}
