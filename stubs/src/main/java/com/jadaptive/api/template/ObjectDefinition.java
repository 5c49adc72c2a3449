/* Stand-in for the framework's object definition annotation: names an entity's resource key and bundle. */
package com.jadaptive.api.template;

import com.jadaptive.api.entity.ObjectScope;
import com.jadaptive.api.entity.ObjectType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ObjectDefinition {

	String resourceKey();

	/**
	 * Empty means the resource key.
	 */
	String bundle() default "";

	ObjectType type() default ObjectType.COLLECTION;

	ObjectScope scope() default ObjectScope.TENANT;

	boolean creatable() default true;

	boolean updatable() default true;

	boolean deletable() default true;

	String defaultColumn() default "name";
}
