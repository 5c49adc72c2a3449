/*
 * Shows up to five of the current user's devices on the dashboard, each with an operating-system
 * icon, a link to its status page and a coloured connection icon. It also appends a
 * download-client link in a footer beside the widget body. renderWidget expects the element to
 * already hold children with ids yourDevices, launchLink and noDevices, and it removes the list or
 * the empty-state message depending on whether any device was found. Devices are listed inside a
 * permission user context that closes when rendering finishes. The widget is offered to every user
 * and has weight 0.
 */
package com.mivarex.plugins.vpn.ui;

import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.i18n.I18nService;
import com.jadaptive.api.permissions.PermissionService;
import com.jadaptive.plugins.dashboard.DashboardWidget;
import com.mivarex.plugins.vpn.NetworkClientService;
import com.mivarex.plugins.vpn.NetworkDevice;
import com.mivarex.plugins.vpn.NetworkDeviceService;
import com.mivarex.plugins.vpn.NetworkService;

import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class YourDevicesDashboardWidget implements DashboardWidget {

	@Autowired
	private I18nService i18nService;
	
	@Autowired
	private NetworkDeviceService networkDeviceService;

	@Autowired
	private NetworkClientService networkClientService;

	@Autowired
	private NetworkService networkService;

	@Autowired
	private PermissionService permissionService;

	@Override
	public String getIcon() {
		return "fa-laptop-mobile";
	}

	@Override
	public String getBundle() {
		return "networks";
	}

	@Override
	public String getName() {
		return "yourDevices";
	}

	@Override
	public void renderWidget(Document document, Element element) {
		// The footer goes on the element's parent, not inside the widget element, and its text
		// comes from the networks bundle in the JVM default locale.
		element.parent().appendElement("div").addClass("card-footer").appendElement("a").attr("href", "download-vpn")
			.appendElement("i").addClass("fa-solid fa-download").parent()
				.appendElement("span").html(i18nService.format(getBundle(), Locale.getDefault(), "yourDevices.downloadClient"));
		
		var el = element.getElementById("yourDevices");
		// Both the current-user lookup and the device listing run inside this context, which
		// try-with-resources closes even if building a row throws.
		try (var ctx = permissionService.userContext()) {
			int count = 0;
			for(NetworkDevice dev : networkDeviceService.listDevicesForUser(permissionService.getCurrentUser())) {
				// The count is increased before the check, so the sixth device ends the loop;
				// count is therefore 0 only when the user has no devices at all.
				if(++count > 5)
					break;
				// Each item is a row with three columns: the OS icon, the device name linking to
				// /app/ui/vpn-status/<uuid>, and a gauge link to the same page followed by the
				// status icon; the parent() calls climb back up to the row between columns.
				el.appendElement("li").addClass("list-group-item")
					.appendElement("div").addClass("row")
						.appendElement("div").addClass("col-md-2")			
							.appendElement("i").addClass(dev.getOs().toIcon())
								.parent().parent().appendElement("div").addClass("col-md-8")
									.appendElement("a").attr("href", "/app/ui/vpn-status/" + dev.getUuid()).text(dev.getDeviceName())
										.parent().parent().appendElement("div").addClass("col-md-2")
											.appendElement("a").attr("href", "/app/ui/vpn-status/" + dev.getUuid()).appendElement("i").addClass("fa-solid fa-gauge").parent()
												.parent().appendElement("i").addClass(styleForStatus(networkService.isConnected(dev)));
			}
			// With no devices the list is removed and the launch link points at the default
			// client, or is removed while no network has made one; otherwise the empty-state
			// message is removed.
			if(count == 0) {
				try {
					element.getElementById("launchLink").attr("href", "launch-vpn/" + networkClientService.getDefaultClient().getUuid());
				} catch (ObjectNotFoundException onfe) {
					element.getElementById("launchLink").remove();
				}
				el.remove();
			}
			else
				element.getElementById("noDevices").remove();
		}
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public boolean wantsDisplay() {
		return true;
	}

	/**
	 * Both states use the same network icon; only the colour class changes, text-success when
	 * connected and text-danger otherwise.
	 */
	static String styleForStatus(boolean connected) {
		if(connected)
			return "fa-solid fa-network-wired text-success";
		else
			return "fa-solid fa-network-wired text-danger";
	}

}
