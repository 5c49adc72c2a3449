/* Stand-in for the framework's menu entry annotation. */
package com.jadaptive.api.ui.menu;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PageMenu {

	String parent();

	String icon();

	int weight() default 0;

	String withPermission() default "";
}
