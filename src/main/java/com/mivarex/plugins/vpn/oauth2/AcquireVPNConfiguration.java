/*
 * Lets a VPN client trade an OAuth2 bearer token for a device configuration, and serves as the
 * OAuth2 scope that governs those tokens. The network client stored in the HTTP session drives
 * every step. decorateVerificationUri builds the verification link from its name, and
 * verifyPermissions checks the user's assignment to it. The acquire-vpn endpoint requires it to
 * allow device tokens before acquiring a device and generating its configuration. A client must
 * therefore be in the session first: otherwise the two scope methods throw IllegalStateException
 * and the endpoint answers with an error. Failures after token authentication come back as a 400
 * invalid_token body rather than as thrown exceptions.
 */
package com.mivarex.plugins.vpn.oauth2;

import com.jadaptive.api.app.AutowiredExtension;
import com.jadaptive.api.auth.oauth2.OAuth2AuthorizationService;
import com.jadaptive.api.auth.oauth2.OAuth2ErrorResponse;
import com.jadaptive.api.auth.oauth2.OAuth2Request;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.permissions.PermissionService;
import com.jadaptive.api.servlet.PluginController;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.user.User;
import com.jadaptive.plugins.oauth2.OAuth2Scope;
import com.jadaptive.plugins.oauth2.OAuth2Token;
import com.jadaptive.plugins.oauth2.OAuth2TokenService;
import com.jadaptive.plugins.oauth2.ResponseEntityException;
import com.jadaptive.plugins.oauth2.Strictness;
import com.mivarex.plugins.vpn.AuthMethod;
import com.mivarex.plugins.vpn.ClientIdentifier;
import com.mivarex.plugins.vpn.ConfigurationPayload;
import com.mivarex.plugins.vpn.NetworkClient;
import com.mivarex.plugins.vpn.NetworkDevice;
import com.mivarex.plugins.vpn.NetworkDeviceService;
import com.mivarex.plugins.vpn.OperatingSystem;

import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Extension
public class AcquireVPNConfiguration implements OAuth2Scope, PluginController {

    static Logger LOG = LoggerFactory.getLogger(AcquireVPNConfiguration.class);

    @AutowiredExtension
    private OAuth2TokenService tokenService;

    @Autowired
    private PermissionService permissionService;

    @Autowired
    private NetworkDeviceService networkDeviceService;

    public String getId() {
        return "acquireVpn";
    }

    public String getBundle() {
        return "vpnOAuth";
    }

    @Override
    public Strictness getStrictness() {
        return Strictness.LAX;
    }

    @Override
    public String decorateVerificationUri(OAuth2Request oauthRequest, String uri) {
        try {
            // Resolves "/vpn-auth/" plus the URL-encoded client name against the current request,
            // so a client named "My Net" gives "/vpn-auth/My+Net". Both oauthRequest and the
            // incoming uri are ignored.
            return OAuth2AuthorizationService.resolveUri(Request.get(), "/vpn-auth/" + URLEncoder.encode(getCurrentNetworkClient().getName(), "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only satisfies the checked
            // exception declared by URLEncoder.encode.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * POST endpoint returning JSON: given a token in the Authentication header plus the device's
     * name, OS, public key and instance, it returns a ConfigurationPayload. All four parameters
     * are required, so Spring rejects a request missing one before the method runs.
     */
    @RequestMapping(value = "acquire-vpn", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    @ResponseStatus(value = HttpStatus.OK)
    public Object aquireVpn(HttpServletRequest request, HttpServletResponse response, @RequestHeader(value = "Authentication") String authentication, @RequestParam(required = true) String name, @RequestParam(required = true) OperatingSystem os, @RequestParam(required = true) String pubkey,
            @RequestParam(required = true) String instance) throws Exception {

        LOG.info("Require OAuth authentication, checking ..");

        try {
            // Authenticates before the inner try, so a ResponseEntityException from here skips the
            // invalid_token wrapping and is returned as is by the outer catch. Any other exception
            // thrown here propagates to the caller.
            OAuth2Token tkn = tokenService.authenticateRequest(request, response, authentication, this);

            // Everything below runs with the token owner as the permission context, which closes
            // once the result is built or an exception leaves the block.
            try (var ctx = permissionService.userContext(tkn.getOwner())) {

                // The client must already be in the session; if it is absent, the
                // IllegalStateException becomes a 400 response through the catch below.
                NetworkClient nc = NetworkClient.getOr(request.getSession()).orElseThrow(() -> new IllegalStateException("NetworkClient is not known."));

                // Only clients whose auth methods include DEVICE_TOKEN may use this endpoint. In
                // MessageFormat each doubled quote prints one apostrophe, so a client named vpn
                // yields: The client type 'vpn' may not use device tokens.
                if (!nc.getAuthMethods().contains(AuthMethod.DEVICE_TOKEN))
                    throw new IllegalArgumentException(MessageFormat.format("The client type ''{0}'' may not use device tokens.", nc.getName()));

                LOG.info("Acquiring device for {} using client {}", pubkey, nc.getName());

                // The device is acquired from an identifier built from the session's client and
                // the four request parameters, on behalf of the token's owner. Its generated
                // configuration is then paired with the owner's username.
                NetworkDevice device = networkDeviceService.aquireDevice(new ClientIdentifier(nc, os, name, pubkey, instance), tkn.getOwner(), Optional.empty());
                return new ConfigurationPayload(networkDeviceService.generateConfiguration(device), tkn.getOwner().getUsername());

            } catch (Exception e) {
                // Catches any failure from the permission context onward, including the
                // missing-client and DEVICE_TOKEN checks, and logs it. The exception message goes
                // into both the WWW-Authentication header and the JSON error body, sent with
                // status 400.
                LOG.error("Failed to acquire VPN configuration.", e);
                response.addHeader("WWW-Authentication", "Bearer error=\"invalid_token\" error_description=\"" + e.getMessage() + "\"");
                throw new ResponseEntityException(new ResponseEntity<>(new OAuth2ErrorResponse("invalid_token", e.getMessage()), HttpStatus.BAD_REQUEST));
            }
        } catch (ResponseEntityException ree) {
            // Returns the wrapped ResponseEntity as the method's result instead of letting the
            // exception escape.
            return ree.getEntity();
        }
    }

    @Override
    public void verifyPermissions(Optional<OAuth2Request> request, User principal) throws AccessDeniedException {
        // Runs the assignment check as the given principal, against the network client held in the
        // current request's session; the request argument is not used.
        try (var ctx = permissionService.userContext(principal)) {
            permissionService.assertAssignment(getCurrentNetworkClient());
        }
    }

    private NetworkClient getCurrentNetworkClient() {
        // Reads the client from the session of the request returned by Request.get(), throwing
        // IllegalStateException if none was stored. Both scope methods pass that exception
        // straight to their callers.
        return NetworkClient.getOr(Request.get().getSession()).orElseThrow(() -> new IllegalStateException("NetworkClient is not known."));
    }

}
