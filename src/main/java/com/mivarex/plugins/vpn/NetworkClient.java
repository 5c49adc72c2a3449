/*
 * Holds the stored VPN client settings for one network: routes, keep-alive and handshake timing,
 * firewall mark and per-OS scripts. The framework annotations build its table, views, menu entry
 * and service binding from these settings. NetworkClientService draws the url and type columns for
 * it. NetworkDevice reads its per-OS scripts through getScript. A client can be kept in the HTTP
 * session with set and read back with getOr, and getTimeRemaining works out how long a connection
 * has left from the handshake timeout.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.events.GenerateEventTemplates;
import com.jadaptive.api.repository.NamedAssignableUUIDEntity;
import com.jadaptive.api.template.DynamicColumn;
import com.jadaptive.api.template.FieldRenderer;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.template.ObjectServiceBean;
import com.jadaptive.api.template.ObjectView;
import com.jadaptive.api.template.ObjectViewDefinition;
import com.jadaptive.api.template.ObjectViews;
import com.jadaptive.api.template.TableAction;
import com.jadaptive.api.template.TableView;
import com.jadaptive.api.template.ValidationType;
import com.jadaptive.api.template.Validator;
import com.jadaptive.api.template.Validators;
import com.jadaptive.api.ui.menu.PageMenu;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpSession;

/**
 * The url and type table columns are not plain fields: NetworkClientService draws them in
 * renderColumn, and the launch row action fills {uuid} with the row's UUID.
 */
@ObjectDefinition(resourceKey = NetworkClient.RESOURCE_KEY)
@TableView(defaultColumns = { "url", "name", "type", "network" }, otherColumns = {
		@DynamicColumn(resourceKey = "url", service = NetworkClientService.class),
		@DynamicColumn(resourceKey = "type", service = NetworkClientService.class) })
@TableAction(bundle = NetworkClient.RESOURCE_KEY, icon = "fa-rocket-launch", resourceKey = "launch", target = TableAction.Target.ROW, url = "/app/ui/launch-vpn/{uuid}")
@ObjectViews({ @ObjectViewDefinition(value = NetworkClient.VIEW_ROUTES, weight = 100),
		@ObjectViewDefinition(value = NetworkClient.VIEW_SCRIPTS, weight = 300),
		@ObjectViewDefinition(value = NetworkClient.VIEW_ADVANCED, weight = 400) })
@GenerateEventTemplates
@PageMenu(parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-laptop", weight = 100, withPermission = NetworkClient.RESOURCE_KEY
		+ ".read")
@ObjectServiceBean(bean = NetworkClientService.class)
public class NetworkClient extends NamedAssignableUUIDEntity {

	private static final long serialVersionUID = 3336169323721648279L;

	public static final String RESOURCE_KEY = "networkClients";
	// The @ObjectView annotations on fields below use these keys to put each field in the routes,
	// scripts or advanced view.
	public static final String VIEW_ROUTES = "clientRoutesView";
	public static final String VIEW_SCRIPTS = "scriptsView";
	public static final String VIEW_ADVANCED = "advancedClientView";

	// New clients also get a network in NetworkClientServiceImpl.setupDefaults, which assigns the
	// first network listed, if any exists.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "networks", meta = "selectFirst=true")
	private Network network;

	// Stores the client in the HTTP session under RESOURCE_KEY and replaces any earlier one; getOr
	// reads the same attribute back.
	public static void set(HttpSession session, NetworkClient client) {
		session.setAttribute(NetworkClient.RESOURCE_KEY, client);
	}

	// Empty when nothing has been stored under RESOURCE_KEY in this session; the cast expects that
	// only set writes this attribute.
	public static Optional<NetworkClient> getOr(HttpSession session) {
		return Optional.ofNullable((NetworkClient) session.getAttribute(NetworkClient.RESOURCE_KEY));
	}

	/**
	 * Whether endpoints can be added to this network
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "true")
	private boolean enabled = true;

	/**
	 * Whether to route all traffic through the client
	 */
	@ObjectField(type = FieldType.BOOL)
	@ObjectView(value = VIEW_ROUTES, renderer = FieldRenderer.CHECKBOX)
	private boolean routeAll;

	/**
	 * Whether to add the server subnet routes
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "true")
	@ObjectView(value = VIEW_ROUTES, renderer = FieldRenderer.CHECKBOX)
	private boolean serverSubnet = true;
	
	/**
	 * Whether to add the VPN subnet routes
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "true")
	@ObjectView(value = VIEW_ROUTES, renderer = FieldRenderer.CHECKBOX)
	private boolean vpnSubnet = true;

	/**
	 * Additional IP address to add routes for
	 */
	@ObjectField(type = FieldType.TEXT)
	@ObjectView(VIEW_ROUTES)
	@Validators({ @Validator(type = ValidationType.CIDR_V4), @Validator(type = ValidationType.CIDR_V6) })
	private Collection<String> additionalRoutes;

	/**
	 * Seconds between sending UDP keep-alive traffic 0 disables sending.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "35")
	@ObjectView(VIEW_ADVANCED)
	@Validator(type = ValidationType.RANGE, value = "0-9999")
	private int keepAlive = 35;

	/**
	 * Seconds after the last handshake before the connection expires.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "180")
	@Validator(type = ValidationType.RANGE, value = "180-9999")
	@ObjectView(VIEW_ADVANCED)
	private int handshakeTimeout = 180;

	/**
	 * Firewall mark applied to outgoing packets.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "-1")
	@ObjectView(VIEW_ADVANCED)
	private int fwMark = -1;
	
	
	// Embedded per-OS scripts: getScript picks one by target OS, and NetworkDevice splits its
	// phases into lines.
	@ObjectField(type = FieldType.OBJECT_EMBEDDED)
	@ObjectView(VIEW_SCRIPTS)
	private Collection<Script> scripts;

	// This getter and the next two always throw IllegalStateException on a plain NetworkClient, so
	// callers must not use them on this base type.
	public Longevity getLongevity() {
		throw new IllegalStateException("Longevity has no meaning for the generic network client object.");
	}

	public Multiplicity getMultiplicity() {
		throw new IllegalStateException("Multiplicity has no meaning for the generic network client object.");
	}

	public List<AuthMethod> getAuthMethods() {
		throw new IllegalStateException("Authenctice mode has no meaning for the generic network client object.");
	}

	// Adds handshakeTimeout seconds to the last handshake, subtracts the current time and clamps
	// the result at zero. For example, a handshake at 1,000,000 ms with a timeout of 180 expires
	// at 1,180,000. At 1,100,000 that leaves 80,000 ms, and once expiry has passed the result is
	// zero.
	public Duration getTimeRemaining(NetworkDevice device, Instant lastHandshake) {
		// The int product cannot overflow within the validated range: the maximum of 9999 seconds
		// gives 9,999,000 ms.
		long expireOn = lastHandshake.toEpochMilli() + getHandshakeTimeout() * 1000;
		long expireIn = Math.max(0, expireOn - System.currentTimeMillis());
		return Duration.ofMillis(expireIn);

	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public int getFwMark() {
		return fwMark;
	}

	public void setFwMark(int fwMark) {
		this.fwMark = fwMark;
	}

	public Network getNetwork() {
		return network;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isRouteAll() {
		return routeAll;
	}

	public void setRouteAll(boolean routeAll) {
		this.routeAll = routeAll;
	}

	public boolean isServerSubnet() {
		return serverSubnet;
	}

	public void setServerSubnet(boolean serverSubnet) {
		this.serverSubnet = serverSubnet;
	}

	public boolean isVpnSubnet() {
		return vpnSubnet;
	}

	public void setVpnSubnet(boolean vpnSubnet) {
		this.vpnSubnet = vpnSubnet;
	}

	public Collection<String> getAdditionalRoutes() {
		return additionalRoutes;
	}

	public void setAdditionalRoutes(Collection<String> additionalRoutes) {
		this.additionalRoutes = additionalRoutes;
	}

	public int getKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
	}

	public int getHandshakeTimeout() {
		return handshakeTimeout;
	}

	public void setHandshakeTimeout(int handshakeTimeout) {
		this.handshakeTimeout = handshakeTimeout;
	}
	
	// Returns the first script whose target OS equals os, or empty when none matches. If several
	// scripts share an OS, the one that comes first in the collection wins.
	public Optional<Script> getScript(OperatingSystem os) {
		return scripts.stream().filter(s->s.getTargetOs().equals(os)).findFirst();
	}

	public Collection<Script> getScripts() {
		return scripts;
	}

	public void setScripts(Collection<Script> scripts) {
		this.scripts = scripts;
	}
}
