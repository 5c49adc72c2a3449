package com.mivarex.plugins.vpn;

import static com.mivarex.plugins.vpn.TestHost.eventually;
import static com.mivarex.plugins.vpn.TestHost.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.jgonian.ipmath.Ipv4;
import com.mivarex.vpn.drivers.lib.VpnAdapter;
import com.mivarex.vpn.drivers.lib.VpnPeerInformation;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 7 (embedded browser), 9 (HTTP Basic), 14 (devices) and 19 (licence).
 */
class ConfigurationTest extends HostTest {

	/**
	 * The default client that saving the "Conf" network creates.
	 */
	static final String CLIENT = "MivaRex Client for Conf";

	static String networkKey;

	@BeforeAll
	static void setUp() {
		networkKey = host.network("Conf", "10.47.0.0/24").get("publicKey").asText();
		admin.save("wireguardClient", "{\"name\":\"Basic\",\"roles\":[{\"uuid\":\"everyone\"}]}");
	}

	@Test
	void embeddedBrowserGetsAConfigurationAndTheSessionEnds() {
		var key = TestHost.publicKey();
		var browser = host.new Client();
		// The public key is URL-encoded because Base64 text can contain '+', '/' and '='.
		var path = "/vpn/" + TestHost.encode(CLIENT) + "?os=LINUX&name=laptop&pubkey=" + TestHost.encode(key) + "&instance=alice-1";
		assertEquals("/app/ui/login", location(browser.get(path)));
		// Signing in redirects back to the original request, which then answers with the payload
		// redirect.
		assertEquals(path, location(browser.post("/app/ui/login", Map.of("username", "alice", "password", "alice"))));
		var payload = location(browser.get(path));
		assertTrue(payload.startsWith("/vpn-payload/alice/"), payload);
		// 19 is the length of "/vpn-payload/alice/"; the rest of the path is the Base64 of the
		// configuration file.
		var cfg = new String(Base64.getDecoder().decode(payload.substring(19)), StandardCharsets.UTF_8);
		// A second visit is sent back to login, which shows the session ended once the payload was
		// given.
		assertEquals("/app/ui/login", location(browser.get(path)));

		var peer = VpnAdapter.of("Conf").orElseThrow().information().peer(key).orElseThrow();
		var address = peer.allowedIps().get(0).replace("/32", "");
		assertTrue(address.startsWith("10.47.0."), address);
		assertTrue(cfg.contains("[Interface]\nPublicKey = " + key + "\nAddress = " + address + "\n"), cfg);
		assertTrue(cfg.contains("[Peer]\nPublicKey = " + networkKey + "\n"), cfg);
		assertTrue(cfg.contains("Endpoint = 127.0.0.1:"), cfg);
		assertTrue(cfg.contains("PersistentKeepalive = 35"), cfg);
		var allowed = cfg.lines().filter(l -> l.startsWith("AllowedIPs = ")).findFirst().orElseThrow();
		assertTrue(allowed.contains("10.47.0.0/24"), allowed);
		// A key that has a device is expected to answer 200, against 410 for keys without one.
		assertEquals(200, host.new Client().get("/app/api/peers/check/" + key).statusCode());
	}

	/**
	 * Job 19 and the refusals of job 7: without a licence a user holds one device.
	 */
	@Test
	void refusalsRedirectToTheErrorPage() {
		// Bob's first device succeeds, so his second, under another instance id, is expected to
		// hit the one-device limit.
		assertTrue(host.acquire("bob", CLIENT, TestHost.publicKey(), "bob-1").startsWith("[Interface]"));
		assertEquals("You may hold at most 1 device(s) without a licence for more.",
				error(host.acquire("bob", CLIENT, TestHost.publicKey(), "bob-2")));
		assertEquals("The client type 'Basic' may not use embedded browser authentication.",
				error(host.acquire("bob", "Basic", TestHost.publicKey(), "bob-3")));
		var off = admin.save("timedClient", "{\"name\":\"Off\",\"enabled\":false,\"roles\":[{\"uuid\":\"everyone\"}]}");
		assertEquals("The client type 'Off' is not enabled at this time.", error(host.acquire("bob", "Off", TestHost.publicKey(), "bob-4")));
		// Removes the disabled type so it does not stay on the host shared by this class's other
		// tests.
		admin.delete("/app/api/objects/timedClient/" + off.get("uuid").asText());
	}

	@Test
	void httpBasicGivesAWholeConfigurationAndReusesTheUsersDevice() throws Exception {
		var client = host.new Client();
		var challenge = client.get("/get-vpn/Basic/carol.conf");
		// Without credentials the answer is a Basic challenge with the realm LBVPN.
		assertEquals(401, challenge.statusCode());
		assertEquals("Basic realm=\"LBVPN\"", challenge.headers().firstValue("WWW-Authenticate").orElseThrow());
		// An empty pubkey makes the server supply the key pair, so the body carries a PrivateKey
		// line.
		var cfg = client.get("/get-vpn/Basic/carol.conf?pubkey=", "Authorization", basic("carol", "carol"));
		assertEquals(200, cfg.statusCode());
		assertTrue(cfg.body().contains("PrivateKey = "), cfg.body());
		assertTrue(cfg.body().contains("[Peer]\nPublicKey = " + networkKey), cfg.body());
		// A second request without pubkey must return the identical file, so the user's existing
		// device and key are reused.
		assertEquals(cfg.body(), client.get("/get-vpn/Basic/carol.conf", "Authorization", basic("carol", "carol")).body());
		var allowed = cfg.body().lines().filter(l -> l.startsWith("AllowedIPs = ")).findFirst().orElseThrow();
		for (var nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (var address : nic.isUp() && !nic.isLoopback() ? nic.getInterfaceAddresses() : List.<InterfaceAddress>of()) {
				var prefix = address.getNetworkPrefixLength();
				if (address.getAddress() instanceof Inet4Address ip && !ip.isLinkLocalAddress())
					assertTrue(allowed.contains(Ipv4.of(ip.getHostAddress()).lowerBoundForPrefix(prefix) + "/" + prefix), allowed);
			}
		}
		assertEquals(403, client.get("/get-vpn/Basic/carol.conf", "Authorization", basic("carol", "wrong")).statusCode());
		// The default client refuses HTTP Basic even with a correct password.
		assertEquals(403, client.get("/get-vpn/" + TestHost.encode(CLIENT) + "/x.conf", "Authorization", basic("carol", "carol")).statusCode());
	}

	/**
	 * Job 14: the devices table, re-keying, de-authorizing and deleting.
	 */
	@Test
	void devicesAreListedRekeyedDeauthorizedAndDeleted() throws Exception {
		var first = TestHost.publicKey();
		host.acquire("admin", CLIENT, first, "admin-1");
		var adapter = VpnAdapter.of("Conf").orElseThrow();
		adapter.peerStatus(first, Instant.now(), new InetSocketAddress("192.0.2.99", 40000), 0, 0);
		var row = admin.page("/app/ui/table/networkDevices").getElementById("admin-1");
		assertTrue(row.selectFirst("td[data-column=connected] i").hasClass("text-success"));
		assertEquals("192.0.2.99", row.selectFirst("td[data-column=remoteIp]").text());
		assertEquals("admin", row.selectFirst("td[data-column=user.username]").text());
		assertEquals(CLIENT, row.selectFirst("td[data-column=client] a").text());
		assertEquals("Conf", row.selectFirst("td[data-column=client.network] a").text());
		assertEquals("/app/ui/vpn-status/admin-1", row.selectFirst("td.actions a").attr("href"));

		var second = TestHost.publicKey();
		// The same instance id with a new key re-keys the device, replacing the first peer rather
		// than adding a second one.
		assertTrue(host.acquire("admin", CLIENT, second, "admin-1").startsWith("[Interface]"));
		assertTrue(isPeer(adapter, second));
		assertFalse(isPeer(adapter, first));

		// Blanking the public key de-authorizes the device; the peer is removed later, which is
		// why the check polls for up to five seconds.
		admin.save("networkDevices", "{\"uuid\":\"admin-1\",\"publicKey\":\"\"}");
		eventually(Duration.ofSeconds(5), () -> assertFalse(isPeer(adapter, second)));
		assertFalse(authorized("admin-1"));

		var third = TestHost.publicKey();
		// A de-authorized device can be acquired again under the same instance id.
		host.acquire("admin", CLIENT, third, "admin-1");
		assertTrue(isPeer(adapter, third));
		assertEquals(200, admin.delete("/app/api/objects/networkDevices/admin-1").statusCode());
		eventually(Duration.ofSeconds(5), () -> assertFalse(isPeer(adapter, third)));
		assertEquals(404, admin.get("/app/api/objects/networkDevices/admin-1").statusCode());
		// After the device is deleted, its last key is no longer known.
		assertEquals(410, admin.get("/app/api/peers/check/" + third).statusCode());
	}

	private static boolean isPeer(VpnAdapter adapter, String key) {
		// Compares public keys across every peer that the adapter reports.
		return adapter.information().peers().stream().map(VpnPeerInformation::publicKey).anyMatch(key::equals);
	}

	private static String error(String location) {
		assertTrue(location.startsWith("/vpn-error/"), location);
		// 11 is the length of "/vpn-error/"; the remainder is the Base64 of the message text.
		return new String(Base64.getDecoder().decode(location.substring(11)), StandardCharsets.UTF_8);
	}

	private static String basic(String user, String password) {
		// The standard Basic header: Base64 of "user:password" in UTF-8.
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}
}
