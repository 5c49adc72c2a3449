/*
 * Wizard step at position 1002 for the external address and port. It relies on NetworkSetupSection
 * having already stored the reserved port under RESERVED. It uses that port as the port
 * placeholder and as the value shown on the review page when no port was given.
 */
package com.mivarex.plugins.vpn.wizard;

import com.jadaptive.api.setup.ObjectSection;
import com.jadaptive.api.ui.wizards.WizardState;
import com.mivarex.plugins.vpn.WebIp;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class ExternalAccessSection extends ObjectSection {

	@Autowired
	private WebIp webIp;

	public ExternalAccessSection() {
		super(ExternalAccess.RESOURCE_KEY, 1002);
	}

	@Override
	public void afterProcess(Document document, WizardState state) {
		document.getElementById("externalAddress")
				.attr("placeholder", webIp.getWebIpOr().orElse("Could not automatically determine address"));
		Element externalPortEl = document.getElementById("externalPort");
		// A stored 0 is shown as an empty field so that the reserved-port placeholder is visible.
		if (externalPortEl.val().equals("0"))
			externalPortEl.val("");
		externalPortEl.attr("placeholder", String.valueOf(state.getParameter(NetworkSetupSection.RESERVED)));
	}

	@Override
	public void processReview(Document document, WizardState state) {
		super.processReview(document, state);

		var external = (ExternalAccess) state.getObject(ExternalAccess.class);
		var port = (Integer) state.getParameter(NetworkSetupSection.RESERVED);

		document.getElementById("summary-value-externalPort")
				.text(String.valueOf(external.getExternalPort() < 1 ? port : external.getExternalPort()));
	}

}
