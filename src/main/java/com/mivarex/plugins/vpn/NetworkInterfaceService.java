package com.mivarex.plugins.vpn;

import com.jadaptive.api.repository.UUIDObjectService;

import java.net.NetworkInterface;
import java.util.List;

public interface NetworkInterfaceService extends UUIDObjectService<NetInterface> {

	/**
	 * Returns the local network interface judged best.
	 */
	NetworkInterface getBestLocalNic();

	/**
	 * Addresses of the best interfaces, skipping the named ones; with network set, each is given as
	 * its network in CIDR form.
	 */
	List<String> getBestLocalAddresses(boolean network, String... excludeNics);
	
}
