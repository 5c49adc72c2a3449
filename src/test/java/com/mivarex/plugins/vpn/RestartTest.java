package com.mivarex.plugins.vpn;

import static com.mivarex.plugins.vpn.TestHost.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivarex.vpn.drivers.lib.Vpn;
import com.mivarex.vpn.drivers.lib.VpnAdapter;
import com.mivarex.vpn.drivers.lib.VpnAdapterConfiguration;
import com.mivarex.vpn.drivers.lib.VpnConfiguration;
import com.mivarex.vpn.drivers.lib.VpnPeer;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 16: interfaces still up when the plugin starts again are adopted by their own networks, and
 * a device takes the address its live peer reports.
 */
class RestartTest extends HostTest {

	@Test
	void interfacesAreAdoptedWithTheirKnownPeers() throws Exception {
		host.network("Alpha", "10.58.0.0/24");
		host.network("Beta", "10.59.0.0/24");
		var gamma = host.network("Gamma", "10.60.0.0/24").get("uuid").asText();
		// Saving only the uuid and enabled=false disables Gamma.
		admin.save("networks", "{\"uuid\":\"" + gamma + "\",\"enabled\":false}");
		var aliceKey = TestHost.publicKey();
		var bobKey = TestHost.publicKey();
		var stray = TestHost.publicKey();
		host.acquire("alice", "MivaRex Client for Alpha", aliceKey, "alice-r");
		host.acquire("bob", "MivaRex Client for Beta", bobKey, "bob-r");
		var alpha = VpnAdapter.of("Alpha").orElseThrow();
		var beta = VpnAdapter.of("Beta").orElseThrow();
		alpha.append(new VpnAdapterConfiguration.Builder().addPeers(new VpnPeer.Builder().withPublicKey(stray).build(),
				new VpnPeer.Builder().withPublicKey(aliceKey).withAllowedIps(List.of("10.58.0.200")).build()).build());

		host.host.stopPlugin();
		// Gamma's interface is opened while the plugin is stopped. Gamma is disabled, so after the
		// restart no adapter for it may remain.
		new Vpn.Builder().withInterfaceName("Gamma").withVpnConfiguration(new VpnConfiguration.Builder().build()).build().open();
		host.host.startPlugin();

		// assertSame shows the running adapters were adopted, not replaced by new ones.
		assertSame(alpha, VpnAdapter.of("Alpha").orElseThrow());
		assertSame(beta, VpnAdapter.of("Beta").orElseThrow());
		assertFalse(VpnAdapter.of("Gamma").isPresent());
		assertTrue(authorized("alice-r"));
		assertTrue(authorized("bob-r"));
		assertEquals("10.58.0.200", TestHost.json(admin.get("/app/api/objects/networkDevices/alice-r")).get("ipAddress").asText());
		// The unknown peer is removed after start-up, so its absence is polled for.
		eventually(Duration.ofSeconds(5), () -> assertTrue(alpha.information().peer(stray).isEmpty()));
		assertTrue(alpha.information().peer(aliceKey).isPresent());
		assertTrue(beta.information().peer(bobKey).isPresent());
		var table = admin.page("/app/ui/table/networks");
		// Exactly two networks are expected to be marked running in the networks table.
		assertTrue(table.select("td[data-column=running] .text-success").size() == 2);
	}
}
