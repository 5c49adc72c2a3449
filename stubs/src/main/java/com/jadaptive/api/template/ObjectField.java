/* Stand-in for the framework's field annotation: the host stores, resolves and defaults fields by it. */
package com.jadaptive.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ObjectField {

	FieldType type();

	String references() default "";

	String meta() default "";

	String defaultValue() default "";

	boolean readOnly() default false;

	boolean hidden() default false;

	boolean searchable() default false;

	boolean summarise() default false;
}
