/* Stand-in for the framework's list of licensed features a service declares. */
package com.jadaptive.api.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LicensedFeatures {

	LicensedFeature[] value();
}
