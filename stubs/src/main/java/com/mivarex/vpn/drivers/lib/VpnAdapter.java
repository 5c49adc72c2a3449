/* Stand-in for the VPN driver library: an in-memory WireGuard interface, kept in one JVM-wide registry. */
package com.mivarex.vpn.drivers.lib;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * One adapter per interface name. Adapters live in a static registry so they outlive a plugin
 * restart, as kernel interfaces outlive a process. Nothing on the machine is touched.
 */
public class VpnAdapter {

	private record PeerStatus(Instant lastHandshake, Optional<InetSocketAddress> remoteAddress, long rx, long tx) {
		static final PeerStatus NONE = new PeerStatus(Instant.EPOCH, Optional.empty(), 0, 0);
	}

	/* Guarded by itself. Never held while taking an adapter's lock. */
	private static final Map<String, VpnAdapter> REGISTRY = new LinkedHashMap<>();

	private final String name;
	private final Map<String, PeerStatus> status = new HashMap<>();
	private VpnAdapterConfiguration configuration;
	private long rx;
	private long tx;
	private boolean nat;

	private VpnAdapter(String name, VpnAdapterConfiguration configuration) {
		this.name = name;
		this.configuration = configuration;
	}

	/**
	 * Test hook: the adapter of that name when up.
	 */
	public static Optional<VpnAdapter> of(String interfaceName) {
		synchronized (REGISTRY) {
			return Optional.ofNullable(REGISTRY.get(interfaceName));
		}
	}

	static VpnAdapter up(String interfaceName, VpnAdapterConfiguration configuration) throws IOException {
		synchronized (REGISTRY) {
			if (REGISTRY.containsKey(interfaceName))
				throw new IOException("Interface " + interfaceName + " is already up.");
			var adapter = new VpnAdapter(interfaceName, configuration);
			REGISTRY.put(interfaceName, adapter);
			return adapter;
		}
	}

	static void down(String interfaceName) {
		synchronized (REGISTRY) {
			REGISTRY.remove(interfaceName);
		}
	}

	static List<VpnAdapter> all() {
		synchronized (REGISTRY) {
			return List.copyOf(REGISTRY.values());
		}
	}

	public VpnAddress address() {
		return () -> name;
	}

	public synchronized VpnInterfaceInformation information() {
		var peers = new ArrayList<VpnPeerInformation>();
		for (var peer : configuration.peers())
			peers.add(peerInformation(peer));
		return new VpnInterfaceInformation(name, rx, tx, List.copyOf(peers));
	}

	public synchronized VpnPeerInformation information(String publicKey) throws IOException {
		return findPeer(publicKey).map(this::peerInformation)
				.orElseThrow(() -> new IOException("No peer " + publicKey + " on " + name + "."));
	}

	public synchronized VpnAdapterConfiguration configuration() {
		return configuration;
	}

	/**
	 * Adds the peers of the given configuration, replacing any with the same public key.
	 * Interface settings are unchanged.
	 */
	public synchronized void append(VpnAdapterConfiguration configuration) throws IOException {
		checkUp();
		var peers = new ArrayList<>(this.configuration.peers());
		peers.addAll(configuration.peers());
		setPeers(peers);
	}

	/**
	 * Makes the peers exactly those of the given configuration. Interface settings are unchanged.
	 */
	public synchronized void sync(VpnAdapterConfiguration configuration) throws IOException {
		checkUp();
		setPeers(configuration.peers());
		var keys = configuration.peers().stream().map(VpnPeer::publicKey).toList();
		status.keySet().retainAll(keys);
	}

	public synchronized void setNat(boolean nat) throws IOException {
		checkUp();
		this.nat = nat;
	}

	public synchronized boolean isNat() {
		return nat;
	}

	/**
	 * Test hook: sets the adapter's counters.
	 */
	public synchronized void traffic(long rx, long tx) {
		this.rx = rx;
		this.tx = tx;
	}

	/**
	 * Test hook: sets what is reported for a peer. A null remote address means none.
	 *
	 * @throws IllegalArgumentException when the key is not a peer of this adapter
	 */
	public synchronized void peerStatus(String publicKey, Instant lastHandshake, InetSocketAddress remoteAddress, long rx, long tx) {
		if (findPeer(publicKey).isEmpty())
			throw new IllegalArgumentException("No peer " + publicKey + " on " + name + ".");
		status.put(publicKey, new PeerStatus(lastHandshake == null ? Instant.EPOCH : lastHandshake,
				Optional.ofNullable(remoteAddress), rx, tx));
	}

	private void checkUp() throws IOException {
		if (of(name).orElse(null) != this)
			throw new IOException("Interface " + name + " is down.");
	}

	private Optional<VpnPeer> findPeer(String publicKey) {
		return configuration.peers().stream().filter(p -> Objects.equals(p.publicKey(), publicKey)).findFirst();
	}

	private VpnPeerInformation peerInformation(VpnPeer peer) {
		var st = status.getOrDefault(peer.publicKey(), PeerStatus.NONE);
		return new VpnPeerInformation(peer.publicKey(), peer.allowedIps(), st.lastHandshake(), st.remoteAddress(), st.rx(), st.tx());
	}

	/* Keeps the configuration's type (a VpnConfiguration stays one) and its interface settings. */
	private void setPeers(List<VpnPeer> peers) {
		var arr = peers.toArray(new VpnPeer[0]);
		if (configuration instanceof VpnConfiguration vpn)
			configuration = new VpnConfiguration.Builder().fromConfiguration(vpn).withPeers(arr).build();
		else
			configuration = new VpnAdapterConfiguration.Builder().fromConfiguration(configuration).withPeers(arr).build();
	}
}
