/*
 * Holds one VPN network's stored settings as a framework entity: the WireGuard interface name, the
 * address range, bind and external ports, keys, firewall mark, NAT flag and DNS settings. The
 * annotations register it under the "networks" key, with NetworkService as its service bean. The
 * table view shows the name plus "pool" and "running", which are dynamic columns served by
 * NetworkService rather than fields of this class. getPoolRange and calculateAllowedIps both read
 * cidr, so the allowed-IPs list is always that single range.
 */
package com.mivarex.plugins.vpn;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jadaptive.api.repository.NamedUUIDEntity;
import com.jadaptive.api.template.DynamicColumn;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.template.ObjectServiceBean;
import com.jadaptive.api.template.TableView;

import java.util.Arrays;
import java.util.Collection;

/**
 * A VPN network: one WireGuard interface, its keys and ports, and the address range its clients'
 * devices are leased from.
 */
@ObjectDefinition(resourceKey = Network.RESOURCE_KEY, bundle = Network.RESOURCE_KEY)
@TableView(defaultColumns = { "name", "pool", "running" }, otherColumns = {
		@DynamicColumn(resourceKey = "pool", service = NetworkService.class),
		@DynamicColumn(resourceKey = "running", service = NetworkService.class) })
@ObjectServiceBean(bean = NetworkService.class)
public class Network extends NamedUUIDEntity {

	private static final long serialVersionUID = -3196421457386250211L;

	// One constant serves as the object definition's key, its message bundle and the value of
	// getResourceKey, which keeps the three in step.
	public static final String RESOURCE_KEY = "networks";

	// The field initializer and the annotation default both say true, so an instance built in Java
	// and one created through the UI both start enabled.
	@ObjectField(type = FieldType.BOOL, defaultValue = "true")
	private boolean enabled = true;

	/**
	 * Derived from the name when saved.
	 */
	@ObjectField(type = FieldType.TEXT, readOnly = true, searchable = true)
	private String iface;

	// The pool range that getPoolRange returns and calculateAllowedIps wraps.
	@ObjectField(type = FieldType.TEXT)
	private String cidr;

	/**
	 * Zero picks the next free port when saved.
	 */
	@ObjectField(type = FieldType.INTEGER, searchable = true)
	private int bindPort;

	@ObjectField(type = FieldType.TEXT)
	private String externalAddress;

	/**
	 * Zero means the bind port.
	 */
	@ObjectField(type = FieldType.INTEGER)
	private int externalPort;

	// The field is hidden in the UI, and its getter carries @JsonIgnore, so the key stays out of
	// JSON written from this entity.
	@ObjectField(type = FieldType.PASSWORD, hidden = true)
	private String privateKey;

	// Read-only in the UI; the tests compare it with the public key of the running adapter.
	@ObjectField(type = FieldType.TEXT, readOnly = true, searchable = true)
	private String publicKey;

	// No setter is declared here, and the getter carries @JsonIgnore in the same way as the
	// private key's.
	@ObjectField(type = FieldType.PASSWORD, hidden = true)
	private String presharedKey;

	// No setter is declared here; only getFwMark reads it.
	@ObjectField(type = FieldType.INTEGER)
	private int fwMark;

	@ObjectField(type = FieldType.BOOL, defaultValue = "true")
	private boolean nat = true;

	// No initializer, so this stays null until set, and callers of getDnsAddresses must allow for
	// that; the same holds for domainSearch.
	@ObjectField(type = FieldType.TEXT)
	private Collection<String> dnsAddresses;

	@ObjectField(type = FieldType.TEXT)
	private Collection<String> domainSearch;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	/**
	 * The addresses routed to the network itself: its pool range.
	 */
	public Collection<String> calculateAllowedIps() {
		return Arrays.asList(getPoolRange());
	}

	/**
	 * The range devices are leased addresses from.
	 */
	public String getPoolRange() {
		return cidr;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getIface() {
		return iface;
	}

	public void setIface(String iface) {
		this.iface = iface;
	}

	public String getCidr() {
		return cidr;
	}

	public void setCidr(String cidr) {
		this.cidr = cidr;
	}

	public int getBindPort() {
		return bindPort;
	}

	public void setBindPort(int bindPort) {
		this.bindPort = bindPort;
	}

	public String getExternalAddress() {
		return externalAddress;
	}

	public void setExternalAddress(String externalAddress) {
		this.externalAddress = externalAddress;
	}

	public int getExternalPort() {
		return externalPort;
	}

	public void setExternalPort(int externalPort) {
		this.externalPort = externalPort;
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

	@JsonIgnore
	public String getPresharedKey() {
		return presharedKey;
	}

	public int getFwMark() {
		return fwMark;
	}

	public boolean isNat() {
		return nat;
	}

	public Collection<String> getDnsAddresses() {
		return dnsAddresses;
	}

	public Collection<String> getDomainSearch() {
		return domainSearch;
	}
}
