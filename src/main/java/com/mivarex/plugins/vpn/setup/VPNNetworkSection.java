/*
 * First default section of the network setup wizard, built with the wizard's resource key.
 */
package com.mivarex.plugins.vpn.setup;

import com.jadaptive.api.setup.SetupSection;

public class VPNNetworkSection extends SetupSection {

	public VPNNetworkSection() {
		super(NetworkSetupWizard.RESOURCE_KEY, 10000);
	}

}
