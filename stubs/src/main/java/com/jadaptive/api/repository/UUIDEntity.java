/* Stand-in for the framework's entity with a uuid. */
package com.jadaptive.api.repository;

public interface UUIDEntity extends UUIDDocument {

	String getResourceKey();
}
