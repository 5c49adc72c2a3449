/*
 * Service for stored Network objects that also starts and stops them, reports whether one is
 * active, and maps a port back to its network.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.entity.AbstractUUIDObjectService;
import com.jadaptive.api.template.DynamicColumnService;
import com.mivarex.plugins.vpn.ip.IpAddressPool;
import com.mivarex.vpn.drivers.lib.Vpn;

import java.io.IOException;
import java.util.Collection;

public interface NetworkService  extends AbstractUUIDObjectService<Network>, DynamicColumnService {

	/**
	 * Pairs a network's Vpn handle with its address pool. NetworkStatsServiceImpl polls each Vpn
	 * for counters.
	 */
	public record InterfaceState(Vpn vpn, IpAddressPool<?,?> pool) {
	}

	public boolean isActive(Network network);

	public void startNetwork(Network network) throws IOException;

	public void stopNetwork(Network network) throws IOException;

	public Collection<InterfaceState> states();

	public InterfaceState get(Network network);

	public Network byPort(int port);

	boolean isConnected(NetworkDevice device);

	void deauthorize(NetworkDevice device);
}
