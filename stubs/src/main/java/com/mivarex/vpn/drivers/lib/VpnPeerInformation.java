/* Stand-in for the VPN driver library: the reported state of one peer of an adapter. */
package com.mivarex.vpn.drivers.lib;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

public record VpnPeerInformation(String publicKey, List<String> allowedIps, Instant lastHandshake,
		Optional<InetSocketAddress> remoteAddress, long rx, long tx) {
}
