package com.mivarex.plugins.vpn.wizard;

import com.jadaptive.api.entity.ObjectScope;
import com.jadaptive.api.entity.ObjectType;
import com.jadaptive.api.repository.AbstractUUIDEntity;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.template.ObjectView;
import com.jadaptive.api.template.ValidationType;
import com.jadaptive.api.template.Validator;
import com.jadaptive.api.template.Validators;

@ObjectDefinition(resourceKey = NetworkSetup.RESOURCE_KEY, scope = ObjectScope.GLOBAL, type = ObjectType.OBJECT)
public class NetworkSetup extends AbstractUUIDEntity {
	
	private static final long serialVersionUID = -5787732201268485137L;

	public static final String RESOURCE_KEY = "networkSetup";

	@ObjectField(type = FieldType.TEXT)
	@Validator(type = ValidationType.REQUIRED)
	private String networkName;

	/**
	 * Besides these format checks, onValidate rejects a range that GlobalVPNService reports as
	 * already in use.
	 */
	@ObjectField(type = FieldType.TEXT, defaultValue="172.16.0.0/16")
	@ObjectView("")
	@Validators({ 
		@Validator(type = ValidationType.CIDR_V4), 
		@Validator(type = ValidationType.CIDR_V6),
		@Validator(type = ValidationType.REQUIRED)
		})
	private String networkCidr;

	/**
	 * Stays 0 until onValidate copies in the reserved port from wizard state.
	 */
	@ObjectField(type = FieldType.INTEGER, hidden = true, summarise = true, defaultValue="0")
	private int port = 0;

	/**
	 * Set in onValidate to the result of Driver.networkNameToIface for the chosen network name.
	 */
	@ObjectField(type = FieldType.TEXT, hidden = true, summarise = true, defaultValue="")
	private String iface = "";

	public String getIface() {
		return iface;
	}

	public void setIface(String iface) {
		this.iface = iface;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Despite the parameter name, this sets the port field.
	 */
	public void setPort(int reserved) {
		this.port = reserved;
	}

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	public String getNetworkCidr() {
		return networkCidr;
	}

	public void setNetworkCidr(String networkCidr) {
		this.networkCidr = networkCidr;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
