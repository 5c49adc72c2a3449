/* Stand-in for the framework's page annotation: the page answers /app/ui/<path>. */
package com.jadaptive.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequestPage {

	/**
	 * May hold {name} segments, given to the page's fields of that name.
	 */
	String path();
}
