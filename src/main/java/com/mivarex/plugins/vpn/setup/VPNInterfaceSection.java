/*
 * Second default section of the network setup wizard, built with the wizard's resource key.
 */
package com.mivarex.plugins.vpn.setup;

import com.jadaptive.api.setup.SetupSection;

public class VPNInterfaceSection extends SetupSection {

	public VPNInterfaceSection() {
		super(NetworkSetupWizard.RESOURCE_KEY, 10000);
	}

}
