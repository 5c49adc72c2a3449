package com.mivarex.plugins.vpn;

import static com.mivarex.plugins.vpn.TestHost.json;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 4 (network clients), 5 (status), 6 (authentication methods), 10 (legacy API) and 18
 * (product and settings).
 */
class ClientsTest extends HostTest {

	static String network;

	@BeforeAll
	static void setUp() {
		// Keeps only the uuid, which the tests compare with the network reference of each client.
		network = host.network("Clients", "10.46.0.0/24").get("uuid").asText();
	}

	@Test
	void aNetworkGetsItsDefaultClientAndNewClientsTakeTheFirstNetwork() {
		// The test expects exactly one mivarexClient, named after the network, which appears
		// because the network was saved.
		var clients = admin.objects("mivarexClient");
		assertEquals(1, clients.size());
		assertEquals("MivaRex Client for Clients", clients.get(0).get("name").asText());
		assertEquals(network, clients.get(0).get("network").get("uuid").asText());
		// No network is posted, so the assertion that follows shows the only network being filled
		// in, and a DURATION expiry showing longevity TIMED.
		var timed = admin.save("timedClient", "{\"name\":\"Day Pass\",\"expire\":\"DURATION\",\"duration\":8}");
		assertEquals(network, timed.get("network").get("uuid").asText());
		assertEquals("TIMED", timed.get("longevity").asText());
		// A disabled client gives the row that is expected to show the ban icon and the "not
		// enabled" title in place of a link.
		var off = admin.save("wireguardClient", "{\"name\":\"Off\",\"enabled\":false}");

		var table = admin.page("/app/ui/table/networkClients");
		var first = table.getElementById(clients.get(0).get("uuid").asText());
		// The space in the client name becomes '+' in the copy link, while
		// statusAndAuthenticationMethods posts the same name with %20.
		assertEquals(host.url + "/vpn/MivaRex+Client+for+Clients", first.selectFirst("td[data-column=url] a.copyURL").attr("href"));
		assertTrue(first.selectFirst("td[data-column=type] i").hasClass("fa-user-shield"));
		assertEquals("MivaRex Client", first.selectFirst("td[data-column=type] span").text());
		assertEquals("Clients", first.selectFirst("td[data-column=network]").text());
		// The row id is the client uuid, so the launch link ends with that uuid.
		assertEquals("/app/ui/launch-vpn/" + first.id(), first.selectFirst("td.actions a").attr("href"));
		var disabled = table.getElementById(off.get("uuid").asText());
		assertEquals("This client type is not enabled.", disabled.selectFirst("td[data-column=url] a.text-danger").attr("title"));
		assertTrue(disabled.selectFirst("td[data-column=url] i").hasClass("fa-ban"));
		assertTrue(disabled.selectFirst("td[data-column=type] i").hasClass("fa-seal"));
		assertTrue(table.getElementById(timed.get("uuid").asText()).selectFirst("td[data-column=type] i").hasClass("fa-clock"));
	}

	/**
	 * Posted fields, and each element of a posted list, pass their declared validators before a
	 * client is saved.
	 */
	@Test
	void clientFieldsMustPassTheirValidators() {
		// Each triple holds the object type, the posted JSON and a fragment of the expected
		// message. The second case is refused because of its second element, even though its first
		// element is a valid range.
		for (var refused : new String[][] { { "wireguardClient", "{\"name\":\"Checked\",\"handshakeTimeout\":5}", "'5' is not valid for handshakeTimeout" },
				{ "wireguardClient", "{\"name\":\"Checked\",\"additionalRoutes\":[\"10.9.0.0/16\",\"nonsense\"]}", "'nonsense' is not valid for additionalRoutes" },
				{ "timedClient", "{\"name\":\"Checked\",\"expire\":\"TIME_OF_DAY\",\"time\":\"25:99\"}", "'25:99' is not valid for time" } }) {
			var response = admin.postJson("/app/api/objects/" + refused[0], refused[1]);
			assertEquals(400, response.statusCode());
			assertFalse(json(response).get("success").asBoolean());
			assertTrue(json(response).get("message").asText().contains(refused[2]), response::body);
		}
		// No refused post saved anything, so the name "Checked" is still free for the valid save,
		// which keeps a timeout of 180 where 5 was refused.
		assertFalse(admin.objects("networkClients").findValuesAsText("name").contains("Checked"));
		var saved = admin.save("wireguardClient", "{\"name\":\"Checked\",\"handshakeTimeout\":180,\"additionalRoutes\":[\"10.9.0.0/16\"]}");
		assertEquals(180, saved.get("handshakeTimeout").asInt());
	}

	@Test
	void statusAndAuthenticationMethods() {
		var client = host.new Client();
		var stat = json(client.get("/vpn-stat"));
		assertEquals(3, stat.get("protocol").asInt());
		assertEquals("VPN", stat.get("messages").get("authentication.vpn").asText());
		// Both the bare /vpn path and the default client allow both methods, while the site client
		// saved next is expected to allow only DEVICE_TOKEN.
		assertEquals("[\"EMBEDDED_BROWSER\",\"DEVICE_TOKEN\"]", client.post("/vpn", Map.of()).body());
		assertEquals("[\"EMBEDDED_BROWSER\",\"DEVICE_TOKEN\"]", client.post("/vpn/MivaRex%20Client%20for%20Clients", Map.of()).body());
		admin.save("siteClient", "{\"name\":\"Site\"}");
		assertEquals("[\"DEVICE_TOKEN\"]", client.post("/vpn/Site", Map.of()).body());
	}

	@Test
	void legacyClientApi() throws Exception {
		var client = host.new Client();
		assertTrue(json(client.get("/app/api/server/ping")).get("success").asBoolean());
		// Before any logo is stored, the endpoint answers 200 with an empty body.
		var logo = client.get("/app/api/brand/logo");
		assertEquals(200, logo.statusCode());
		assertEquals("", logo.body());
		var png = ClientsTest.class.getResourceAsStream("/app/content/images/mivarex-new-logo.png").readAllBytes();
		admin.save("brandConfiguration", "{\"logo\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "\"}");
		// Sent as bytes rather than text so the stored PNG can be compared byte for byte with the
		// resource that was uploaded.
		var stored = client.http.send(HttpRequest.newBuilder(URI.create(host.url + "/app/api/brand/logo")).build(), BodyHandlers.ofByteArray());
		assertArrayEquals(png, stored.body());
		assertEquals("image/png", stored.headers().firstValue("Content-Type").orElseThrow());
		assertEquals("/app/api/brand/logo", json(client.get("/app/api/brand/info")).get("logo").asText());
		// Clears the logo again, because productAndSettingsFeedTheBrandInfo expects the product's
		// default logo path in the brand info.
		admin.save("brandConfiguration", "{\"logo\":\"\"}");
		// A freshly made key belongs to no device, and the expected answer is 410.
		assertEquals(410, client.get("/app/api/peers/check/" + TestHost.publicKey()).statusCode());
		assertEquals(500, client.get("/app/mivaRexVPNClient").statusCode());
	}

	/**
	 * Job 18: the product's logo and the VPN settings' colours feed the brand info; the rate
	 * limits default to 100.
	 */
	@Test
	void productAndSettingsFeedTheBrandInfo() {
		var settings = admin.objects("vpnConfiguration").get(0);
		assertEquals(100, settings.get("uploadMbytesPerSec").asInt());
		assertEquals(100, settings.get("downloadMbytesPerSec").asInt());
		// Only the colours are posted; the check on uploadMbytesPerSec at the end shows that this
		// partial save keeps the rate limit at 100.
		admin.save("vpnConfiguration", "{\"clientAccent\":\"#123456\",\"clientForeground\":\"#ffffff\"}");
		var brand = json(host.new Client().get("/app/api/brand/info"));
		assertTrue(brand.get("success").asBoolean());
		assertEquals("/app/content/images/mivarex-new-logo.png", brand.get("logo").asText());
		assertEquals("#123456", brand.get("resource").get("background").asText());
		assertEquals("#ffffff", brand.get("resource").get("foreground").asText());
		assertTrue(brand.get("resource").get("name").isNull());
		// The logo path given in the brand info must itself be fetchable without signing in.
		assertEquals(200, host.new Client().get(brand.get("logo").asText()).statusCode());
		assertEquals(100, admin.objects("vpnConfiguration").get(0).get("uploadMbytesPerSec").asInt());
	}
}
