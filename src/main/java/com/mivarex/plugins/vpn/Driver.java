/*
 * Turns stored network and device settings into peer, adapter and interface objects for the VPN
 * driver library. The DNS list holds the network's own servers first, then the system servers of
 * the best local interface. The remote allowed IPs reuse that list, keeping only entries that
 * parse as addresses, and then add the enabled subnets and extra routes. A local peer carries the
 * device's public key and its own address. A remote peer carries the network's key, the computed
 * routes and a host:port endpoint. Both kinds of peer start from one shared builder that sets the
 * preshared key and keep-alive. networkNameToIface is static and is also used when validating
 * names.
 */
package com.mivarex.plugins.vpn;

import com.github.jgonian.ipmath.Ipv4;
import com.github.jgonian.ipmath.Ipv6;
import com.mivarex.plugins.vpn.ip.IpLease;
import com.mivarex.plugins.vpn.ip.IpUtils;
import com.mivarex.vpn.drivers.lib.PlatformService;
import com.mivarex.vpn.drivers.lib.SystemContext;
import com.mivarex.vpn.drivers.lib.Vpn;
import com.mivarex.vpn.drivers.lib.VpnAdapterConfiguration;
import com.mivarex.vpn.drivers.lib.VpnConfiguration;
import com.mivarex.vpn.drivers.lib.VpnPeer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class Driver {
	
	public final static int PROTOCOL_VERSION = 3;
	
	static Logger LOG = LoggerFactory.getLogger(Driver.class);
	
	@Autowired
	private SystemContext ctx;
	
	@Autowired
	private PlatformService<?> platform;
	
	@Autowired
	private NetworkInterfaceService networkInterfaceService; 
	
	@Autowired
	private WebIp webIp;
	
	public Set<String> calculateDns(NetworkDevice device) {
		// A LinkedHashSet keeps insertion order, so the network's servers stay ahead of the system
		// ones, and it collapses duplicates.
		LinkedHashSet<String> l = new LinkedHashSet<>();
		l.addAll(device.getClient().getNetwork().getDnsAddresses());
		var bestLocalNic = networkInterfaceService.getBestLocalNic();
		/* 
		 * Add the system DNS servers, taken from the best NIC, not the
		 * one we are about to put up
		 */
		platform.dns().ifPresent(dns ->  { 
			try {
				dns.entry(bestLocalNic.getName()).ifPresent(entry -> {
					l.addAll(Arrays.asList(entry.ipv4Servers()));
					l.addAll(Arrays.asList(entry.ipv6Servers()));
				});
					
			} catch (IOException e) {
				LOG.warn("Could not obtain system DNS.", e);
			}
		});
		// Search domains are added only when at least one server was found. They go into the same
		// set as the servers, so callers receive names and addresses mixed together.
		if(!l.isEmpty()) {
			l.addAll(device.getClient().getNetwork().getDomainSearch());
			platform.dns().ifPresent(dns ->  { 
				try {
					dns.entry(bestLocalNic.getName()).ifPresent(entry -> {
						l.addAll(Arrays.asList(entry.domains()));
					});
				} catch (IOException e) { 
					LOG.warn("Could not obtain system DNS.", e);
				}
			});
		}
		return l;
	}
	
	public Collection<String> calculateRemoteAllowedIps(NetworkDevice device) {
		var allowedIps = new LinkedHashSet<String>();
		if(device.getClient().isRouteAll()) {
			// With route-all on, a single catch-all route is returned for the address family of
			// the device's address, and the set is never optimised.
			if(IpUtils.four(device.getIpAddress())) 
				return Arrays.asList("0.0.0.0/0");
			else
				return Arrays.asList("0:0:0:0:0:0:0:0/0");
		}
		else {
			// Keep only the DNS entries that are IP addresses
			var dns = calculateDns(device);
			// Search domains in this set fail both parses and are dropped, so only server
			// addresses become routes.
			for(var addr : dns) {
				try {
					// IPv4 valid?
					Ipv4.of(addr);
					allowedIps.add(addr);
				} catch(Exception e) {
					try {
						// IPv6 valid?
						Ipv6.of(addr);
						allowedIps.add(addr);
					}
					catch(Exception e2) {
						
					}
				}
			}
			
			if(device.getClient().isVpnSubnet()) 
				allowedIps.addAll(device.getClient().getNetwork().calculateAllowedIps());
			
			if(device.getClient().isServerSubnet()) {
				var iface = device.getClient().getNetwork().getIface();
				// Falls back to the stored interface name when the platform has no native mapping
				// for it.
				var nativeName = platform.interfaceNameToNativeName(iface).orElse(iface);
				allowedIps.addAll(networkInterfaceService.getBestLocalAddresses(true, nativeName));
			}
			
			allowedIps.addAll(device.getClient().getAdditionalRoutes());
			
			return IpUtils.optimizeIps(allowedIps);
		}
	}
	
	public VpnPeer deviceToLocalPeer(NetworkDevice dev) {
		return deviceToPeerBuilder(dev).
				/* Public properties */
				withPublicKey(dev.getPublicKey()).
				withAllowedIps(calculateLocalAllowedIps(dev)).
				build();
	}
	
	/**
	 * Returns a builder rather than a peer, so callers can set more fields before calling build().
	 */
	public VpnPeer.Builder deviceToRemotePeerBuilder(NetworkDevice dev, IpLease<?> lease) {
		return deviceToPeerBuilder(dev).
				/* Public properties */
				withPublicKey(dev.getClient().getNetwork().getPublicKey()).
				withAllowedIps(calculateRemoteAllowedIps(dev)).
				withEndpoint(endpoint(dev));
	}
	
	/**
	 * The adapter's settings seed a new configuration builder, while the interface name comes from
	 * the network, not from the adapter.
	 */
	public Vpn networkToVpn(Network network, VpnAdapterConfiguration adapter) {
		return new Vpn.Builder().
				withSystemContext(ctx).
				withInterfaceName(network.getIface()).
				withVpnConfiguration(new VpnConfiguration.Builder().fromConfiguration(adapter).build()).
				build();
	}
	 
	public VpnConfiguration.Builder networkToVpnAdapterBuilder(Network network) {
		return new VpnConfiguration.Builder().
				withListenPort(network.getBindPort()).
				withPrivateKey(network.getPrivateKey()).
				withFwMark(network.getFwMark()).
				withPublicKey(network.getPublicKey());
	}
	
	public static void main(String[] args) {
		System.out.println(networkNameToIface("My Office VPN"));
	}

	public static String networkNameToIface(String networkName) {
		// Runs of whitespace become one hyphen and slashes become hyphens, so "Head  Office/London
		// VPN" becomes "Head-Office-London-VPN" (22 characters) and is then cut to
		// "Head-Office-Lon".
		var proposed = String.join(" ", networkName.split("\\s+")).replace(' ', '-').replace('/', '-');
		/*
		 * Limit the interface name to 15 characters
		 */
		if (proposed.length() > 15)
			proposed = proposed.substring(0, 15);
		return proposed;
	}
	
	private Collection<String> calculateLocalAllowedIps(NetworkDevice device) {
		LinkedHashSet<String> allowedIps = new LinkedHashSet<>();
		// A local peer is allowed only the device's own address.
		allowedIps.add(device.getIpAddress());
		return IpUtils.optimizeIps(allowedIps);
	}
 
	private VpnPeer.Builder deviceToPeerBuilder(NetworkDevice dev) {
		return new VpnPeer.Builder().
				withPresharedKey(dev.getClient().getNetwork().getPresharedKey()).
				withPersistentKeepalive(dev.getClient().getKeepAlive());
	}

	private String endpoint(NetworkDevice dev) {
		var ip = dev.getClient().getNetwork().getExternalAddress();
		// A null or blank external address falls back to the address that WebIp reports.
		if(StringUtils.isBlank(ip)) {
			ip = webIp.getWebIp();
		}
		// The external port wins only when it is positive, so with external port 0 and bind port
		// 51820 the result is "ip:51820".
		if(dev.getClient().getNetwork().getExternalPort() > 0)
			return ip + ":" + dev.getClient().getNetwork().getExternalPort();
		else
			return ip + ":" + dev.getClient().getNetwork().getBindPort();
	}
}
