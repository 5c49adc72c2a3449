/* Stand-in for the VPN driver library: brings an in-memory adapter up and down by interface name. */
package com.mivarex.vpn.drivers.lib;

import java.io.IOException;
import java.util.Objects;

public class Vpn {

	public static class Builder {
		private String interfaceName;
		private VpnConfiguration configuration;

		/**
		 * Nothing is run, so the context goes no further.
		 */
		public Builder withSystemContext(SystemContext context) {
			return this;
		}

		public Builder withInterfaceName(String interfaceName) {
			this.interfaceName = interfaceName;
			return this;
		}

		public Builder withVpnConfiguration(VpnConfiguration configuration) {
			this.configuration = configuration;
			return this;
		}

		public Vpn build() {
			return new Vpn(this);
		}
	}

	private final String interfaceName;
	private final VpnConfiguration configuration;

	private Vpn(Builder builder) {
		interfaceName = Objects.requireNonNull(builder.interfaceName, "An interface name is required.");
		configuration = builder.configuration == null ? new VpnConfiguration.Builder().build() : builder.configuration;
	}

	/**
	 * Brings the adapter up with this configuration.
	 *
	 * @throws IOException when an adapter of this name is already up
	 */
	public void open() throws IOException {
		VpnAdapter.up(interfaceName, configuration);
	}

	public void close() throws IOException {
		VpnAdapter.down(interfaceName);
	}

	public boolean started() {
		return VpnAdapter.of(interfaceName).isPresent();
	}

	/**
	 * @throws IllegalStateException when the adapter is not up
	 */
	public VpnAdapter adapter() {
		return VpnAdapter.of(interfaceName)
				.orElseThrow(() -> new IllegalStateException("Interface " + interfaceName + " is not up."));
	}

	public VpnInterfaceInformation information() throws IOException {
		return VpnAdapter.of(interfaceName)
				.orElseThrow(() -> new IOException("Interface " + interfaceName + " is not up."))
				.information();
	}

	/**
	 * @return the adapter's current configuration when up, else the one this was built with
	 */
	public VpnConfiguration configuration() {
		var adapter = VpnAdapter.of(interfaceName);
		if (adapter.isEmpty())
			return configuration;
		var current = adapter.get().configuration();
		if (current instanceof VpnConfiguration vpn)
			return vpn;
		return new VpnConfiguration.Builder().fromConfiguration(current).build();
	}
}
