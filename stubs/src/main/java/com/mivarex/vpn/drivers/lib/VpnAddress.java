/* Stand-in for the VPN driver library: the address of an adapter. */
package com.mivarex.vpn.drivers.lib;

public interface VpnAddress {

	/**
	 * @return the interface name
	 */
	String name();
}
