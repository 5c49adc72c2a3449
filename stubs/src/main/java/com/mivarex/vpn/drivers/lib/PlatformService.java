/* Stand-in for the VPN driver library: platform access, over the in-memory adapter registry and /etc/resolv.conf. */
package com.mivarex.vpn.drivers.lib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

public class PlatformService<A extends VpnAddress> {

	/* Reads the system resolver configuration afresh on each call; the same for every interface. */
	private static final class ResolvConf implements DNSProvider {
		private static final Path FILE = Path.of("/etc/resolv.conf");

		@Override
		public Optional<DNSEntry> entry(String iface) throws IOException {
			List<String> lines;
			try {
				lines = Files.readAllLines(FILE, StandardCharsets.UTF_8);
			}
			catch (IOException | RuntimeException e) {
				return Optional.empty();
			}
			var ipv4 = new LinkedHashSet<String>();
			var ipv6 = new LinkedHashSet<String>();
			var domains = new LinkedHashSet<String>();
			for (var line : lines) {
				var words = line.replaceAll("[#;].*", "").trim().split("\\s+");
				if (words.length < 2)
					continue;
				switch (words[0]) {
				case "nameserver":
					(words[1].contains(":") ? ipv6 : ipv4).add(words[1]);
					break;
				case "search":
				case "domain":
					for (var i = 1; i < words.length; i++)
						domains.add(words[i]);
					break;
				default:
					break;
				}
			}
			return Optional.of(new DNSEntry(iface, ipv4.toArray(new String[0]), ipv6.toArray(new String[0]),
					domains.toArray(new String[0])));
		}
	}

	private static final DNSProvider DNS = new ResolvConf();

	private static volatile boolean ipForwarding;

	private PlatformService() {
	}

	/**
	 * Nothing is loaded or run, so the class loader and context go no further.
	 */
	public static PlatformService<?> create(ClassLoader classLoader, SystemContext context) {
		return new PlatformService<VpnAddress>();
	}

	/**
	 * An in-memory flag shared by the whole JVM; the system setting is never read.
	 */
	public boolean isIpForwardingEnabledOnSystem() {
		return ipForwarding;
	}

	/**
	 * Sets the in-memory flag only; the system setting is never changed.
	 */
	public void setIpForwardingEnabledOnSystem(boolean enabled) {
		ipForwarding = enabled;
	}

	/**
	 * @return a snapshot of the adapters currently up, in the order they came up
	 */
	public List<VpnAdapter> adapters() {
		return VpnAdapter.all();
	}

	public Optional<DNSProvider> dns() {
		return Optional.of(DNS);
	}

	public Optional<String> interfaceNameToNativeName(String name) {
		return Optional.empty();
	}

	public Optional<String> nativeNameToInterfaceName(String name) {
		return Optional.empty();
	}
}
