package com.mivarex.plugins.vpn;

import com.jadaptive.api.entity.AbstractUUIDObjectService;
import com.jadaptive.api.template.DynamicColumnService;

public interface NetworkClientService extends AbstractUUIDObjectService<NetworkClient>, DynamicColumnService {

	/**
	 * The client stored with the MivaRexNetworkClient class name.
	 */
	NetworkClient getDefaultClient();

	NetworkClient getByName(String name);

}
