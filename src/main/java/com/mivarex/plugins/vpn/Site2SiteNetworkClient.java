/*
 * Network client type for site-to-site links. It is permanent, allows one device per client,
 * accepts only device-token authentication, and is registered as siteClient in the networkClients
 * bundle.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.template.ObjectDefinition;

import java.util.Arrays;
import java.util.List;

@ObjectDefinition(resourceKey = Site2SiteNetworkClient.RESOURCE_KEY, bundle = "networkClients")
public final class Site2SiteNetworkClient extends NetworkClient {
	
	private static final long serialVersionUID = 5905082597228362004L;

	public static final String RESOURCE_KEY = "siteClient";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public Longevity getLongevity() {
		return Longevity.PERMANENT;
	}

	@Override
	public Multiplicity getMultiplicity() {
		return Multiplicity.DEVICE_PER_CLIENT;
	}

	@Override
	public List<AuthMethod> getAuthMethods() {
		return Arrays.asList(AuthMethod.DEVICE_TOKEN);
	}

}
