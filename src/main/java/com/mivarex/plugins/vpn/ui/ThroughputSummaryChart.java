/*
 * Renders an administrator-only dashboard widget with a throughput gauge and a table with one row
 * per network interface. Each concrete subclass supplies a name and, through getMax, the gauge's
 * top speed taken from the VPN configuration. renderWidget adds the chart scripts and stylesheet
 * to the page head and permits inline scripts on the current response. It then writes the gauge
 * element and a table whose total and speed cells are left empty. wantsDisplay returns true only
 * when the administrator check does not throw AccessDeniedException.
 */
package com.mivarex.plugins.vpn.ui;

import com.jadaptive.api.db.SingletonObjectDatabase;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.permissions.PermissionService;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.session.SessionUtils;
import com.jadaptive.api.ui.DashboardType;
import com.jadaptive.api.ui.PageHelper;
import com.jadaptive.plugins.dashboard.DashboardWidget;
import com.mivarex.plugins.vpn.NetworkStatsService;
import com.mivarex.plugins.vpn.NetworkStatsServiceImpl;
import com.mivarex.plugins.vpn.VPNConfiguration;

import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ThroughputSummaryChart implements DashboardWidget {

	@Autowired
	private SessionUtils sessionUtils;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private NetworkStatsService networkStatsService;

	@Autowired
	private SingletonObjectDatabase<VPNConfiguration> config;

	/**
	 * Used as the widget name, as the gauge element id, and with "Table" appended as the table id,
	 * so two instances with the same name would give duplicate ids on one page.
	 */
	private final String name;

	protected ThroughputSummaryChart(String name) {
		this.name = name;
	}

	@Override
	public final String getIcon() {
		return "fa-gauge-simple-high";
	}

	@Override
	public final String getBundle() {
		return "networks";
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final DashboardType getType() {
		return VPNDashboardTypes.THROUGHPUT;
	}

	@Override
	public final void renderWidget(Document document, Element element) {

		// The configuration is read once per render and is used only to work out the gauge
		// maximum.
		VPNConfiguration vpnOptions = config.getObject(VPNConfiguration.class);
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/index.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/xy.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/radar.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Animated.js");
		PageHelper.appendHeadScript(document, "/app/content/js/vpn.js");
		PageHelper.appendHeadScript(document, "/app/content/js/throughput.js");
		PageHelper.appendStylesheet(document, "/app/content/css/throughput.css");
		// Adds unsafe-inline to script-src on the response being built, so inline scripts can run
		// alongside the added script files.
		sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");
		Element graphEl = element.appendElement("div").addClass("throughput");
		// getMax is written as decimal text in data-speed; a maximum of 1000 gives
		// data-speed="1000".
		graphEl.appendChild(new Element("div").attr("data-speed", String.valueOf(getMax(vpnOptions))).attr("id", name)
				.addClass("w-100 throughput-gauge"));
		Element tbl = element.appendElement("table").addClass("table").addClass("throughput-table").addClass("w-75").addClass("mt-5").addClass("mx-auto").attr("id", name + "Table");
		Element thead = tbl.appendElement("thead");
		var theadTr = thead.appendElement("tr");
		theadTr.appendElement("th").attr("scope", "col").html("Iface");
		theadTr.appendElement("th").attr("scope", "col").html("Total");
		theadTr.appendElement("th").attr("scope", "col").html("Speed");
		var tbody = tbl.appendElement("tbody");
		for(Map.Entry<String, NetworkStatsServiceImpl.NetworkSummary> entry : networkStatsService.summaries().entrySet()) {
			// The entry keyed "*" gets no row; every other key in the summaries map gets exactly
			// one.
			if(entry.getKey().equals("*"))
				continue;
			// The interface key gives both attributes, so an interface called wg0 produces
			// data-iface="wg0" and id="iface-wg0".
			var row = tbody.appendElement("tr").attr("data-iface", entry.getKey());
			row.attr("id", "iface-" + entry.getKey());
			var nameCol = row.appendElement("th").attr("scope", "row").addClass("summary-name");
			nameCol.text(entry.getKey());
			row.appendElement("td").addClass("summary-total");
			row.appendElement("td").addClass("summary-speed");
		}
	}

	/**
	 * Called once per render; its result becomes the gauge's data-speed value.
	 */
	protected abstract long getMax(VPNConfiguration vpnOptions);

	@Override
	public final Integer weight() {
		return 10;
	}

	@Override
	public final boolean wantsDisplay() {
		try {
			permissionService.assertAdministrator();
			return true;
		} catch (AccessDeniedException ade) {
			return false;
		}
	}

}
