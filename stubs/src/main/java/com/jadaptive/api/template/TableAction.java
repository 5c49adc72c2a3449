/* Stand-in for the framework's table action annotation: a link per row with {uuid} filled in. */
package com.jadaptive.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE)
public @interface TableAction {

	enum Target {
		ROW
	}

	String bundle();

	String icon();

	String resourceKey();

	Target target();

	String url();
}
