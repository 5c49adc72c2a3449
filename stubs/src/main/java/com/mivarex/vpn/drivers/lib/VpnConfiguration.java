/* Stand-in for the VPN driver library: a full wg-quick style configuration (adapter settings plus addresses, DNS and scripts). */
package com.mivarex.vpn.drivers.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class VpnConfiguration extends VpnAdapterConfiguration {

	public static class Builder extends VpnAdapterConfiguration.AbstractBuilder<Builder> {
		private List<String> addresses = new ArrayList<>();
		private List<String> dns = new ArrayList<>();
		private List<String> preUp = new ArrayList<>();
		private List<String> preDown = new ArrayList<>();
		private List<String> postUp = new ArrayList<>();
		private List<String> postDown = new ArrayList<>();

		/**
		 * Copies everything, including addresses, DNS and scripts when the source is a {@link VpnConfiguration}.
		 */
		@Override
		public Builder fromConfiguration(VpnAdapterConfiguration configuration) {
			super.fromConfiguration(configuration);
			if (configuration instanceof VpnConfiguration vpn) {
				addresses = new ArrayList<>(vpn.addresses());
				dns = new ArrayList<>(vpn.dns());
				preUp = new ArrayList<>(vpn.preUp());
				preDown = new ArrayList<>(vpn.preDown());
				postUp = new ArrayList<>(vpn.postUp());
				postDown = new ArrayList<>(vpn.postDown());
			}
			return this;
		}

		public Builder withAddresses(String... addresses) {
			this.addresses = list(addresses);
			return this;
		}

		public Builder withDns(Collection<String> dns) {
			this.dns = dns == null ? new ArrayList<>() : new ArrayList<>(dns);
			return this;
		}

		public Builder withPreUp(String... lines) {
			preUp = list(lines);
			return this;
		}

		public Builder withPreDown(String... lines) {
			preDown = list(lines);
			return this;
		}

		public Builder withPostUp(String... lines) {
			postUp = list(lines);
			return this;
		}

		public Builder withPostDown(String... lines) {
			postDown = list(lines);
			return this;
		}

		public VpnConfiguration build() {
			return new VpnConfiguration(this);
		}

		private static List<String> list(String[] values) {
			return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
		}
	}

	private final List<String> addresses;
	private final List<String> dns;
	private final List<String> preUp;
	private final List<String> preDown;
	private final List<String> postUp;
	private final List<String> postDown;

	private VpnConfiguration(Builder builder) {
		super(builder);
		addresses = Collections.unmodifiableList(new ArrayList<>(builder.addresses));
		dns = Collections.unmodifiableList(new ArrayList<>(builder.dns));
		preUp = Collections.unmodifiableList(new ArrayList<>(builder.preUp));
		preDown = Collections.unmodifiableList(new ArrayList<>(builder.preDown));
		postUp = Collections.unmodifiableList(new ArrayList<>(builder.postUp));
		postDown = Collections.unmodifiableList(new ArrayList<>(builder.postDown));
	}

	public List<String> addresses() {
		return addresses;
	}

	public List<String> dns() {
		return dns;
	}

	public List<String> preUp() {
		return preUp;
	}

	public List<String> preDown() {
		return preDown;
	}

	public List<String> postUp() {
		return postUp;
	}

	public List<String> postDown() {
		return postDown;
	}

	/**
	 * @return the configuration as wg-quick INI text, holding only what was set
	 */
	public String write() {
		var out = new StringBuilder("[Interface]\n");
		if (isSet(privateKey()))
			line(out, "PrivateKey", privateKey());
		else if (isSet(publicKey()))
			line(out, "PublicKey", publicKey());
		if (!addresses.isEmpty())
			line(out, "Address", String.join(", ", addresses));
		if (!dns.isEmpty())
			line(out, "DNS", String.join(", ", dns));
		if (listenPort() > 0)
			line(out, "ListenPort", String.valueOf(listenPort()));
		if (fwMark() > 0)
			line(out, "FwMark", String.valueOf(fwMark()));
		preUp.forEach(l -> line(out, "PreUp", l));
		preDown.forEach(l -> line(out, "PreDown", l));
		postUp.forEach(l -> line(out, "PostUp", l));
		postDown.forEach(l -> line(out, "PostDown", l));
		for (var peer : peers()) {
			out.append("\n[Peer]\n");
			line(out, "PublicKey", peer.publicKey());
			if (isSet(peer.presharedKey()))
				line(out, "PresharedKey", peer.presharedKey());
			if (!peer.allowedIps().isEmpty())
				line(out, "AllowedIPs", String.join(", ", peer.allowedIps()));
			if (isSet(peer.endpoint()))
				line(out, "Endpoint", peer.endpoint());
			if (peer.persistentKeepalive() > 0)
				line(out, "PersistentKeepalive", String.valueOf(peer.persistentKeepalive()));
		}
		return out.toString();
	}

	private static boolean isSet(String value) {
		return value != null && !value.isBlank();
	}

	private static void line(StringBuilder out, String key, String value) {
		out.append(key).append(" = ").append(value).append('\n');
	}
}
