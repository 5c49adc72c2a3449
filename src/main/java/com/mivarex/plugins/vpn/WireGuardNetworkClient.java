/*
 * Describes one kind of network client, whose configuration reports EPHEMERAL longevity and
 * DEVICE_PER_USER multiplicity and allows only HTTP Basic authentication. Its single stored field
 * is a read-only file name pattern, shown in its own view.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.template.ObjectView;
import com.jadaptive.api.template.ObjectViewDefinition;

import java.util.Arrays;
import java.util.List;

@ObjectDefinition(resourceKey = WireGuardNetworkClient.RESOURCE_KEY, bundle = "networkClients")
@ObjectViewDefinition(value = WireGuardNetworkClient.WIREGUARD_VIEW, weight = 0)
public final class WireGuardNetworkClient extends NetworkClient {

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	@Override
	public Longevity getLongevity() {
		return Longevity.EPHEMERAL;
	}
	
	@Override
	public Multiplicity getMultiplicity() {
		return Multiplicity.DEVICE_PER_USER;
	}
	
	@Override
	public List<AuthMethod> getAuthMethods() {
		return AUTH_METHODS;
	}
	
	/**
	 * A fixed-size list from Arrays.asList that every instance shares. The controller checks it
	 * with contains to decide whether a login method is allowed for this client.
	 */
	private static final List<AuthMethod> AUTH_METHODS = Arrays.asList(AuthMethod.HTTP_BASIC);
	private static final long serialVersionUID = 5905082597228362004L;
	
	public static final String RESOURCE_KEY = "wireguardClient";
	public static final String WIREGUARD_VIEW = "wireguardView";

	@ObjectField(type = FieldType.TEXT, readOnly = true, defaultValue = "%n.wg.conf")
	@ObjectView(value = WIREGUARD_VIEW)
	private String filenamePattern;
	
	public String getFilenamePattern() {
		return filenamePattern;
	}
	
	public void setFilenamePattern(String filenamePattern) {
		this.filenamePattern = filenamePattern;
	}
}
