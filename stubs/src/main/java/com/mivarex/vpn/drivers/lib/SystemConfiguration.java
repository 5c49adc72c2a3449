/* Stand-in for the VPN driver library: system configuration (no settings in this stand-in). */
package com.mivarex.vpn.drivers.lib;

public final class SystemConfiguration {

	private static final SystemConfiguration DEFAULT = new SystemConfiguration();

	private SystemConfiguration() {
	}

	public static SystemConfiguration defaultConfiguration() {
		return DEFAULT;
	}
}
