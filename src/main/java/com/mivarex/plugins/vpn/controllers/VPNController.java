/*
 * Serves the HTTP endpoints that VPN clients use to learn what the server supports and to obtain a
 * configuration. Most endpoints pick a NetworkClient by an optional URL-encoded name in the path
 * and fall back to the default client. The /vpn-auth and /vpn-device routes store that client in
 * the HTTP session and hand off to the OAuth2 device flow. The /vpn GET route runs an
 * embedded-browser login, acquires a device and redirects to a /vpn-payload URL carrying the
 * configuration, while /get-vpn authenticates with HTTP Basic and returns the configuration text
 * itself.
 */
package com.mivarex.plugins.vpn.controllers;

import com.jadaptive.api.auth.AuthenticationPolicyService;
import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.permissions.AuthenticatedController;
import com.jadaptive.api.permissions.PermissionService;
import com.jadaptive.api.ui.AuthenticatedPage;
import com.jadaptive.api.ui.AuthenticationPage;
import com.jadaptive.api.ui.PageCache;
import com.jadaptive.api.ui.Redirect;
import com.jadaptive.api.ui.UriRedirect;
import com.mivarex.plugins.vpn.AuthMethod;
import com.mivarex.plugins.vpn.ClientIdentifier;
import com.mivarex.plugins.vpn.Driver;
import com.mivarex.plugins.vpn.NetworkClient;
import com.mivarex.plugins.vpn.NetworkClientService;
import com.mivarex.plugins.vpn.NetworkDeviceService;
import com.mivarex.plugins.vpn.OperatingSystem;
import com.mivarex.plugins.vpn.VPNAuthenticationPoliicy;
import com.mivarex.vpn.drivers.lib.util.Keys;

import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class VPNController extends AuthenticatedController {

	static Logger LOG = LoggerFactory.getLogger(VPNController.class);

	private static final String CLIENT_AUTHENTICATION_NAME = "vpn";

	/**
	 * Status reply serialised as JSON; capabilities is a varargs component, so stat passes none
	 * and it is returned as an empty array.
	 */
	public record Stat(String version, int protocol, Map<String, String> messages, String... capabilities) {

	}

	@Autowired
	private NetworkDeviceService networkDeviceService;

	@Autowired
	private PageCache pageCache;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private NetworkClientService networkClientService;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private AuthenticationPolicyService policyService;

	@RequestMapping(value = { "/vpn-stat" }, method = RequestMethod.GET, produces = {
			MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public Stat stat(HttpServletRequest request, HttpServletResponse response) {
		// The version falls back to "Unknown" when the app.version system property is unset;
		// messages carries one key mapped to a display label.
		return new Stat(System.getProperty("app.version", "Unknown"), Driver.PROTOCOL_VERSION,
				Map.of("authentication.vpn", "VPN"));
	}

	@RequestMapping(path = { "/vpn-auth", "/vpn-auth/{client}" }, method = RequestMethod.GET)
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public void auth(HttpServletRequest request, HttpServletResponse response, @PathVariable Optional<String> client)
			throws Exception {
		NetworkClient nc;
		// The path segment is URL-decoded first, so a client named "My Net" can be requested as
		// /vpn-auth/My%20Net.
		if (client.isPresent())
			nc = networkClientService.getByName(URLDecoder.decode(client.get(), "UTF-8"));
		else
			nc = networkClientService.getDefaultClient();
		// The client is stored in the session before the redirect, so the choice carries over to
		// the next request in the same session.
		NetworkClient.set(request.getSession(), nc);
		if (request.getQueryString() == null)
			throw new UriRedirect("/app/ui/oauth2-device");
		else
			throw new UriRedirect("/app/ui/oauth2-device?" + request.getQueryString());
	}

	@RequestMapping(path = { "/vpn-device", "/vpn-device/{client}" }, method = RequestMethod.POST)
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public void device(HttpServletRequest request, HttpServletResponse response, @PathVariable Optional<String> client)
			throws Exception {
		NetworkClient nc;
		if (client.isPresent())
			nc = networkClientService.getByName(URLDecoder.decode(client.get(), "UTF-8"));
		else
			nc = networkClientService.getDefaultClient();
		NetworkClient.set(request.getSession(), nc);
		// Forwards on the server within the same request, so the POST body and the session client
		// set above reach the /oauth2/device handler.
		request.getRequestDispatcher("/oauth2/device").forward(request, response);
	}

	@RequestMapping(path = { "/vpn", "/vpn/{client}" }, method = RequestMethod.POST, produces = {
			MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public List<AuthMethod> start(HttpServletRequest request, HttpServletResponse response,
			@PathVariable Optional<String> client) throws Exception {
		if (client.isPresent())
			return networkClientService.getByName(URLDecoder.decode(client.get(), "UTF-8")).getAuthMethods();
		else
			return networkClientService.getDefaultClient().getAuthMethods();
	}

	@RequestMapping(path = { "/vpn",
			"/vpn/{client}" }, method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public List<AuthMethod> startEmbeddedBrowser(HttpServletRequest request, HttpServletResponse response,
			@PathVariable Optional<String> client, @RequestParam(required = true) OperatingSystem os,
			@RequestParam(required = true) String name, @RequestParam(required = true) String pubkey,
			@RequestParam(required = true) String instance) throws Exception {
		// Marks the login page as undecorated in the session, then raises a login redirect if the
		// user is not yet authenticated under the default VPNAuthenticationPoliicy policy.
		AuthenticationPage.setUndecorated(request.getSession());
		AuthenticatedPage.redirectIfLoginNeeded(pageCache, authenticationService,
				policyService.getDefaultPolicy(VPNAuthenticationPoliicy.class), request);

		var usr = getCurrentUser();
		// Runs the rest of the work as the current user, and the device acquired here is tied to
		// that user.
		try (var ctx = permissionService.userContext(usr)) {
			var nc = client
					.map(cn -> {
						try {
							return networkClientService.getByName(URLDecoder.decode(cn, "UTF-8"));
						} catch (UnsupportedEncodingException e1) {
							throw new UncheckedIOException(e1);
						}
					})
					.orElseGet(() -> networkClientService.getDefaultClient());

			// A client that does not list EMBEDDED_BROWSER is refused; the exception is caught
			// below and becomes a /vpn-error redirect.
			if (!nc.getAuthMethods().contains(AuthMethod.EMBEDDED_BROWSER))
				throw new IllegalArgumentException(MessageFormat.format(
						"The client type ''{0}'' may not use embedded browser authentication.", nc.getName()));

			LOG.info("Acquiring device for {} using client {} on {} [{}]", pubkey, nc.getName(), nc.getNetwork().getName(), nc.getNetwork().getIface());

			LOG.info("Acquiring device for {} using client {}", pubkey, nc.getName());
			// The public key, OS, name and instance from the query identify the device.
			// Optional.empty() is passed as the private key, unlike /get-vpn, which may pass one
			// it generated.
			var device = networkDeviceService.aquireDevice(new ClientIdentifier(nc, os, name, pubkey, instance), usr, Optional.empty());

			var cfg = networkDeviceService.generateConfiguration(device);
			// Success is signalled by a redirect to /vpn-payload/<URL-encoded username>/<base64 of
			// the UTF-8 configuration>. The dummy handler answers that path with placeholder text,
			// so the data is carried only in the URL.
			throw new UriRedirect("/vpn-payload/" + URLEncoder.encode(usr.getUsername(), "UTF-8") + "/"
					+ (Base64.getEncoder().encodeToString(cfg.getBytes("UTF-8"))));
		}
		catch(Redirect redir) {
			throw redir;
		}
		catch(Exception e) {
			LOG.error("Failed to acquire VPN configuration.", e);
			// The error text is the exception message, or the class name when the message is null,
			// base64-encoded into the /vpn-error path.
			throw new UriRedirect("/vpn-error/" + Base64.getEncoder().encodeToString((e.getMessage() == null ? e.getClass().getName() : e.getMessage()).getBytes("UTF-8")));
		}
		finally {
			LOG.info("Logging off");
			// The session is invalidated on every exit, whether success, redirect or error, so
			// each embedded-browser login lasts for one request.
			request.getSession().invalidate();
		}

	}
	
	@RequestMapping(path = { "/vpn-payload/**", "/vpn-error/**" }, method = RequestMethod.GET, produces = { MediaType.TEXT_PLAIN_VALUE })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public String dummy(HttpServletRequest request, HttpServletResponse response) {
		// The payload route and the error route both return the same fixed text; their information
		// is only in the path.
		return "....";
	}

	@RequestMapping(value = { "/get-vpn/{client}/{filename}" }, method = RequestMethod.GET, produces = {
			MediaType.TEXT_PLAIN_VALUE })
	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	public String getVpn(HttpServletRequest request, HttpServletResponse response, @PathVariable String client,
			@PathVariable(required = false) String filename, @RequestParam(required = false) OperatingSystem os,
			@RequestParam(required = false) String name, @RequestParam(required = false) String pubkey)
			throws Exception {

		// Authenticates with HTTP Basic and returns a configuration for the client,
		// generating a key pair when no public key is supplied.
		String auth = request.getHeader("Authorization");
		// A request with no Authorization header gets a 401 with a Basic challenge, prompting the
		// caller to send credentials.
		if (auth == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"LBVPN\"");
			response.sendError(401);
			return null;
		} else {
			if(auth.startsWith("Basic ")) {
				// Decodes "user:pass" and splits it at the first colon, so a password may contain
				// colons. For "bob:a:b" the user is "bob" and the password is "a:b".
				var creds =  new String(Base64.getDecoder().decode(auth.substring(6)), "UTF-8");
				var idx = creds.indexOf(':');
				var username = creds.substring(0, idx);
				var password = creds.substring(idx + 1);
				// The logon result is closed when the try-with-resources block ends. Any exception
				// inside the block, including an access or support refusal, becomes a 403 carrying
				// its message.
				try(var result = authenticationService.logonUser(username, password, getCurrentTenant(), request.getRemoteAddr(), request.getHeader("User-Agent"))) {
					var session = result.session().get();
					try (var ctx = permissionService.userContext(session.getUser())) {
						var nc = networkClientService.getByName(URLDecoder.decode(client, "UTF-8"));
						if(!nc.getAuthMethods().contains(AuthMethod.HTTP_BASIC))
							throw new UnsupportedOperationException("Unsuported authentication for this client type.");
						
						// With no public key and DEVICE_PER_USER, the user's first listed device
						// is reused, provided it belongs to that user, and otherwise access is
						// denied. If the user has no device, control breaks out to create a new
						// one.
						if(StringUtils.isBlank(pubkey)) {
							switch(nc.getMultiplicity()) {
							case DEVICE_PER_USER:
								var it = networkDeviceService.listDevicesForUser(session.getUser()).iterator();
								if(it.hasNext()) {
									var dev = it.next();
									if(dev.getUser().equals(session.getUser()))
										return networkDeviceService.generateConfiguration(dev);
									else
										throw new AccessDeniedException();
								}
								break;
							default:
								throw new UnsupportedOperationException("Clients with multiplicity of " + nc.getMultiplicity() + " are not current supported by HTTP BASIC authentication.");
							}
						}
						String prikey = null;
						// Still no key means a new device: a key pair is generated here, and its
						// private key is handed to aquireDevice alongside the new public key.
						if(StringUtils.isBlank(pubkey)) {
							var pair = Keys.genkey();
							prikey = pair.getBase64PrivateKey();
							pubkey = pair.getBase64PublicKey();
						}
						// A missing name defaults to the User-Agent header, and a missing OS
						// defaults to WINDOWS.
						if(name == null)
							name = request.getHeader("User-Agent");
						if(os == null)
							os = OperatingSystem.WINDOWS;
						
						LOG.info("Acquiring device for {} using client {}", pubkey, nc.getName());
						return networkDeviceService.generateConfiguration(networkDeviceService.aquireDevice(new ClientIdentifier(nc, os, name, pubkey, UUID.randomUUID().toString()), session.getUser(), Optional.ofNullable(prikey)));
					}
				}
				catch(Exception e) {
					LOG.error("Failed ad-hoc wireguard session.", e);
					response.sendError(403, e.getMessage());
					return null;
				}
				
			}
			else
				throw new UnsupportedOperationException();
		}
		
		
	}

}
