/* Stand-in for the framework's entity with a name. */
package com.jadaptive.api.repository;

import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectField;

public abstract class NamedUUIDEntity extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
