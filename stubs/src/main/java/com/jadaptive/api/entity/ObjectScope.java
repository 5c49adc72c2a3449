/* Stand-in for the framework's object scope. */
package com.jadaptive.api.entity;

public enum ObjectScope {
	TENANT, GLOBAL
}
