/* Stand-in for the framework's form view definition annotation. */
package com.jadaptive.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ObjectViewDefinition {

	String value();

	int weight() default 0;

	String bundle() default "";
}
