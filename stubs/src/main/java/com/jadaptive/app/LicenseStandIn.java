/* Host stand-in for the licence: it always refuses. No feature is enabled and there is no licensee. */
package com.jadaptive.app;

import com.jadaptive.api.tenant.FeatureEnablementService;
import com.jadaptive.plugins.features.LicenseConfigurationService;

public class LicenseStandIn implements FeatureEnablementService, LicenseConfigurationService {

	@Override
	public boolean isEnabled(String feature) {
		return false;
	}

	@Override
	public String getLicensee() {
		return null;
	}
}
