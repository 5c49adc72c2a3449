/*
 * Persisted object type registered under the vpnNetwork resource key, holding two free-text
 * fields: a CIDR string and a server address.
 */
package com.mivarex.plugins.vpn.setup;

import com.jadaptive.api.entity.ObjectType;
import com.jadaptive.api.repository.AbstractUUIDEntity;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;

@ObjectDefinition(resourceKey = VPNNetwork.RESOURCE_KEY, type = ObjectType.OBJECT)
public class VPNNetwork extends AbstractUUIDEntity {

	private static final long serialVersionUID = -4869719558843794602L;

	public static final String RESOURCE_KEY = "vpnNetwork";
	
	/**
	 * Stored as plain text; nothing in this class checks that the value is valid CIDR notation.
	 */
	@ObjectField(type = FieldType.TEXT)
	private String cidr;
	
	/**
	 * Also plain text, with no format check here.
	 */
	@ObjectField(type = FieldType.TEXT)
	private String serverAddress;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	/**
	 * Get cidr
	 *
	 * @return cidr
	 */
	public String getCidr() {
		return cidr;
	}

	/**
	 * Set cidr
	 *
	 * @param cidr cidr
	 */
	public void setCidr(String cidr) {
		this.cidr = cidr;
	}

	/**
	 * Get server address
	 *
	 * @return server address
	 */
	public String getServerAddress() {
		return serverAddress;
	}

	/**
	 * Set server address
	 *
	 * @param serverAddress server address
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

}
