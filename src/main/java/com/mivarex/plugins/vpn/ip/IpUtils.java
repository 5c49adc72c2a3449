package com.mivarex.plugins.vpn.ip;

import com.github.jgonian.ipmath.AbstractIp;
import com.github.jgonian.ipmath.AbstractIpRange;
import com.github.jgonian.ipmath.Ipv4;
import com.github.jgonian.ipmath.Ipv4Range;
import com.github.jgonian.ipmath.Ipv6;
import com.github.jgonian.ipmath.Ipv6Range;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class IpUtils {
	
	public static AbstractIp<?, ?> of(String ip) {
		try {
			// Any failure from both parsers becomes an IllegalArgumentException carrying the input
			// text.
			return Ipv4.of(ip);
		} catch (Exception e) {
			try {
				return Ipv6.of(ip);
			} catch (Exception ex) {
				throw new IllegalArgumentException(ip);
			}
		}
	}
	
	/**
	 * Append the single host prefix (32 for IPv4, 128 for IPv6) if it is missing.
	 * If not an IP address, this method does not do anything;
	 * 
	 * @param ip The IP address
	 * @return The IP address with prefix
	 */
	public static String addPrefixIfMissing(String ip) {
		// Input already holding a prefix is returned unchanged, even if the prefix is not valid.
		if(ip.contains("/"))
			return ip;
		else {
			try {
				Ipv4.of(ip);
				return ip + "/32";
			}
			catch(Exception e) {
				try {
					Ipv6.of(ip);
					return ip + "/128";
				}
				catch(Exception ex) {
					return ip;
				}
			}
		}
	}
	
	/**
	 * Get only IPv4 addresses (allows CIDR notation and %zoneid)
	 * 
	 * @param ips All addresses
	 * @return IPv4 only (subnet)
	 */
	public static Set<String> extractIpv4(Set<String> ips) {
		var ipv4 = new LinkedHashSet<String>();
		for(String ip : ips) {
			try {
				// The zone suffix is removed before the prefix, e.g. "fe80::1%eth0/64" is checked
				// as "fe80::1"; the original string is kept.
				Ipv4.of(removePrefixIfPresent(removeInterfaceIfPresent(ip)));
				ipv4.add(ip);
			}
			catch(IllegalArgumentException iae) {
			}
		}
		return ipv4;
	}

	/**
	 * Get only IPv6 addresses (allows CIDR notation and %zoneid)
	 * 
	 * @param ips All addresses
	 * @return IPv6 only (subnet)
	 */
	public static Set<String> extractIpv6(Set<String> ips) {
		var ipv6 = new LinkedHashSet<String>();
		for(String ip : ips) {
			try {
				Ipv6.of(removePrefixIfPresent(removeInterfaceIfPresent(ip)));
				ipv6.add(ip);
			}
			catch(IllegalArgumentException iae) {
			}
		}
		return ipv6;
	}
	
	/**
	 * Provide a reasonable 'optimized' set of IPv4 and IPv6 IP addresses.
	 * 
	 * @param allowedIps All addresses
	 * @return Optimised set
	 */
	public static Set<String> optimizeIps(Set<String> allowedIps) {
		var all = new LinkedHashSet<String>();
		all.addAll(optimizeIpv4Ips(extractIpv4(allowedIps)));
		all.addAll(optimizeIpv6Ips(extractIpv6(allowedIps)));
		return all;
	}
	
	/**
	 * Provide a reasonable 'optimized' set of IPv4 and IPv6 IP addresses.
	 * 
	 * @param allowedIps All addresses
	 * @return Optimised set
	 */
	public static Set<String> optimizeIps(String...  allowedIps) {
		return optimizeIps(new LinkedHashSet<String>(Arrays.asList(allowedIps)));
	}

	/**
	 * Provide a simplified summary (with possible superfluous addresses) of a list of IPv4 addresses.
	 * 
	 * @param allowedIps IP addresses
	 * @return simplified set of IP addresses
	 */
	public static Set<String> optimizeIpv4Ips(Set<String> allowedIps) {
		// Each address is compared with every other one.
		var done = new LinkedHashSet<String>();
		for (String ip : allowedIps) {
			var pIp = removeInterfaceIfPresent(ip);
			pIp = IpUtils.addPrefixIfMissing(pIp);
			var covered = false;
			for (String other : allowedIps) {
				var pOther = removeInterfaceIfPresent(other);
				pOther = IpUtils.addPrefixIfMissing(pOther);
				if (!pOther.equals(pIp)) {
					var ipRange = Ipv4Range.parse(pIp);
					var otherRange = Ipv4Range.parse(pOther);
					if (otherRange.overlaps(ipRange) && otherRange.size() > ipRange.size()) {
						covered = true;
					}
				}
			}
			if (!covered)
				done.add(ip);
		}
		return done;
	}

	/**
	 * Provide a simplified summary (with possible superfluous addresses) of a list of IPv6 addresses.
	 * 
	 * @param allowedIps IP addresses
	 * @return simplified set of IP addresses
	 */
	public static Set<String> optimizeIpv6Ips(Set<String> allowedIps) {
		var done = new LinkedHashSet<String>();
		for (String ip : allowedIps) {
			var pIp = removeInterfaceIfPresent(ip);
			pIp = IpUtils.addPrefixIfMissing(pIp);
			var covered = false;
			for (String other : allowedIps) {
				var pOther = removeInterfaceIfPresent(other);
				pOther = IpUtils.addPrefixIfMissing(pOther);
				if (!pOther.equals(pIp)) {
					var ipRange = Ipv6Range.parse(pIp);
					var otherRange = Ipv6Range.parse(pOther);
					// IPv6 sizes are compared with compareTo because they are too large for a
					// primitive.
					if (otherRange.overlaps(ipRange) && otherRange.size().compareTo(ipRange.size()) > 0) {
						covered = true;
					}
				}
			}
			if (!covered)
				done.add(ip);
		}
		return done;
	}
	
	public static boolean four(String addr) {
		try {
			Ipv4.of(addr);
			return true;
		} catch (IllegalArgumentException iae) {
		}
		return false;
	}

	public static boolean six(String addr) {
		try {
			Ipv6.of(addr);
			return true;
		} catch (IllegalArgumentException iae) {
		}
		return false;
	}
	
	/**
	 * Remove %interface suffix
	 * 
	 * @param ip address
	 * @return ip address without interface suffix
	 */
	public static String removeInterfaceIfPresent(String ip) {
		if(ip.contains("%"))
			return ip.substring(0, ip.indexOf('%'));
		else
			return ip;
	}

	/**
	 * Remove /prefix
	 * 
	 * @param ip address
	 * @return ip address without subnet
	 */
	public static String removePrefixIfPresent(String ip) {
		if(ip.contains("/"))
			return ip.substring(0, ip.indexOf('/'));
		else
			return ip;
	}

	private IpUtils() {
		
	}

	public static int getPrefix(String ip) {
		var idx = ip.indexOf('/');
		// An address without a slash reports prefix 0, not the single-host prefix; a non-numeric
		// prefix throws.
		return idx == -1 ? 0 : Integer.parseInt(ip.substring(idx + 1));
	}
	
	public static IpAddressPool<?,?> from(String range) {
		try {
			// IPv4 is tried first; input that is neither form fails with the IPv6 parser's
			// exception.
			return new IpAddressPool<Ipv4,Ipv4Range>(Ipv4Range.parse(range));
		}
		catch(IllegalArgumentException iae) {
			return new IpAddressPool<Ipv6,Ipv6Range>(Ipv6Range.parse(range));
		}
	}

	public static AbstractIpRange<?,?> rangeFrom(String range) {
		try {
			return Ipv4Range.parse(range);
		}
		catch(IllegalArgumentException iae) {
			return Ipv6Range.parse(range);
		}
	}

}
