/*
 * Serves the older client HTTP API: the stored brand logo as a file, branding JSON, a peer check
 * by public key, a ping, and one path that always fails. The logo and branding endpoints read the
 * same brand configuration, and branding points clients at the logo endpoint only when a custom
 * logo is stored there. The records nested below are the JSON shapes these handlers return.
 */
package com.mivarex.plugins.vpn.controllers;

import com.jadaptive.api.app.AutowiredExtension;
import com.jadaptive.api.db.SingletonObjectDatabase;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.permissions.AuthenticatedController;
import com.jadaptive.api.product.ProductService;
import com.jadaptive.plugins.branding.BrandConfiguration;
import com.jadaptive.plugins.features.LicenseConfigurationService;
import com.mivarex.plugins.vpn.NetworkDeviceService;
import com.mivarex.plugins.vpn.VPNConfiguration;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class VPNLegacyController extends AuthenticatedController {

	/**
	 * Body returned by ping.
	 */
	public record RequestStatus(boolean success, String message) { };

	public record AuthenticationRequired(boolean success, FormTemplate formTemplate) { }

	public record InputField(String label, InputFieldType type, String defaultValue) { }

	/**
	 * Fields are varargs, so any number of InputField entries can follow the resource key.
	 */
	public record FormTemplate(String resourceKey, InputField... inputFields) { }

	public enum InputFieldType {
		a, p, text
	}

	/**
	 * The logo is a URL path or a product resource string, chosen in branding; resource carries
	 * colours and the licensee name.
	 */
	public record Branding(boolean success, String message, String logo, BrandingInfo resource) { }

	public record BrandingInfo(String background, String foreground, String name) { }
	
	static Logger LOG = LoggerFactory.getLogger(VPNLegacyController.class);
	
	@Autowired
	private NetworkDeviceService networkDeviceService; 

	@Autowired
	private ProductService productService; 
	
	@AutowiredExtension
	private LicenseConfigurationService licenseConfigurationService;
	
	@Autowired
	private SingletonObjectDatabase<VPNConfiguration> config;
	
	@Autowired
	private SingletonObjectDatabase<BrandConfiguration> brandConfig;
	
	@RequestMapping(value = "/app/api/brand/logo", method = RequestMethod.GET)
	@ResponseBody
	@Deprecated
	public void logo(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Reads the singleton brand configuration; getLogo holds a data URI when a custom logo has
		// been uploaded.
		var brandOptions = brandConfig.getObject(BrandConfiguration.class);
		var logo = brandOptions.getLogo();
		if (StringUtils.isBlank(logo)) {
			var resource = productService.getLogoResource();
			System.out.println("RES: " + resource);
		} else {
			/* Logo is stored as a data URI, e.g. data:image/png;base64,... */
			var idx = logo.indexOf(',');
			// Skips the five characters of "data:" and stops before the comma, so
			// "data:image/png;base64,AAAA" gives meta "image/png;base64" and payload "AAAA".
			var meta = logo.substring(5, idx);
			var payload = logo.substring(idx + 1);
			var params = meta.split(";");
			// A media type plus at least one parameter is required, and the last parameter must be
			// "base64"; otherwise an IOException is thrown.
			if (params.length > 1) {
				if (params[params.length - 1].equals("base64")) {
					var type = params[0];
					// The file extension is the media subtype, so image/png gives the filename
					// logo.png.
					var ext = type.split("/")[1];
					var decoded = Base64.getDecoder().decode(payload);
					response.setContentType(params[0]);
					// The length is the decoded byte count, not the length of the Base64 text.
					response.setContentLengthLong(decoded.length);
					response.setHeader("Content-Disposition", "attachment; filename=logo." + ext.toLowerCase());
					// Try-with-resources closes the output stream once the bytes are written.
					try (final ServletOutputStream out = response.getOutputStream()) {
						out.write(decoded);
					}
				} else {
					throw new IOException("Unsupported image encoding.");
				}

			} else {
				throw new IOException("Invalid URI.");
			}
		}
	}

	@RequestMapping(value = "/app/api/brand/info", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	@Deprecated
	public Branding branding(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		var vpnOptions = config.getObject(VPNConfiguration.class);
		var brandOptions = brandConfig.getObject(BrandConfiguration.class);
		var logo = brandOptions.getLogo();
		// With no stored logo the product's own logo resource is sent; otherwise clients fetch the
		// decoded image from the logo endpoint.
		if (StringUtils.isBlank(logo)) {
			logo = productService.getLogoResource();
		} else {
			logo = "/app/api/brand/logo";
		}
		var licensee = licenseConfigurationService.getLicensee();
		// Background comes from the client accent colour and the name from the licensee.
		return new Branding(true, null, logo,
				new BrandingInfo(vpnOptions.getClientAccent(), vpnOptions.getClientForeground(), licensee));
	}

	@RequestMapping(value = "/app/api/peers/check/**", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	@Deprecated
	public void validate(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Takes the text after "/api/peers/check/"; with an empty context path,
		// "/app/api/peers/check/abc" splits into "/app" and "abc", giving "abc".
		var publicKey = request.getRequestURI().split(request.getContextPath() + "/api/peers/check/")[1];
		try {
			// The device returned is not used; only whether the lookup throws
			// ObjectNotFoundException decides the status, 200 if found and 410 Gone if not.
			networkDeviceService.getDeviceByPublicKey(publicKey);
			response.sendError(HttpStatus.OK.value());
		} catch (ObjectNotFoundException onfe) {
			response.sendError(HttpStatus.GONE.value());
		}
	}

	@RequestMapping(value = "/app/api/server/ping", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@Deprecated
	public RequestStatus ping(HttpServletRequest request, HttpServletResponse response) {
		// Always reports success with an empty message.
		return new RequestStatus(true, "");
	}

	@RequestMapping(value = "/app/mivaRexVPNClient", method = RequestMethod.GET, produces = "text/html")
	@Deprecated
	public void versionError(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Every request to this path throws, and the message tells the client to upgrade.
		throw new UnsupportedOperationException(
				"This server is incompatible with MivaRex VPN clients of less than version 3.1.0. Please upgrade your client.");
	}
}
