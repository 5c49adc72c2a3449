/*
 * Exposes the host's network interfaces as a read-only object service keyed by interface name.
 * Each object read builds its result through generateInterfaces, which re-enumerates the operating
 * system's interfaces and keeps only those that isFreeAndRoutable accepts, so results follow the
 * live host state and nothing is cached between calls. That check looks up stored Network records,
 * through the platform's name mapping, so interfaces already claimed by a network drop out. Writes
 * and deletes throw UnsupportedOperationException. Two helpers pick the first usable NIC and list
 * local addresses or their network prefixes.
 */
package com.mivarex.plugins.vpn;

import com.github.jgonian.ipmath.Ipv4;
import com.github.jgonian.ipmath.Ipv6;
import com.jadaptive.api.db.SearchField;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.repository.UUIDDocument;
import com.jadaptive.api.template.SortOrder;
import com.mivarex.vpn.drivers.lib.PlatformService;
import com.mivarex.vpn.drivers.lib.VpnAddress;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkInterfaceServiceImpl implements NetworkInterfaceService {

	/**
	 * Stored Network records. An interface whose mapped name matches a record's iface field counts
	 * as taken.
	 */
	@Autowired
	private TenantAwareObjectDatabase<Network> networkDatabase;

	/**
	 * Translates a native OS interface name into the form stored on Network records, as used in
	 * isFreeAndRoutable.
	 */
	@Autowired
	private PlatformService<? extends VpnAddress> platformService;
	
	@Override
	public NetInterface getObjectByUUID(String uuid) {
		// The uuid is an interface name, the key generateInterfaces uses. A null uuid finds
		// nothing and returns null instead of throwing, because the not-found check requires a
		// non-null uuid.
		try {
			NetInterface n = generateInterfaces().get(uuid);
			if (uuid != null && Objects.isNull(n)) 
				throw new ObjectNotFoundException(uuid + " is not a valid Network Interface");
			return n;
		} catch (SocketException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public String saveOrUpdate(NetInterface object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteObject(NetInterface object) {
		throw new UnsupportedOperationException();
	}

	public void deleteObjectByUUID(String uuid) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the values of a freshly built map, so each call enumerates the host again.
	 */
	public Iterable<NetInterface> allObjects() {
		try {
			return generateInterfaces().values();
		} catch (SocketException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void deleteAll() {
		throw new UnsupportedOperationException();
	}

	public Collection<? extends UUIDDocument> searchTable(int start, int length, SortOrder order, String sortField,
			SearchField... fields) {
		// The paging, ordering and search arguments are not applied, so every qualifying interface
		// is returned.
		try {
			return generateInterfaces().values();
		} catch (SocketException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Counts by enumerating again, so the result can differ from a searchTable result taken
	 * moments earlier if interfaces change between the calls.
	 */
	public long countTable(SearchField... fields) {
		try {
			return generateInterfaces().values().size();
		} catch (SocketException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public NetworkInterface getBestLocalNic() {
		try {
			Enumeration<NetworkInterface> nifEn = NetworkInterface.getNetworkInterfaces();
			while (nifEn.hasMoreElements()) {
				NetworkInterface nif = nifEn.nextElement();
				/* The first interface with at least one routable address wins */
				if (isFreeAndRoutable(nif))
					return nif;
			}
		} catch(Exception e) {
			// Any failure, including a database error inside isFreeAndRoutable, yields null, which
			// is the same result as finding no usable interface.
			return null;
		}
		return null;
	}

	@Override
	public List<String> getBestLocalAddresses(boolean network, String... exclude) {
		// exclude holds native names as NetworkInterface.getName returns them. Unlike
		// isFreeAndRoutable, this method does not consult stored Network records.
		var excludeList = Arrays.asList(exclude);
		var addrList = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nifEn = NetworkInterface.getNetworkInterfaces();
			while (nifEn.hasMoreElements()) {
				NetworkInterface nif = nifEn.nextElement();
				if (!excludeList.contains(nif.getName()) && !nif.isLoopback()) {
					if (nif.isUp()) {
						var addrEn = nif.getInterfaceAddresses().iterator();
						while (addrEn.hasNext()) {
							var addr = addrEn.next();
							var ipAddr = addr.getAddress();
							if (ipAddr.isAnyLocalAddress() || ipAddr.isLinkLocalAddress() || ipAddr.isLoopbackAddress())
								continue;
							int pref = addr.getNetworkPrefixLength();
							if (network) {
								try {
									// Parsing as IPv4 throws for an IPv6 literal, and that
									// exception sends the address to the IPv6 branch, which
									// leaves off the address's scope (e.g. %eth0) first.
									addrList.add(Ipv4.of(ipAddr.getHostAddress()).lowerBoundForPrefix(pref).toString() + "/" + pref);
								} catch (Exception e) {
									addrList.add(Ipv6.of(ipAddr.getHostAddress().replaceFirst("%.*", "")).lowerBoundForPrefix(pref).toString() + "/" + pref);
								}
							}
							else
								addrList.add(ipAddr.getHostAddress());
						}
					}
				}
			}
		}
		catch(Exception e) {}
		// The catch around the scan is empty, so a failure partway through returns whatever was
		// gathered up to that point, possibly an empty list.
		return addrList;
	}

	/**
	 * Builds a new map on each call. It is keyed by native interface name, so a second put for the
	 * same name would replace the first.
	 */
	private Map<String, NetInterface> generateInterfaces() throws SocketException {
		Map<String,NetInterface>  interfaces = new HashMap<>();
		
		Enumeration<NetworkInterface> nifEn = NetworkInterface.getNetworkInterfaces();
		while (nifEn.hasMoreElements()) {
			NetworkInterface nif = nifEn.nextElement();
			if (isFreeAndRoutable(nif))
				interfaces.put(nif.getName(),new NetInterface(nif));
		}
		return interfaces;
	}

	/**
	 * Whether no stored Network uses the interface and it is up, not loopback, and holds at least
	 * one routable address.
	 */
	private boolean isFreeAndRoutable(NetworkInterface nif) throws SocketException {
		// The Optional from nativeNameToInterfaceName may be empty, and in that case the native
		// name itself is looked up.
		var ifaceOr= platformService.nativeNameToInterfaceName(nif.getName());
		// The database check runs first, so a claimed interface is rejected even when it is up and
		// routable. The lookup runs for every interface enumerated.
		if(networkDatabase.getOr(Network.class, SearchField.eq("iface", ifaceOr.orElse(nif.getName()))).isPresent()) {
			return false;
		}
		if (!nif.isLoopback()) {
			if (nif.isUp()) {
				var addrEn = nif.getInterfaceAddresses().iterator();
				while (addrEn.hasNext()) {
					var addr = addrEn.next();
					var ipAddr = addr.getAddress();
					// One routable address is enough, and the remaining addresses are not
					// examined.
					if (!ipAddr.isAnyLocalAddress() && !ipAddr.isLinkLocalAddress() && !ipAddr.isLoopbackAddress())
						return true;
				}
			}
		}
		return false;
	}

}
