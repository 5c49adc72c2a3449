/* Stand-in for the framework's licensed feature declaration. */
package com.jadaptive.api.permissions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LicensedFeature {

	String value();

	FeatureGroup group();
}
