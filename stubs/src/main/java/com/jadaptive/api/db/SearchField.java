/* Stand-in for the framework's search criterion: a dotted property path and the value it must have. */
package com.jadaptive.api.db;

public record SearchField(String path, Object value) {

	public static SearchField eq(String path, Object value) {
		return new SearchField(path, value);
	}
}
