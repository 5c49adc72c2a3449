/* Stand-in for the framework's annotation on handlers that need a signed-in session. */
package com.jadaptive.api.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuthenticatedContext {

	/**
	 * Run in the system tenant.
	 */
	boolean system() default false;
}
