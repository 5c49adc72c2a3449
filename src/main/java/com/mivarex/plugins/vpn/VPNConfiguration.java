/*
 * Defines the singleton settings object for the VPN feature, whose annotated fields the framework
 * shows as form fields grouped into an appearance view and a performance view. The getters and
 * setters only read and write those fields.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.entity.ObjectType;
import com.jadaptive.api.repository.SingletonUUIDEntity;
import com.jadaptive.api.template.FieldRenderer;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.template.ObjectView;
import com.jadaptive.api.template.ObjectViewDefinition;
import com.jadaptive.api.template.ObjectViews;
import com.jadaptive.api.ui.pages.config.ConfigurationItem;

/**
 * Marked as a singleton type, so a single stored instance holds these settings. Only the
 * appearance view is listed in the view definitions, while the performance fields name a view
 * constant of their own.
 */
@ObjectDefinition(bundle = "vpnConfiguration", resourceKey = "vpnConfiguration", type = ObjectType.SINGLETON)
@ObjectViews({ @ObjectViewDefinition(value = VPNConfiguration.APPEARANCE_VIEW, bundle = "vpnConfiguration") })
@ConfigurationItem(icon = "fa-laptop-mobile")
public class VPNConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -7608027441233694463L;
	public static final String RESOURCE_KEY = "vpnConfiguration";
	public static final String APPEARANCE_VIEW = "vpnAppearance";
	public static final String PERFORMANCE_VIEW = "vpnPerformance";

	// Both colour fields are free text edited with a colour chooser; weights 0 and 10 put accent
	// before foreground in the appearance view.
	@ObjectField(type = FieldType.TEXT)
	@ObjectView(value = APPEARANCE_VIEW, renderer = FieldRenderer.COLOR_CHOOSER, weight = 0)
	String clientAccent;

	@ObjectField(type = FieldType.TEXT)
	@ObjectView(value = APPEARANCE_VIEW, renderer = FieldRenderer.COLOR_CHOOSER, weight = 10)
	String clientForeground;

	// Both rate limits default to 100 when no value is stored, and they share weight 0 in the
	// performance view.
	@ObjectField(type = FieldType.LONG, defaultValue = "100")
	@ObjectView(value = PERFORMANCE_VIEW, weight = 0)
	long uploadMbytesPerSec;

	@ObjectField(type = FieldType.LONG, defaultValue = "100")
	@ObjectView(value = PERFORMANCE_VIEW, weight = 0)
	long downloadMbytesPerSec;

	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public long getUploadMbytesPerSec() {
		return uploadMbytesPerSec;
	}

	public void setUploadMbytesPerSec(long uploadMbytesPerSec) {
		this.uploadMbytesPerSec = uploadMbytesPerSec;
	}

	public long getDownloadMbytesPerSec() {
		return downloadMbytesPerSec;
	}

	public void setDownloadMbytesPerSec(long downloadMbytesPerSec) {
		this.downloadMbytesPerSec = downloadMbytesPerSec;
	}

	public String getClientAccent() {
		return clientAccent;
	}

	public void setClientAccent(String clientAccent) {
		this.clientAccent = clientAccent;
	}

	public String getClientForeground() {
		return clientForeground;
	}

	public void setClientForeground(String clientForeground) {
		this.clientForeground = clientForeground;
	}

}
