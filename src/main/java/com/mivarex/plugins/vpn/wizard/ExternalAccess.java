/*
 * Wizard form object recording how the new network is reached from outside, as an optional address
 * and port. It is stored under the key externalAccess with global scope. ExternalAccessSection
 * edits it. NetworkSetupSection.finish copies both values onto the created network and falls back
 * to the reserved port when the port is below 1.
 */
package com.mivarex.plugins.vpn.wizard;

import com.jadaptive.api.entity.ObjectScope;
import com.jadaptive.api.entity.ObjectType;
import com.jadaptive.api.repository.AbstractUUIDEntity;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.template.ValidationType;
import com.jadaptive.api.template.Validator;
import com.jadaptive.api.template.Validators;

@ObjectDefinition(resourceKey = ExternalAccess.RESOURCE_KEY, scope = ObjectScope.GLOBAL, type = ObjectType.OBJECT)
public class ExternalAccess extends AbstractUUIDEntity {

	public static final String RESOURCE_KEY = "externalAccess";

	private static final long serialVersionUID = 1L;

	/**
	 * May be left empty; the form then only shows a detected web address as a placeholder, and
	 * finish copies whatever value is stored.
	 */
	@ObjectField(type = FieldType.TEXT)
	@Validators({ @Validator(type = ValidationType.IPV4), @Validator(type = ValidationType.IPV6),
			@Validator(type = ValidationType.HOSTNAME),
			@Validator(type = ValidationType.EMPTY)})
	private String externalAddress;

	/**
	 * A port below 1 means the wizard's reserved port is used both on the review page and on the
	 * saved network.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue="")
	@Validator(type = ValidationType.PORT)
	private Integer externalPort;

	public String getExternalAddress() {
		return externalAddress;
	}

	public void setExternalAddress(String externalAddress) {
		this.externalAddress = externalAddress;
	}

	public Integer getExternalPort() {
		return externalPort;
	}

	public void setExternalPort(Integer externalPort) {
		this.externalPort = externalPort;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
