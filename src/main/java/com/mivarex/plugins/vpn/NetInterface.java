/*
 * A read-only entity, neither creatable nor updatable, that wraps a system network interface and
 * is served by NetworkInterfaceService.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.entity.ObjectType;
import com.jadaptive.api.repository.NamedUUIDEntity;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectServiceBean;

import java.net.NetworkInterface;

@ObjectDefinition(resourceKey = NetInterface.RESOURCE_KEY, type = ObjectType.OBJECT, creatable = false, updatable = false)
@ObjectServiceBean(bean = NetworkInterfaceService.class)
public class NetInterface extends NamedUUIDEntity {

	private static final long serialVersionUID = -2741349706632347004L;
	public final static String RESOURCE_KEY = "networkInterface";

	public NetInterface() {
	}

	/**
	 * The uuid is the interface's system name and the name is its display name, so the same system
	 * interface always maps to the same uuid.
	 */
	public NetInterface(NetworkInterface o) {
		setUuid(o.getName());
		setName(o.getDisplayName());
	}

	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
