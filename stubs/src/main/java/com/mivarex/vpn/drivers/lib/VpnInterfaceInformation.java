/* Stand-in for the VPN driver library: the reported state of an adapter and its peers. */
package com.mivarex.vpn.drivers.lib;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record VpnInterfaceInformation(String interfaceName, long rx, long tx, List<VpnPeerInformation> peers) {

	public Optional<VpnPeerInformation> peer(String publicKey) {
		return peers.stream().filter(p -> Objects.equals(p.publicKey(), publicKey)).findFirst();
	}
}
