/*
 * Integration tests of the OAuth 2.0 device grant used by VPN clients. token() runs the grant
 * through to approval, and the tests then post to /acquire-vpn carrying the access token. setUp
 * creates network "Token", whose default client accepts device tokens, and a "Basic Only"
 * wireguardClient that is expected to refuse them. The bearer token goes in a header named
 * "Authentication".
 */
package com.mivarex.plugins.vpn;

import static com.mivarex.plugins.vpn.TestHost.encode;
import static com.mivarex.plugins.vpn.TestHost.json;
import static com.mivarex.plugins.vpn.TestHost.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivarex.vpn.drivers.lib.VpnAdapter;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 8: a VPN client gets its configuration with a device token that a signed-in user approves.
 */
class DeviceTokenTest extends HostTest {

	static final String CLIENT = "MivaRex Client for Token";

	@BeforeAll
	static void setUp() {
		host.network("Token", "10.55.0.0/24");
		admin.save("wireguardClient", "{\"name\":\"Basic Only\",\"roles\":[{\"uuid\":\"everyone\"}]}");
	}

	@Test
	void anApprovedDeviceTokenGetsTheConfiguration() {
		var vpnClient = host.new Client();
		var token = token(vpnClient, CLIENT, "alice");
		var key = TestHost.publicKey();
		// The form gives the device name, OS, public key and instance id, just as the browser
		// flow's query does.
		var acquired = vpnClient.post("/acquire-vpn", Map.of("name", "phone", "os", "ANDROID", "pubkey", key, "instance", "alice-t"),
				"Authentication", "Bearer " + token);
		assertEquals(200, acquired.statusCode(), acquired::body);
		var payload = json(acquired);
		assertEquals("alice", payload.get("username").asText());
		assertTrue(payload.get("content").asText().contains("PublicKey = " + key), payload::toString);
		// Acquiring adds the key as a peer on the "Token" adapter straight away.
		assertTrue(VpnAdapter.of("Token").orElseThrow().information().peer(key).isPresent());
		var wrong = vpnClient.post("/acquire-vpn", Map.of("name", "phone", "os", "ANDROID", "pubkey", key, "instance", "alice-t"),
				"Authentication", "Bearer nonsense");
		// An unknown bearer token is rejected with 401 before any client-type check.
		assertEquals(401, wrong.statusCode());
	}

	@Test
	void aClientTypeWithoutDeviceTokensIsRefused() {
		var vpnClient = host.new Client();
		var token = token(vpnClient, "Basic Only", "bob");
		var refused = vpnClient.post("/acquire-vpn", Map.of("name", "pc", "os", "LINUX", "pubkey", TestHost.publicKey(), "instance", "bob-t"),
				"Authentication", "Bearer " + token);
		// Here the token is valid, so the refusal comes as a 400 OAuth-style error naming the
		// client type.
		assertEquals(400, refused.statusCode());
		assertEquals("invalid_token", json(refused).get("error").asText());
		assertEquals("The client type 'Basic Only' may not use device tokens.", json(refused).get("error_description").asText());
	}

	/**
	 * Starts the device grant for the client, has the user approve it in a browser, and answers
	 * the access token.
	 */
	private static String token(TestHost.Client vpnClient, String client, String user) {
		var grant = json(vpnClient.post("/vpn-device/" + encode(client), Map.of("scope", "acquireVpn")));
		assertEquals(host.url + "/vpn-auth/" + encode(client), grant.get("verification_uri").asText());
		var deviceCode = Map.of("device_code", grant.get("device_code").asText());
		// Until the user approves, polling with the device code gives authorization_pending.
		assertEquals("authorization_pending", json(vpnClient.post("/oauth2/token", deviceCode)).get("error").asText());

		var browser = host.new Client();
		// The complete verification URI already holds the user code; stripping the host URL leaves
		// a path the test client can request.
		var approval = location(browser.get(grant.get("verification_uri_complete").asText().substring(host.url.length())));
		assertEquals("/app/ui/oauth2-device?user_code=" + grant.get("user_code").asText(), approval);
		assertEquals("/app/ui/login", location(browser.get(approval)));
		// Signing in redirects back to the approval page, which then names the approving user.
		assertEquals(approval, location(browser.post("/app/ui/login", Map.of("username", user, "password", user))));
		assertTrue(browser.page(approval).getElementById("approved").text().contains(user));

		// After approval, the same device code is exchanged for the access token.
		var token = vpnClient.post("/oauth2/token", deviceCode);
		assertEquals(200, token.statusCode(), token::body);
		return json(token).get("access_token").asText();
	}
}
