/* Stand-in for the VPN driver library: native components (nothing is extracted or loaded here). */
package com.mivarex.vpn.drivers.lib;

public class NativeComponents {

	public NativeComponents() {
	}
}
