/*
 * Drives the plugin's web pages through a running host over HTTP and checks the returned HTML with
 * jsoup. It covers the network setup wizard step by step, the launch, status and download pages,
 * and the dashboard widgets. The class-wide setup creates a network called "Pages" and one device
 * for alice. The status and dashboard tests read back that device and the client uuid. Each
 * browser keeps its wizard position through its own cookies. The tests here use different network
 * names and address ranges, so their networks do not collide on the shared host.
 */
package com.mivarex.plugins.vpn;

import static com.mivarex.plugins.vpn.TestHost.eventually;
import static com.mivarex.plugins.vpn.TestHost.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivarex.vpn.drivers.lib.VpnAdapter;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2 (setup wizard), 12 (pages) and 13 (dashboard widgets).
 */
class PagesTest extends HostTest {

	static final String WIZARD = "/app/ui/wizards/networkSetup";

	static String client;
	/**
	 * Generated once for the class. It is the device key that the status page must echo and that
	 * peerStatus later reports against.
	 */
	static String key = TestHost.publicKey();

	@BeforeAll
	static void setUp() {
		host.network("Pages", "10.50.0.0/24");
		// Reads the uuid of the first stored mivarexClient object. The launch link and the
		// dashboard link are both expected to point at this uuid.
		client = admin.objects("mivarexClient").get(0).get("uuid").asText();
		// acquire answers with the decoded WireGuard configuration on success, or with the error
		// redirect path otherwise. The "[Interface]" prefix therefore proves that alice's device
		// "alice-p" was created.
		assertTrue(host.acquire("alice", "MivaRex Client for Pages", key, "alice-p").startsWith("[Interface]"));
	}

	@Test
	void networkSetupWizardRunsToItsCompletePage() {
		var browser = host.login("admin");
		assertEquals("VPN Network", browser.page(WIZARD).selectFirst("#wizardContent h2").text());
		assertEquals("172.16.0.0/16", next(browser, Map.of()).getElementById("networkCidr").val());
		var external = next(browser, Map.of("networkName", "Wizard Net", "networkCidr", "10.52.0.0/24"));
		// Keeps the port placeholder offered on the external step. The port is posted blank next,
		// so the review and the stored network must fall back to this value.
		var reserved = external.getElementById("externalPort").attr("placeholder");
		assertEquals("127.0.0.1", external.getElementById("externalAddress").attr("placeholder"));
		next(browser, Map.of("externalAddress", "vpn.example.org", "externalPort", ""));
		// Two further steps are passed with no fields before the review step.
		next(browser, Map.of());
		var review = next(browser, Map.of());
		assertEquals(reserved, review.getElementById("summary-value-externalPort").text());
		assertEquals(1, review.getElementsByClass("summary-row-networkName").size());
		// The interface name is derived from the network name: "Wizard Net" becomes "Wizard-Net".
		assertEquals("Wizard-Net", review.getElementById("summary-value-iface").text());
		// Finish is posted directly rather than through next, because it redirects away from the
		// wizard and next would fail its location check.
		var finish = browser.post(WIZARD, Map.of("action", "finish"));
		assertEquals("/app/ui/network-setup-complete", location(finish));
		assertNotNull(browser.page(location(finish)).getElementById("networkSetupComplete"));

		// Looks the network up by name. If none matches, network stays null and the next assertion
		// fails with a NullPointerException rather than an assertion error.
		JsonNode network = null;
		for (var stored : admin.objects("networks")) {
			if (stored.get("name").asText().equals("Wizard Net"))
				network = stored;
		}
		assertTrue(network.get("enabled").asBoolean());
		assertEquals("vpn.example.org", network.get("externalAddress").asText());
		assertEquals(reserved, network.get("bindPort").asText());
		assertEquals(reserved, network.get("externalPort").asText());
		// The adapter for the derived interface name must listen on the reserved port, parsed to
		// compare as a number.
		assertEquals(Integer.parseInt(reserved), VpnAdapter.of("Wizard-Net").orElseThrow().configuration().listenPort());
		assertTrue(admin.objects("mivarexClient").findValuesAsText("name").contains("MivaRex Client for Wizard Net"));
	}

	/**
	 * A refused step stays, with its error: a blank or taken name, a range in use, and fields that
	 * fail their declared validators.
	 */
	@Test
	void wizardRefusesBadOrTakenNamesRangesAndAddresses() {
		host.network("Taken", "10.53.0.0/24");
		var browser = host.login("admin");
		// One next reaches the network step. The refused posts below bypass next because a refused
		// step answers without the redirect that next asserts.
		next(browser, Map.of());
		// The refused step is re-rendered in the POST response itself, error message and fields
		// included.
		var blank = Jsoup.parse(browser.post(WIZARD, Map.of("action", "next", "networkName", "", "networkCidr", "10.54.0.0/24")).body());
		assertEquals("The value '' is not valid for networkName.", blank.getElementById("wizardError").text());
		assertNotNull(blank.getElementById("networkCidr"));
		var named = browser.post(WIZARD, Map.of("action", "next", "networkName", "Taken", "networkCidr", "10.54.0.0/24"));
		assertTrue(named.body().contains("wizardError") && named.body().contains("Taken"), named::body);
		var ranged = browser.post(WIZARD, Map.of("action", "next", "networkName", "Free", "networkCidr", "10.53.0.0/25"));
		assertTrue(ranged.body().contains("wizardError") && ranged.body().contains("10.53.0.0/25"), ranged::body);
		// A valid name and range advance to the external address step.
		next(browser, Map.of("networkName", "Free", "networkCidr", "10.54.0.0/24"));
		// Each pair is address then port, with one of the two left empty. The error must quote the
		// bad value, so bad[0] + bad[1] gives "bad host!!" and then "99999".
		for (var bad : new String[][] { { "bad host!!", "" }, { "", "99999" } }) {
			var external = browser.post(WIZARD, Map.of("action", "next", "externalAddress", bad[0], "externalPort", bad[1]));
			assertTrue(external.body().contains("wizardError") && external.body().contains(bad[0] + bad[1]), external::body);
		}
	}

	@Test
	void launchStatusAndDownloadPages() throws Exception {
		// A client without a session cookie is redirected to the login page.
		assertEquals("/app/ui/login", location(host.new Client().get("/app/ui/vpn-status/alice-p")));
		var alice = host.login("alice");
		var launch = alice.page("/app/ui/launch-vpn/" + client).getElementById("launchLink").attr("href");
		// The launch link uses the lbvpn scheme with the user, the host port and the form-encoded
		// client name, so spaces become "+".
		assertEquals("lbvpn://alice@127.0.0.1:" + host.host.getPort() + "/vpn/MivaRex+Client+for+Pages", launch);

		var status = alice.page("/app/ui/vpn-status/alice-p");
		assertEquals(key, status.getElementById("pubkey").val());
		assertTrue(status.getElementById("address").text().startsWith("10.50.0."));
		assertTrue(status.getElementById("allowedIps").text().contains("10.50.0.0/24"));
		assertEquals("alice", status.getElementById("user").text());
		// Before any peer status the device shows Offline, no remote address and no handshake
		// block.
		assertEquals("Offline", status.getElementById("statusText").text());
		assertEquals("No address", status.getElementById("remoteAddress").text());
		assertNull(status.getElementById("lastHandshakeContainer"));
		assertEquals("alice-p", status.getElementById("deleteDevice").attr("data-uuid"));
		assertEquals("100000000", status.body().attr("data-tx-max"));
		VpnAdapter.of("Pages").orElseThrow().peerStatus(key, Instant.now(), new InetSocketAddress("192.0.2.7", 5555), 10, 20);
		status = alice.page("/app/ui/vpn-status/alice-p");
		assertEquals("Active", status.getElementById("statusText").text());
		assertEquals("192.0.2.7:5555", status.getElementById("remoteAddress").text());
		assertNull(status.getElementById("noHandshakeContainer"));

		var updates = Files.createTempFile("updates", ".txt");
		// The feed has two lines, one for Linux and one for Windows. The page shows their shared
		// version, the Linux URL, and the Windows checksum with a "SHA256:" prefix.
		Files.writeString(updates, "LINUX X86_64 DEB stable 1.2.3 https://downloads.example/vpn.deb abc123\n"
				+ "WINDOWS X86_64 INSTALLER stable 1.2.3 https://downloads.example/vpn.exe def456\n");
		// Must be set before the download page is requested. It is not cleared afterwards.
		System.setProperty("jaul.updates", updates.toString());
		var downloads = alice.page("/app/ui/download-vpn");
		assertEquals("Example VPN Client v1.2.3", downloads.getElementById("version").text());
		assertEquals("https://downloads.example/vpn.deb", downloads.selectFirst("#list-linux input").attr("data-download-url"));
		assertEquals("SHA256:def456", downloads.selectFirst("#list-windows code").text());
		assertEquals("Windows", downloads.selectFirst(".os-windows h2 span").text());
	}

	/**
	 * Job 13: your devices (or the launch link when there are none), and throughput for
	 * administrators only; before any network there is no client to launch.
	 */
	@Test
	void dashboardWidgets() throws Exception {
		// A separate host with no networks is used, so neither user has a device or a client to
		// launch. Only the administrator gets the throughput widget.
		try (var fresh = new TestHost()) {
			for (var user : new String[] { "admin", "alice" }) {
				var empty = fresh.login(user).page("/app/ui/dashboard");
				assertEquals("You have no devices yet.", empty.selectFirst("#noDevices p").text());
				assertNull(empty.getElementById("launchLink"));
				assertEquals(user.equals("admin"), empty.getElementById("widget-throughputInSummary") != null);
			}
		}
		// bob owns no device on the shared host, so his dashboard offers the relative launch link
		// to the Pages client instead.
		var bob = host.login("bob").page("/app/ui/dashboard");
		assertEquals("launch-vpn/" + client, bob.getElementById("launchLink").attr("href"));
		assertNull(bob.getElementById("yourDevices"));
		assertNull(bob.getElementById("widget-throughputInSummary"));
		var alice = host.login("alice").page("/app/ui/dashboard");
		assertEquals("/app/ui/vpn-status/alice-p", alice.selectFirst("#yourDevices a").attr("href"));
		assertNull(alice.getElementById("noDevices"));
		// Throughput figures appear only once collected, so the check is retried for up to five
		// seconds.
		eventually(Duration.ofSeconds(5), () -> {
			var dashboard = admin.page("/app/ui/dashboard");
			for (var gauge : new String[] { "throughputInSummary", "throughputOutSummary" }) {
				assertEquals("100", dashboard.getElementById(gauge).attr("data-speed"));
				assertNotNull(dashboard.getElementById(gauge + "Table").getElementById("iface-Pages"));
			}
		});
	}

	/**
	 * Copies the fields because Map.of is immutable and "action" must be added. A redirect back to
	 * the wizard means the step was accepted. The following GET returns the step now current.
	 */
	private static Document next(TestHost.Client browser, Map<String, String> fields) {
		var form = new HashMap<>(fields);
		form.put("action", "next");
		assertEquals(WIZARD, location(browser.post(WIZARD, form)));
		return browser.page(WIZARD);
	}
}
