/* Stand-in for the framework's base of settings stored once. */
package com.jadaptive.api.repository;

public abstract class SingletonUUIDEntity extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;
}
