/*
 * Checks address ranges and interface names for clashes across every tenant's networks, and hands
 * out listen ports. Each scan switches the current tenant in turn and restores the previous one in
 * finally, even on an early return. Port state is the reserved set plus a cursor that starts at
 * 51820. All port methods lock on that set, so reservePort picks a port and records it as one
 * step. nextFreePort on its own does not record the port it returns.
 */
package com.mivarex.plugins.vpn;

import com.github.jgonian.ipmath.AbstractIpRange;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.tenant.TenantAware;
import com.jadaptive.api.tenant.TenantService;
import com.mivarex.plugins.vpn.ip.IpUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalVPNServiceImpl implements GlobalVPNService, TenantAware {
	@Autowired
	private TenantService tenantService;

	@Autowired
	private NetworkService networkService;

	private final Set<Integer> reserved = Collections.synchronizedSet(new HashSet<>());

	/**
	 * The cursor persists between calls, so each search resumes where the last one stopped.
	 */
	private int currentPort = 51820;
	
	@Override
	public boolean validateRange(String rangeSpec, Network... exclude) {
		// Networks passed in exclude are skipped by equals, so a network can be checked without
		// clashing with itself.
		var excludeList = Arrays.asList(exclude);
		AbstractIpRange range = IpUtils.rangeFrom(rangeSpec);
		
		// Find Networks that overlap
		for(var tenant : tenantService.allObjects()) {
			var was = tenantService.getCurrentTenant();
			tenantService.setCurrentTenant(tenant);
			try {
				for(var network : networkService.allObjects()) {
					if(excludeList.contains(network))
						continue;
					
					AbstractIpRange otherRange = IpUtils.rangeFrom(network.getPoolRange());
					// Only ranges of the same class are compared, so an IPv4 range never clashes
					// with an IPv6 one.
					if(range.getClass().equals(otherRange.getClass())) {
						if(otherRange.overlaps(range)) 
							return false; 
					}
				}
			}
			finally {
				tenantService.setCurrentTenant(was);
			}
		}
		
		return true;
	}
	
	@Override
	public boolean validateNetworkName(String name, Network... exclude) {
		// Names are compared after the same interface-name conversion, so "My Office" and "My
		// Office" clash because both become "My-Office".
		var ifaceName = Driver.networkNameToIface(name);
		var excludeList = Arrays.asList(exclude);
		
		// Find Networks with this name
		for(var tenant : tenantService.allObjects()) {
			var was = tenantService.getCurrentTenant();
			tenantService.setCurrentTenant(tenant);
			try {
				for(var network : networkService.allObjects()) {
					if(excludeList.contains(network))
						continue;
					if(ifaceName.equals(network.getIface()))
						return false;
				}
			}
			finally {
				tenantService.setCurrentTenant(was);
			}
		}
		
		return true;
	}

	@Override
	public int reservePort() {
		synchronized (reserved) {
			var port = nextFreePort();
			reserved.add(port);
			return port;
		}
	}

	@Override
	public void releasePort(int port) {
		synchronized (reserved) {
			// Releasing a port twice, or one that was never reserved, throws.
			if (!reserved.remove(port))
				throw new IllegalStateException("Not reserved.");
		}
	}

	@Override
	public int nextFreePort() {
		synchronized (reserved) {
			// Tries ports upward from the last position, skipping ones used by a network of any
			// tenant, reserved, or not bindable.
			var start = currentPort;
			while (true) {
				// Example: with the cursor at a reserved 51820, used is true, continue runs the
				// finally, and the loop retests at 51821.
				var used = reserved.contains(currentPort);
				for (var tenant : tenantService.allObjects()) {
					var was = tenantService.getCurrentTenant();
					tenantService.setCurrentTenant(tenant);
					try {
						// ObjectNotFoundException means this tenant has no network on the port,
						// while any normal return marks the port as used.
						networkService.byPort(currentPort);
						used = true;
					} catch (ObjectNotFoundException onfe) {
					} finally {
						tenantService.setCurrentTenant(was);
					}
				}
				try {
					if (used)
						continue;
					// Check the port can actually be bound
					try (var ds = new ServerSocket(currentPort, 1)) {
						// The finally still runs after this return, so the next search starts one
						// past the port just handed out.
						return currentPort;
					} catch (IOException e) {
					}
				} finally {
					// The cursor advances after every port checked, including a successful
					// return, and wraps from 65535 to 1025.
					currentPort++;
					if (currentPort > 65535)
						currentPort = 1025;
					else if (currentPort == start)
						throw new IllegalStateException("Failed to reserve any port.");
				}
			}
		}
	}
}
