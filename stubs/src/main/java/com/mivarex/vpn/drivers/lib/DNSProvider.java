/* Stand-in for the VPN driver library: read access to the system DNS configuration. */
package com.mivarex.vpn.drivers.lib;

import java.io.IOException;
import java.util.Optional;

public interface DNSProvider {

	record DNSEntry(String iface, String[] ipv4Servers, String[] ipv6Servers, String[] domains) {
	}

	Optional<DNSEntry> entry(String iface) throws IOException;
}
