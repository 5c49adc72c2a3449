/* Stand-in for the framework's licensed feature groups. */
package com.jadaptive.api.permissions;

public enum FeatureGroup {
	PROFESSIONAL, ENTERPRISE
}
