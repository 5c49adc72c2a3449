/*
 * Starts a host with the plugin inside the test JVM and offers HTTP clients that act as browsers
 * or VPN clients against it. Users come from a system property, set in the constructor before the
 * host is built, and each password equals the user name, which login and acquire rely on. Client
 * is an inner class, so every client is bound to the URL of its own TestHost. The static helpers
 * read redirects, encode form values, parse JSON bodies and poll assertions. Closing the TestHost
 * closes the host.
 */
package com.mivarex.plugins.vpn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jadaptive.app.Host;
import com.mivarex.vpn.drivers.lib.util.Keys;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The example host with the plugin, started in this JVM on a free port, and the browsers and VPN
 * clients that talk to it over HTTP.
 */
final class TestHost implements AutoCloseable {

	static final ObjectMapper JSON = new ObjectMapper();

	final Host host;
	final String url;

	TestHost() throws Exception {
		// Entries are name:password, with an extra third field given only to admin.
		System.setProperty("host.users", "admin:admin:admin,alice:alice,bob:bob,carol:carol");
		// The port is given as 0 and the URL is built from getPort(), so it uses whatever port the
		// host reports.
		host = new Host(Path.of("").toAbsolutePath(), 0);
		url = "http://127.0.0.1:" + host.getPort();
		// Points the address lookup at the host's own whatsMyIP endpoint.
		System.setProperty("webip.url", url + "/app/api/server/whatsMyIP");
	}

	/**
	 * A browser signed in as the user.
	 */
	Client login(String user) {
		var client = new Client();
		// A successful login answers with a 302 redirect, and any other status fails the calling
		// test.
		assertEquals(302, client.post("/app/ui/login", Map.of("username", user, "password", user)).statusCode());
		return client;
	}

	/**
	 * A new network, saved through the object API by an administrator.
	 */
	JsonNode network(String name, String cidr) {
		// The JSON is built by concatenation, so the name and the CIDR must not contain quotes or
		// backslashes.
		return login("admin").save("networks", "{\"name\":\"" + name + "\",\"cidr\":\"" + cidr + "\"}");
	}

	/**
	 * The WireGuard configuration a user's embedded browser gets for a new device: the payload
	 * redirect decoded, or the error redirect as is.
	 */
	String acquire(String user, String client, String pubkey, String instance) {
		var browser = new Client();
		// The client name and the key are URL-encoded, while the instance is inserted as given.
		var path = "/vpn/" + encode(client) + "?os=LINUX&name=laptop&pubkey=" + encode(pubkey) + "&instance=" + instance;
		var response = browser.get(path);
		// If sent to the login page, the client logs in with the same cookies, expects a redirect
		// back to the original path, and repeats the request.
		if (response.statusCode() == 302 && location(response).equals("/app/ui/login")) {
			assertEquals(path, location(browser.post("/app/ui/login", Map.of("username", user, "password", user))));
			response = browser.get(path);
		}
		var location = location(response);
		var payload = "/vpn-payload/" + user + "/";
		// The redirect target after "/vpn-payload/<user>/" is Base64 of the UTF-8 configuration.
		// Any other location is returned unchanged.
		return location.startsWith(payload) ? new String(Base64.getDecoder().decode(location.substring(payload.length())), StandardCharsets.UTF_8) : location;
	}

	static String publicKey() {
		return Keys.genkey().getBase64PublicKey();
	}

	static String location(HttpResponse<?> response) {
		return response.headers().firstValue("Location").map(l -> l.replaceFirst("^https?://[^/]+", "")).orElse("");
	}

	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	static JsonNode json(HttpResponse<String> response) {
		try {
			return JSON.readTree(response.body());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Waits up to the given time for the check to pass.
	 */
	static void eventually(Duration within, Runnable check) throws InterruptedException {
		// The check runs at least once, even with a zero duration.
		var end = System.currentTimeMillis() + within.toMillis();
		while (true) {
			try {
				check.run();
				return;
			} catch (AssertionError | RuntimeException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@Override
	public void close() throws Exception {
		host.close();
	}

	/**
	 * A browser or VPN client: keeps its cookies and does not follow redirects.
	 */
	final class Client {

		/**
		 * Each client has its own CookieManager, so sessions are not shared. HttpClient's default
		 * redirect policy is NEVER, so redirects come back as 3xx responses.
		 */
		final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		HttpResponse<String> get(String path, String... headers) {
			return send(request(path, headers).GET());
		}

		HttpResponse<String> post(String path, Map<String, String> form, String... headers) {
			// The field order follows the map's iteration order, which is unspecified for Map.of.
			var body = form.entrySet().stream().map(e -> encode(e.getKey()) + "=" + encode(e.getValue())).collect(Collectors.joining("&"));
			return send(request(path, headers).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body)));
		}

		HttpResponse<String> postJson(String path, String json) {
			return send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
		}

		HttpResponse<String> delete(String path) {
			return send(request(path).DELETE());
		}

		/**
		 * Saves an object through the object API and answers it as stored.
		 */
		JsonNode save(String resourceKey, String json) {
			var response = postJson("/app/api/objects/" + resourceKey, json);
			// On a status other than 200, the response body becomes the failure message.
			assertEquals(200, response.statusCode(), response::body);
			return json(response);
		}

		JsonNode objects(String resourceKey) {
			return json(get("/app/api/objects/" + resourceKey));
		}

		Document page(String path) {
			var response = get(path);
			assertEquals(200, response.statusCode(), response::body);
			return Jsoup.parse(response.body());
		}

		private HttpRequest.Builder request(String path, String... headers) {
			var builder = HttpRequest.newBuilder(URI.create(url + path)).timeout(Duration.ofSeconds(30));
			// Extra headers are name/value pairs, so an odd count makes builder.headers throw
			// IllegalArgumentException.
			return headers.length == 0 ? builder : builder.headers(headers);
		}

		private HttpResponse<String> send(HttpRequest.Builder request) {
			try {
				return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before rethrowing as unchecked.
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
		}
	}
}
