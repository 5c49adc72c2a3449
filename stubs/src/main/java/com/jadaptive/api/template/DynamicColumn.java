/* Stand-in for the framework's computed table column annotation. */
package com.jadaptive.api.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicColumn {

	String resourceKey();

	Class<? extends DynamicColumnService> service();
}
