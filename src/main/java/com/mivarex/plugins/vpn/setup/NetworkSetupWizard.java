/*
 * Defines the network setup wizard: an opening section rendered from VPNNetworkStart.html, then
 * the network and interface sections, ending on the NetworkSetupComplete page. Its resource key
 * also names the attribute that holds the wizard's state.
 */
package com.mivarex.plugins.vpn.setup;

import com.jadaptive.api.setup.SetupSection;
import com.jadaptive.api.ui.Page;
import com.jadaptive.api.ui.PageCache;
import com.jadaptive.api.ui.wizards.AbstractWizard;
import com.jadaptive.api.ui.wizards.WizardSection;
import com.jadaptive.api.ui.wizards.WizardState;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class NetworkSetupWizard extends AbstractWizard {

	public static final String RESOURCE_KEY = "networkSetup";
	
	@Autowired
	private PageCache pageCache;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	@Override
	public Page getCompletePage() throws FileNotFoundException {
		return pageCache.resolvePage(NetworkSetupComplete.class);
	}

	@Override
	protected Class<? extends WizardSection> getSectionClass() {
		return SetupSection.class;
	}

	@Override
	protected String getStateAttribute() {
		return RESOURCE_KEY;
	}

	@Override
	public void finish(WizardState state) {
		
	}

	@Override
	protected WizardSection getStartSection() {
		// The start section passes the wizard's key as both of its first two arguments and 0 as
		// its last, whereas both default sections pass 10000.
		return new SetupSection(RESOURCE_KEY, RESOURCE_KEY, "/com/mivarex/plugins/vpn/setup/VPNNetworkStart.html", 0);
	}

	@Override
	protected Collection<? extends WizardSection> getDefaultSections() {
		ArrayList<SetupSection> results = new ArrayList<>();
		results.add(new VPNNetworkSection());
		results.add(new VPNInterfaceSection());
		return results;
	}

}
