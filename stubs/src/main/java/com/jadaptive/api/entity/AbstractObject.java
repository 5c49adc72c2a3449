/* Stand-in for the framework's generic object, as handed to computed table columns. */
package com.jadaptive.api.entity;

public interface AbstractObject {

	String getUuid();
}
