/*
 * Records one device's VPN registration: its OS, name, assigned IP address, owning user, the
 * client it connects through and its key pair. A device can be built from a ClientIdentifier,
 * which supplies the OS, name, client, instance UUID and public key. Its script getters look up
 * the client's script for the device's OS and split each phase into lines. A device counts as
 * authorized while its public key is non-blank, and deauthorize blanks both keys.
 */
package com.mivarex.plugins.vpn;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jadaptive.api.events.GenerateEventTemplates;
import com.jadaptive.api.repository.AbstractUUIDEntity;
import com.jadaptive.api.template.DynamicColumn;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.template.ObjectServiceBean;
import com.jadaptive.api.template.ObjectView;
import com.jadaptive.api.template.ObjectViewDefinition;
import com.jadaptive.api.template.TableAction;
import com.jadaptive.api.template.TableView;
import com.jadaptive.api.ui.menu.PageMenu;
import com.jadaptive.api.user.User;

import org.apache.commons.lang3.StringUtils;

/**
 * The UI offers no create or edit for devices; all fields are read-only and several are
 * searchable.
 */
@ObjectDefinition(resourceKey = NetworkDevice.RESOURCE_KEY, creatable = false, updatable = false)
@TableView(defaultColumns = { "connected", "deviceName", "ipAddress", "remoteIp", "user.username","client","client.network" }, otherColumns = {
		@DynamicColumn(resourceKey = "connected", service = NetworkDeviceService.class),
		@DynamicColumn(resourceKey = "remoteIp", service = NetworkDeviceService.class),
		@DynamicColumn(resourceKey = "user.username", service = NetworkDeviceService.class),
		@DynamicColumn(resourceKey = "client", service = NetworkDeviceService.class),
		@DynamicColumn(resourceKey = "client.network", service = NetworkDeviceService.class) })
@ObjectViewDefinition(value = NetworkDevice.VIEW_DEVICE, weight = 100)
@ObjectServiceBean(bean = NetworkDeviceService.class)
@TableAction(bundle = NetworkDevice.RESOURCE_KEY, icon = "fa-gauge", resourceKey = "status", target = TableAction.Target.ROW, url = "/app/ui/vpn-status/{uuid}")
@GenerateEventTemplates
@PageMenu(parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-laptop-mobile", weight = 999, withPermission = NetworkDevice.RESOURCE_KEY
		+ ".read")
public class NetworkDevice extends AbstractUUIDEntity {

	private static final long serialVersionUID = 739860922608002319L;
	
	public static final String RESOURCE_KEY = "networkDevices";
	public static final String VIEW_DEVICE = "deviceView";
	public static final String VIEW_ADVANCED = "advancedView";

	@ObjectView(VIEW_DEVICE)
	@ObjectField(type = FieldType.ENUM, readOnly = true, searchable = true)
	private OperatingSystem os;

	@ObjectField(type = FieldType.TEXT, readOnly = true, searchable = true)
	@ObjectView(VIEW_DEVICE)
	private String ipAddress;

	@ObjectField(type = FieldType.TEXT, readOnly = true, searchable = true)
	@ObjectView(VIEW_DEVICE)
	private String deviceName;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users", readOnly = true, searchable = true)
	@ObjectView(VIEW_DEVICE)
	private User user;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = NetworkClient.RESOURCE_KEY, readOnly = true, searchable = true)
	private NetworkClient client;

	// Hidden in the UI, and @JsonIgnore on its getter keeps it out of Jackson JSON output.
	@ObjectField(type = FieldType.PASSWORD, readOnly = true, hidden = true)
	protected String privateKey;

	@ObjectField(type = FieldType.TEXT, readOnly = true)
	protected String publicKey;

	public NetworkDevice() {
	}

	// The identifier's instance becomes the entity UUID, so one instance maps to one record;
	// ipAddress, user and privateKey stay unset here.
	public NetworkDevice(ClientIdentifier identifier) {
		this.os = identifier.os();
		this.deviceName = identifier.name();
		this.client = identifier.client();
		setUuid(identifier.instance());
		this.publicKey = identifier.pubkey();
	}
	
	@JsonIgnore
	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public OperatingSystem getOs() {
		return os;
	}

	public void setOs(OperatingSystem os) {
		this.os = os;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public NetworkClient getClient() {
		return client;
	}

	public void setClient(NetworkClient client) {
		this.client = client;
	}

	// A device is valid only once it has an IP address; a null or blank value counts as invalid.
	boolean isValid() {
		return StringUtils.isNotBlank(ipAddress);
	}

	// Gives an empty array when the client has no script for this device's OS. The three getters
	// that follow work the same way for their own phases.
	String[] getPreUp() {
		return getClient().getScript(getOs()).map(scr->split(scr.getPreUp())).orElse(new String[] {});
	}

	String[] getPreDown() {
		return getClient().getScript(getOs()).map(scr->split(scr.getPreDown())).orElse(new String[] {});
	}

	String[] getPostUp() {
		return getClient().getScript(getOs()).map(scr->split(scr.getPostUp())).orElse(new String[] {});
	}

	String[] getPostDown() {
		return getClient().getScript(getOs()).map(scr->split(scr.getPostDown())).orElse(new String[] {});
	}

	// Null, empty or whitespace-only text gives an empty array; otherwise the trimmed text is
	// split on newlines. For example, " a\nb\n" becomes ["a", "b"].
	private String[] split(String str) {
		str = str == null ? "" : str.trim();
		return str.equals("") ? new String[] {} : str.split("\n");
	}

	// Goes false after deauthorize, because it sets the public key to an empty string.
	public boolean isAuthorized() {
		return StringUtils.isNotBlank(publicKey);
	}

	// Clears only the two keys; the IP address, user and client remain on the device.
	public void deauthorize() {
		setPublicKey("");
		setPrivateKey("");
	}

}
