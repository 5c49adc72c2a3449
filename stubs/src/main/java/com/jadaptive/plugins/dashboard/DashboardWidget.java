/* Stand-in for the dashboard plugin's widget extension point. */
package com.jadaptive.plugins.dashboard;

import com.jadaptive.api.ui.DashboardType;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public interface DashboardWidget {

	String getIcon();

	String getBundle();

	String getName();

	/**
	 * The host shows every type on one dashboard.
	 */
	default DashboardType getType() {
		return null;
	}

	void renderWidget(Document document, Element element);

	Integer weight();

	boolean wantsDisplay();
}
