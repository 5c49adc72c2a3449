/* Stand-in for the framework's document with a uuid. */
package com.jadaptive.api.repository;

public interface UUIDDocument {

	String getUuid();
}
