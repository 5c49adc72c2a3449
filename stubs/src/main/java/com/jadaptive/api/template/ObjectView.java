/* Stand-in for the framework's annotation placing a field in a form view. */
package com.jadaptive.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ObjectView {

	String value();

	FieldRenderer renderer() default FieldRenderer.DEFAULT;

	int weight() default 0;

	String dependsOn() default "";

	String dependsValue() default "";
}
