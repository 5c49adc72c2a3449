/*
 * Registers an authenticated page at "network-setup-complete" with jQuery, Bootstrap, Font
 * Awesome, the utilities script and i18n processing; generateAuthenticatedContent adds nothing, so
 * the template and its messages are all that is shown.
 */
package com.mivarex.plugins.vpn.setup;

import com.jadaptive.api.ui.AuthenticatedPage;
import com.jadaptive.api.ui.PageDependencies;
import com.jadaptive.api.ui.PageProcessors;
import com.jadaptive.api.ui.RequestPage;

import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

/**
 * Shown when the network setup wizard has finished; its template says what was done.
 */
@Component
@RequestPage(path = "network-setup-complete")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "jadaptive-utils" })
@PageProcessors(extensions = { "i18n" })
public class NetworkSetupComplete extends AuthenticatedPage {

	@Override
	public String getUri() {
		return "network-setup-complete";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) {
	}
}
