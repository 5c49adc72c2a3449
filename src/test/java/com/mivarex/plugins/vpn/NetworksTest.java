/*
 * Integration tests of the network lifecycle on a running host. Saving fills in the interface
 * name, port and keys and starts an adapter; toggling enabled or deleting starts and stops it. A
 * name or range already in use is refused. The read-only networkInterface listing must match the
 * host's own interfaces. Each test uses its own network name and range so tests sharing the host
 * do not collide.
 */
package com.mivarex.plugins.vpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivarex.vpn.drivers.lib.VpnAdapter;

import java.net.NetworkInterface;
import java.util.HashSet;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Job 3, networks, and job 17, the host's interfaces.
 */
class NetworksTest extends HostTest {


	@Test
	void savingPicksPortInterfaceAndKeysAndStartsTheInterface() {
		var network = host.network("Branch Office", "10.42.0.0/24");
		// The space in "Branch Office" becomes a dash.
		assertEquals("Branch-Office", network.get("iface").asText());
		var port = network.get("bindPort").asInt();
		assertTrue(port >= 51820);
		// No external port is posted, so it is expected to equal the chosen bind port.
		assertEquals(port, network.get("externalPort").asInt());
		var adapter = VpnAdapter.of("Branch-Office").orElseThrow();
		assertEquals(port, adapter.configuration().listenPort());
		assertEquals(network.get("publicKey").asText(), adapter.configuration().publicKey());
		// 44 characters is the Base64 length of a 32-byte WireGuard key.
		assertEquals(44, adapter.configuration().privateKey().length());

		var row = admin.page("/app/ui/table/networks").getElementById(network.get("uuid").asText());
		assertEquals("10.42.0.0/24", row.selectFirst("td[data-column=pool]").text());
		assertTrue(row.selectFirst("td[data-column=running] i").hasClass("text-success"));
	}

	@Test
	void enablingDisablingAndDeletingStartAndStopTheInterface() {
		var uuid = host.network("Lab", "10.43.0.0/24").get("uuid").asText();
		// Only enabled is posted; the adapter must disappear at once and the running column turn
		// red.
		admin.save("networks", "{\"uuid\":\"" + uuid + "\",\"enabled\":false}");
		assertFalse(VpnAdapter.of("Lab").isPresent());
		var row = admin.page("/app/ui/table/networks").getElementById(uuid);
		assertTrue(row.selectFirst("td[data-column=running] i").hasClass("text-danger"));
		admin.save("networks", "{\"uuid\":\"" + uuid + "\",\"enabled\":true}");
		assertTrue(VpnAdapter.of("Lab").isPresent());
		assertEquals(200, admin.delete("/app/api/objects/networks/" + uuid).statusCode());
		assertFalse(VpnAdapter.of("Lab").isPresent());
		assertEquals(404, admin.get("/app/api/objects/networks/" + uuid).statusCode());
	}

	@Test
	void aNameOrRangeInUseIsRefused() {
		host.network("Depot", "10.44.0.0/24");
		var sameName = admin.postJson("/app/api/objects/networks", "{\"name\":\"Depot\",\"cidr\":\"10.45.0.0/24\"}");
		assertEquals(400, sameName.statusCode());
		assertTrue(sameName.body().contains("Depot"), sameName::body);
		var overlapping = admin.postJson("/app/api/objects/networks", "{\"name\":\"Other\",\"cidr\":\"10.44.0.128/25\"}");
		assertEquals(400, overlapping.statusCode());
		assertTrue(overlapping.body().contains("10.44.0.128/25"), overlapping::body);
		assertFalse(VpnAdapter.of("Other").isPresent());
	}

	@Test
	void hostInterfacesAreListedReadOnly() throws Exception {
		var expected = new TreeSet<String>();
		for (var nif : NetworkInterface.networkInterfaces().toList()) {
			// An interface is expected when it is up, not loopback, and has at least one address
			// that is not wildcard, link-local or loopback.
			if (!nif.isLoopback() && nif.isUp() && nif.getInterfaceAddresses().stream().map(a -> a.getAddress())
					.anyMatch(a -> !a.isAnyLocalAddress() && !a.isLinkLocalAddress() && !a.isLoopbackAddress()))
				expected.add(nif.getName());
		}
		var listed = new TreeSet<String>();
		// The listing uses the interface name as its uuid.
		admin.objects("networkInterface").forEach(n -> listed.add(n.get("uuid").asText()));
		assertEquals(expected, listed);
		var rows = new HashSet<String>();
		admin.page("/app/ui/table/networkInterface").select("tbody tr").forEach(r -> rows.add(r.id()));
		assertEquals(expected, rows);
		// The listing is read-only, so creating an entry is expected to fail with 400.
		assertEquals(400, admin.postJson("/app/api/objects/networkInterface", "{\"name\":\"x\"}").statusCode());
	}
}
