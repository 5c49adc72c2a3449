/*
 * Fixes a client type's answers as constants: ephemeral longevity, many devices, and two
 * authentication methods, with the embedded browser listed before the device token. Each getter
 * returns the same static value on every call.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.template.ObjectDefinition;

import java.util.Arrays;
import java.util.List;

/**
 * Client type for the MivaRex VPN application; devices are ephemeral and many per user are
 * allowed.
 */
@ObjectDefinition(resourceKey = MivaRexNetworkClient.RESOURCE_KEY, bundle = "networkClients")
public final class MivaRexNetworkClient extends NetworkClient {

	public static final String DEVICE_IDENTIFIER = "LBVPNDID";
	/**
	 * Arrays.asList yields a fixed-size list that every caller shares, so adding or removing
	 * entries fails, while set() would change it for all callers.
	 */
	private static final List<AuthMethod> AUTH_METHODS = Arrays
			.asList(AuthMethod.EMBEDDED_BROWSER, AuthMethod.DEVICE_TOKEN);
	private static final long serialVersionUID = 5905082597228362004L;
	public final static String RESOURCE_KEY = "mivarexClient";

	@Override
	public Longevity getLongevity() {
		return Longevity.EPHEMERAL;
	}

	@Override
	public Multiplicity getMultiplicity() {
		return Multiplicity.MANY_DEVICES;
	}

	@Override
	public List<AuthMethod> getAuthMethods() {
		return AUTH_METHODS;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
