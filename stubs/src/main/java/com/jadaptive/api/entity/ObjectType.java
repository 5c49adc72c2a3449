/* Stand-in for the framework's object types. */
package com.jadaptive.api.entity;

public enum ObjectType {
	COLLECTION, OBJECT, SINGLETON
}
