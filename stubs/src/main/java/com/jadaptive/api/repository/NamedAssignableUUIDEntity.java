/* Stand-in for the framework's named entity that is assigned to roles and users. */
package com.jadaptive.api.repository;

import com.jadaptive.api.role.Role;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.user.User;

import java.util.Collection;

public abstract class NamedAssignableUUIDEntity extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "roles")
	private Collection<Role> roles;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users")
	private Collection<User> users;

	public Collection<Role> getRoles() {
		return roles;
	}

	public void setRoles(Collection<Role> roles) {
		this.roles = roles;
	}

	public Collection<User> getUsers() {
		return users;
	}

	public void setUsers(Collection<User> users) {
		this.users = users;
	}
}
