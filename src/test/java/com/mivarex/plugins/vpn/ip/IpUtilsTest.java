/*
 * Checks the static IpUtils helpers. They parse addresses and ranges of either family, add, read
 * or strip prefixes and zones, split a mixed set by family, and optimise a list by dropping
 * entries that a larger range already covers.
 */
package com.mivarex.plugins.vpn.ip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.jgonian.ipmath.Ipv4;
import com.github.jgonian.ipmath.Ipv4Range;
import com.github.jgonian.ipmath.Ipv6;
import com.github.jgonian.ipmath.Ipv6Range;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IpUtilsTest {

	@Test
	void parsesAddressesAndRangesOfEitherFamily() {
		assertTrue(IpUtils.of("10.1.2.3") instanceof Ipv4);
		assertTrue(IpUtils.of("fd00::1") instanceof Ipv6);
		// The exception message is the rejected input itself.
		assertEquals("nonsense", assertThrows(IllegalArgumentException.class, () -> IpUtils.of("nonsense")).getMessage());
		assertTrue(IpUtils.rangeFrom("10.0.0.0/8") instanceof Ipv4Range);
		assertTrue(IpUtils.rangeFrom("fd00::/64") instanceof Ipv6Range);
		assertEquals("172.16.0.0", IpUtils.from("172.16.0.0/16").getNetworkAddress().toString());
		assertEquals("172.16.255.255", IpUtils.from("172.16.0.0/16").getBroadcastAddress().toString());
		assertThrows(IllegalArgumentException.class, () -> IpUtils.from("not a range"));
		assertTrue(IpUtils.four("192.0.2.1") && !IpUtils.four("fd00::1"));
		assertTrue(IpUtils.six("fd00::1") && !IpUtils.six("192.0.2.1"));
	}

	@Test
	void prefixesAndZones() {
		assertEquals("10.0.0.1/32", IpUtils.addPrefixIfMissing("10.0.0.1"));
		assertEquals("fd00::1/128", IpUtils.addPrefixIfMissing("fd00::1"));
		assertEquals("10.0.0.0/8", IpUtils.addPrefixIfMissing("10.0.0.0/8"));
		// Non-address text such as a host name is returned unchanged.
		assertEquals("example.com", IpUtils.addPrefixIfMissing("example.com"));
		assertEquals(24, IpUtils.getPrefix("10.0.0.0/24"));
		// An address without a prefix gives 0.
		assertEquals(0, IpUtils.getPrefix("10.0.0.1"));
		assertEquals("fe80::1", IpUtils.removeInterfaceIfPresent("fe80::1%eth0"));
		assertEquals("10.0.0.0", IpUtils.removePrefixIfPresent("10.0.0.0/8"));
		var mixed = new LinkedHashSet<>(List.of("10.0.0.0/8", "fe80::1%eth0", "fd00::/64", "example.com"));
		assertEquals(Set.of("10.0.0.0/8"), IpUtils.extractIpv4(mixed));
		// The zone suffix is kept as given in the extracted IPv6 entries.
		assertEquals(Set.of("fe80::1%eth0", "fd00::/64"), IpUtils.extractIpv6(mixed));
	}

	@Test
	void optimisationDropsWhatALargerRangeCovers() {
		assertEquals(List.of("10.0.0.0/8", "192.168.1.0/24", "fd00::/64", "2001:db8::1"), List.copyOf(IpUtils.optimizeIps("10.1.2.3",
				"10.0.0.0/8", "10.20.0.0/16", "192.168.1.0/24", "fd00::/64", "fd00::5", "2001:db8::1", "example.com")));
	}
}
