/* Stand-in for the VPN driver library: the WireGuard settings of an adapter (interface keys, port, mark, peers). */
package com.mivarex.vpn.drivers.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class VpnAdapterConfiguration {

	/**
	 * Shared builder, typed on itself so fluent calls keep the concrete builder type.
	 */
	public abstract static class AbstractBuilder<B extends AbstractBuilder<B>> {
		String publicKey;
		String privateKey;
		int listenPort;
		int fwMark;
		final List<VpnPeer> peers = new ArrayList<>();

		public B fromConfiguration(VpnAdapterConfiguration configuration) {
			publicKey = configuration.publicKey();
			privateKey = configuration.privateKey();
			listenPort = configuration.listenPort();
			fwMark = configuration.fwMark();
			peers.clear();
			configuration.peers().forEach(this::putPeer);
			return self();
		}

		/**
		 * Appends peers; a peer with the same public key as an existing one replaces it in place.
		 */
		public B addPeers(VpnPeer... peers) {
			Arrays.asList(peers).forEach(this::putPeer);
			return self();
		}

		public B removePeers(String... publicKeys) {
			var keys = Arrays.asList(publicKeys);
			peers.removeIf(p -> keys.contains(p.publicKey()));
			return self();
		}

		public B withPeers(VpnPeer... peers) {
			this.peers.clear();
			return addPeers(peers);
		}

		public B withPrivateKey(String privateKey) {
			this.privateKey = privateKey;
			return self();
		}

		public B withoutPrivateKey() {
			privateKey = null;
			return self();
		}

		public B withPublicKey(String publicKey) {
			this.publicKey = publicKey;
			return self();
		}

		public B withListenPort(int listenPort) {
			this.listenPort = listenPort;
			return self();
		}

		public B withFwMark(int fwMark) {
			this.fwMark = fwMark;
			return self();
		}

		@SuppressWarnings("unchecked")
		private B self() {
			return (B) this;
		}

		private void putPeer(VpnPeer peer) {
			for (var i = 0; i < peers.size(); i++) {
				if (Objects.equals(peers.get(i).publicKey(), peer.publicKey())) {
					peers.set(i, peer);
					return;
				}
			}
			peers.add(peer);
		}
	}

	public static class Builder extends AbstractBuilder<Builder> {

		public VpnAdapterConfiguration build() {
			return new VpnAdapterConfiguration(this);
		}
	}

	private final String publicKey;
	private final String privateKey;
	private final int listenPort;
	private final int fwMark;
	private final List<VpnPeer> peers;

	VpnAdapterConfiguration(AbstractBuilder<?> builder) {
		publicKey = builder.publicKey;
		privateKey = builder.privateKey;
		listenPort = builder.listenPort;
		fwMark = builder.fwMark;
		peers = Collections.unmodifiableList(new ArrayList<>(builder.peers));
	}

	public String publicKey() {
		return publicKey;
	}

	public String privateKey() {
		return privateKey;
	}

	public int listenPort() {
		return listenPort;
	}

	public int fwMark() {
		return fwMark;
	}

	public List<VpnPeer> peers() {
		return peers;
	}
}
