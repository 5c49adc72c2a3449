/* Stand-in for the licensing plugin's configuration service. */
package com.jadaptive.plugins.features;

public interface LicenseConfigurationService {

	/**
	 * Null when there is no licence.
	 */
	String getLicensee();
}
