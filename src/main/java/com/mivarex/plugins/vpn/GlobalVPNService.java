/*
 * Contract for validating ranges and network names and for handing out listen ports.
 */
package com.mivarex.plugins.vpn;

public interface GlobalVPNService {

	boolean validateRange(String range, Network... exclude);
	
	boolean validateNetworkName(String name, Network... exclude);

	int reservePort();

	void releasePort(int port);

	int nextFreePort();
}
