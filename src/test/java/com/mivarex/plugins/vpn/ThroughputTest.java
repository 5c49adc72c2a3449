/*
 * Checks throughput figures fed by simulated interface and peer counters. The summary must report
 * per-interface and "*" totals, and the per-peer endpoint must report counts and rates. The
 * endpoint is refused without a session, and a peer's figures drop to zero once its device is
 * deleted. Collection runs in the background, so each check is polled.
 */
package com.mivarex.plugins.vpn;

import static com.mivarex.plugins.vpn.TestHost.eventually;
import static com.mivarex.plugins.vpn.TestHost.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivarex.vpn.drivers.lib.VpnAdapter;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * Job 11: throughput is collected from the interfaces each second.
 */
class ThroughputTest extends HostTest {

	@Test
	void summariesAndPeerFiguresFollowTheCounters() throws Exception {
		host.network("Flow", "10.56.0.0/24");
		var key = TestHost.publicKey();
		host.acquire("alice", "MivaRex Client for Flow", key, "alice-f");
		var adapter = VpnAdapter.of("Flow").orElseThrow();
		// Sets the interface counters: rx 1000 and tx 2000.
		adapter.traffic(1000, 2000);
		adapter.peerStatus(key, Instant.now(), null, 300, 400);
		// A client that has not logged in gets 401.
		assertEquals(401, host.new Client().get("/vpn-graph/throughput-summary").statusCode());
		eventually(Duration.ofSeconds(5), () -> {
			var summaries = json(admin.get("/vpn-graph/throughput-summary"));
			assertEquals(2000, summaries.get("Flow").get("tx").asLong());
			assertEquals(1000, summaries.get("*").get("rx").asLong());
			assertEquals(400, json(admin.get("/vpn-graph/peer-throughput?pubkey=" + TestHost.encode(key))).get("tx").asLong());
		});
		// The peer's tx counter rises from 400 to 900. The next sample keeps 400 as lastTx and
		// reports 900 − 400 = 500 as txBps.
		adapter.peerStatus(key, Instant.now(), null, 300, 900);
		eventually(Duration.ofSeconds(5), () -> {
			var peer = json(admin.get("/vpn-graph/peer-throughput?pubkey=" + TestHost.encode(key)));
			assertEquals(400, peer.get("lastTx").asLong());
			assertEquals(500, peer.get("txBps").asLong());
		});

		// Deleting the device must reset the peer's figures to 0.
		assertEquals(200, admin.delete("/app/api/objects/networkDevices/alice-f").statusCode());
		eventually(Duration.ofSeconds(5), () -> assertEquals(0,
				json(admin.get("/vpn-graph/peer-throughput?pubkey=" + TestHost.encode(key))).get("tx").asLong()));
	}
}
