/* Stand-in for the VPN driver library: the configuration of one WireGuard peer. */
package com.mivarex.vpn.drivers.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class VpnPeer {

	public static class Builder {
		private String publicKey;
		private String presharedKey;
		private List<String> allowedIps = new ArrayList<>();
		private String endpoint;
		private int persistentKeepalive;

		public Builder withPublicKey(String publicKey) {
			this.publicKey = publicKey;
			return this;
		}

		public Builder withPresharedKey(String presharedKey) {
			this.presharedKey = presharedKey;
			return this;
		}

		public Builder withAllowedIps(Collection<String> allowedIps) {
			this.allowedIps = allowedIps == null ? new ArrayList<>() : new ArrayList<>(allowedIps);
			return this;
		}

		public Builder withEndpoint(String endpoint) {
			this.endpoint = endpoint;
			return this;
		}

		public Builder withPersistentKeepalive(int persistentKeepalive) {
			this.persistentKeepalive = persistentKeepalive;
			return this;
		}

		public VpnPeer build() {
			return new VpnPeer(this);
		}
	}

	private final String publicKey;
	private final String presharedKey;
	private final List<String> allowedIps;
	private final String endpoint;
	private final int persistentKeepalive;

	private VpnPeer(Builder builder) {
		publicKey = builder.publicKey;
		presharedKey = builder.presharedKey;
		allowedIps = Collections.unmodifiableList(new ArrayList<>(builder.allowedIps));
		endpoint = builder.endpoint;
		persistentKeepalive = builder.persistentKeepalive;
	}

	public String publicKey() {
		return publicKey;
	}

	public String presharedKey() {
		return presharedKey;
	}

	public List<String> allowedIps() {
		return allowedIps;
	}

	public String endpoint() {
		return endpoint;
	}

	public int persistentKeepalive() {
		return persistentKeepalive;
	}
}
