/*
 * One integration test of the background monitor on network "Idle", using four peers. The first
 * has a last handshake an hour old, the second is on a timed client with a zero duration, the
 * third is kept fresh, and the fourth is added straight to the adapter with no device. The test
 * waits up to 40 seconds, more than one monitor pass, for the first, second and fourth to
 * disappear.
 */
package com.mivarex.plugins.vpn;

import static com.mivarex.plugins.vpn.TestHost.eventually;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivarex.vpn.drivers.lib.VpnAdapter;
import com.mivarex.vpn.drivers.lib.VpnAdapterConfiguration;
import com.mivarex.vpn.drivers.lib.VpnPeer;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * Job 15: the monitor, passing every 30 seconds, de-authorizes devices whose client's time has
 * run out and removes peers that have no device.
 */
class InactivityTest extends HostTest {

	@Test
	void devicesWhoseTimeRanOutAreDeauthorizedAndStrayPeersRemoved() throws Exception {
		var network = host.network("Idle", "10.57.0.0/24").get("uuid").asText();
		admin.save("timedClient", "{\"name\":\"Brief\",\"expire\":\"DURATION\",\"duration\":0,\"network\":{\"uuid\":\"" + network
				+ "\"},\"roles\":[{\"uuid\":\"everyone\"}]}");
		var idle = TestHost.publicKey();
		var brief = TestHost.publicKey();
		var active = TestHost.publicKey();
		var stray = TestHost.publicKey();
		host.acquire("bob", "MivaRex Client for Idle", idle, "bob-i");
		host.acquire("carol", "Brief", brief, "carol-i");
		host.acquire("admin", "MivaRex Client for Idle", active, "admin-i");
		var adapter = VpnAdapter.of("Idle").orElseThrow();
		// A peer with no device record, which the monitor is expected to remove.
		adapter.append(new VpnAdapterConfiguration.Builder().addPeers(new VpnPeer.Builder().withPublicKey(stray).build()).build());
		adapter.peerStatus(idle, Instant.now().minusSeconds(3600), null, 0, 0);

		eventually(Duration.ofSeconds(40), () -> {
			// Refreshed on every poll so the active peer's handshake never goes stale while the
			// test waits.
			adapter.peerStatus(active, Instant.now(), null, 0, 0);
			var peers = adapter.information();
			assertTrue(peers.peer(idle).isEmpty() && peers.peer(brief).isEmpty() && peers.peer(stray).isEmpty());
		});
		// The expired devices are de-authorized, not deleted, so their records still answer.
		assertFalse(authorized("bob-i"));
		assertFalse(authorized("carol-i"));
		assertTrue(authorized("admin-i"));
		assertTrue(adapter.information().peer(active).isPresent());
	}
}
