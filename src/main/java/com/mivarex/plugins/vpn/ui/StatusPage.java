/*
 * Renders the status page of one network device, reading the device by uuid inside the signed-in
 * user's permission context. It fills the template with the device's key, address, allowed IPs,
 * owner and client, plus the configured upload and download limits in bytes per second for the
 * page scripts. It then asks the network service for live peer data to show the remote endpoint
 * and last handshake. Template sections are removed or restyled according to whether the device is
 * authorized and connected.
 */
package com.mivarex.plugins.vpn.ui;

import com.jadaptive.api.db.SingletonObjectDatabase;
import com.jadaptive.api.permissions.PermissionService;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.session.SessionUtils;
import com.jadaptive.api.ui.AuthenticatedPage;
import com.jadaptive.api.ui.PageDependencies;
import com.jadaptive.api.ui.PageHelper;
import com.jadaptive.api.ui.PageProcessors;
import com.jadaptive.api.ui.RequestPage;
import com.mivarex.plugins.vpn.Driver;
import com.mivarex.plugins.vpn.NetworkDeviceService;
import com.mivarex.plugins.vpn.NetworkService;
import com.mivarex.plugins.vpn.VPNConfiguration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path="vpn-status/{uuid}")
@PageDependencies(extensions = { "jquery" , "bootstrap", "fontawesome", "jadaptive-utils"})
@PageProcessors(extensions = { "i18n" })
public class StatusPage extends AuthenticatedPage {

	@Autowired
	private NetworkDeviceService networkDeviceService;
	
	@Autowired
	private NetworkService networkService;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private SessionUtils sessionUtils; 
	
	@Autowired
	private Driver driver; 
	
	@Autowired
	private SingletonObjectDatabase<VPNConfiguration> config;
	
	
	// Device uuid, matching the {uuid} placeholder in the page path.
	private String uuid;

	@Override
	public String getUri() {
		return "vpn-status";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {
		
		PageHelper.appendHeadScript(document, "/app/content/js/vpn.js");

		/* Look up the device within the current user's permission context */
		try(var ctx = permissionService.userContext()) {
			var vpnOptions = config.getObject(VPNConfiguration.class);
			var dev = networkDeviceService.getObjectByUUID(uuid);
			
			var bodyData = document.body().dataset();
			bodyData.put("pubkey", dev.getPublicKey());
			bodyData.put("uuid", dev.getUuid());
			
			/* Megabytes per second to bytes per second */
			bodyData.put("tx-max", String.valueOf(vpnOptions.getUploadMbytesPerSec() * 1000L * 1000L ));
			bodyData.put("rx-max", String.valueOf(vpnOptions.getDownloadMbytesPerSec() * 1000L * 1000L ));
			
			document.getElementById("pubkey").attr("value", dev.getPublicKey());
			document.getElementById("address").text(dev.getIpAddress());
			document.getElementById("deviceName").text(dev.getDeviceName());
			var allowedIps = document.getElementById("allowedIps");
			// One list item per address from the driver's remote allowed-IP calculation for this
			// device.
			for(var ip : driver.calculateRemoteAllowedIps(dev)) {
				allowedIps.appendElement("li").text(ip).addClass("list-group-item");
			}
			var userEl = document.getElementById("user");
			userEl.attr("href", "/app/ui/view/adminUser/" + dev.getUser().getUuid());
			userEl.text(dev.getUser().getDisplayName());
			var clientEl = document.getElementById("client");
			clientEl.attr("href", "/app/ui/view/siteClient/" + dev.getClient().getUuid());
			clientEl.text(dev.getClient().getName());
			
			// Peer data is looked up by public key on the VPN of the network that the device's
			// client belongs to. When no peer is found, the handshake block is removed and the
			// remote address shows the noAddress text.
			networkService.get(dev.getClient().getNetwork()).vpn().information().peer(dev.getPublicKey()).ifPresentOrElse((peer) -> {
				peer.remoteAddress().ifPresentOrElse((addr) -> {
					// A socket address with no resolved address, and a missing socket address,
					// both fall back to the localized noAddress message instead of host:port.
					if(addr.getAddress() == null)
						document.getElementById("remoteAddress").attr("jad:bundle", "networkClients")
						.attr("jad:i18n", "statusPage.noAddress");
					else
						document.getElementById("remoteAddress").html(addr.getAddress().getHostAddress() + ":" + addr.getPort());
				}, () -> document.getElementById("remoteAddress").attr("jad:bundle", "networkClients")
						.attr("jad:i18n", "statusPage.noAddress"));
				long timems = peer.lastHandshake().toEpochMilli();
				// A zero epoch time means no handshake yet. The last-handshake block is removed,
				// and for an unauthorized device the no-handshake block is removed as well.
				if(timems == 0) {
					document.getElementById("lastHandshakeContainer").remove();
					if(!dev.isAuthorized())
						document.getElementById("noHandshakeContainer").remove();
				}
				else {
					document.getElementById("noHandshakeContainer").remove();
					// Formatted with the JVM's default locale and time zone.
					document.getElementById("lastHandshake").html(DateFormat.getDateTimeInstance().format(new Date(timems)));
				}
			}, () -> {
				document.getElementById("lastHandshakeContainer").remove();
				document.getElementById("remoteAddress").attr("jad:bundle", "networkClients")
				.attr("jad:i18n", "statusPage.noAddress");
			});
			
			var deleteDevice = document.getElementById("deleteDevice");
			deleteDevice.dataset().put("uuid", uuid);
			// The delete button carries the device uuid and a CSRF token set up for the current
			// request.
			deleteDevice.dataset().put("csrftoken", sessionUtils.setupCSRFToken(Request.get()));
			
			// Exactly one of the public-key and no-public-key blocks survives, chosen by whether
			// the device is authorized.
			if(dev.isAuthorized())
				document.getElementById("noPublicKeyContainer").remove();
			else
				document.getElementById("publicKeyContainer").remove();
			
			if(networkService.isConnected(dev)) {
				document.getElementById("statusText").attr("jad:i18n", "status.active");
				document.getElementById("statusIcon").addClass("text-success");
			} else {
				document.getElementById("statusText").attr("jad:i18n", "status.offline").removeClass("bg-success").addClass("bg-warning");
				document.getElementById("statusIcon").addClass("text-warning");
			}
			
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/index.js");
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/xy.js");
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/radar.js");
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Animated.js");

		}
		
	}

}
