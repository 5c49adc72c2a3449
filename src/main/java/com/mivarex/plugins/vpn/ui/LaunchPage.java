package com.mivarex.plugins.vpn.ui;

import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.ui.AuthenticatedPage;
import com.jadaptive.api.ui.PageDependencies;
import com.jadaptive.api.ui.PageHelper;
import com.jadaptive.api.ui.PageProcessors;
import com.jadaptive.api.ui.RequestPage;
import com.mivarex.plugins.vpn.NetworkClientService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "launch-vpn/{uuid}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "jadaptive-utils" })
@PageProcessors(extensions = { "i18n" })
public class LaunchPage extends AuthenticatedPage {


	@Autowired
	private NetworkClientService networkClientService; 
	
	// Holds the client's uuid, matching the {uuid} placeholder in the page path.
	String uuid;
	
	@Override
	public String getUri() {
		return "launch-vpn";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {

		var nc = networkClientService.getObjectByUUID(uuid);
		
		String uri = "lbvpn://";
		var req = Request.get();
		uri += URLEncoder.encode(getCurrentUser().getUsername(), "UTF-8") + "@";

		int port = req.getServerPort();		
		uri += req.getServerName();
		if(port != 443)
			uri +=  ":" + port;

		uri += "/vpn/" + URLEncoder.encode(nc.getName(), "UTF-8");
		document.getElementById("launchLink").attr("href", uri);
		document.body().dataset().put("launch-url", uri);
		document.body().dataset().put("download-url", "../download-vpn");
		PageHelper.appendHeadScript(document, "/app/content/js/custom-protocol-check.min.js");
		
		
	}

}
