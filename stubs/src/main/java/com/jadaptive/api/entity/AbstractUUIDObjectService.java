/* Stand-in for the framework's entity service interface. */
package com.jadaptive.api.entity;

import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.api.repository.UUIDObjectService;

public interface AbstractUUIDObjectService<T extends UUIDEntity> extends UUIDObjectService<T> {
}
