/* Stand-in for the framework's entity base: equal by uuid, so stored copies compare equal. */
package com.jadaptive.api.repository;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public abstract class AbstractUUIDEntity implements UUIDEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;

	private Date created;

	private Date lastModified;

	@Override
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		return uuid != null && obj instanceof AbstractUUIDEntity && uuid.equals(((AbstractUUIDEntity) obj).uuid);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(uuid);
	}
}
