/*
 * Unit tests of Driver.networkNameToIface and of what Driver.main and IpAddressPool.main print,
 * captured by swapping System.out.
 */
package com.mivarex.plugins.vpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivarex.plugins.vpn.ip.IpAddressPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DriverTest {

	@Test
	void interfaceNamesComeFromNetworkNames() {
		assertEquals("My-Office-VPN", Driver.networkNameToIface("My Office VPN"));
		// Each run of whitespace becomes one dash, '/' becomes a dash, and the result is cut to 15
		// characters: "A-very-long-network-name" becomes "A-very-long-net".
		assertEquals("a-b-c", Driver.networkNameToIface("a  b\tc"));
		assertEquals("LAN-WAN", Driver.networkNameToIface("LAN/WAN"));
		assertEquals("A-very-long-net", Driver.networkNameToIface("A very long network name"));
	}

	/**
	 * Job 20: the demonstrations print what their code computes.
	 */
	@Test
	void demonstrationsPrintWhatTheyCompute() {
		assertEquals("My-Office-VPN", run(() -> Driver.main(new String[0])).trim());
		var lines = run(() -> IpAddressPool.main(new String[0])).lines().toList();
		assertEquals("Network Address: 203.0.113.128", lines.get(0));
		assertEquals("Broadcast Address: 203.0.113.135", lines.get(1));
		assertEquals("Total Addresses: 8", lines.get(2));
		assertTrue(lines.subList(3, 9).stream().allMatch(l -> l.matches("203\\.0\\.113\\.1(29|3[0-4])")));
		assertEquals("Network Address: 2001:db8::", lines.get(9));
		assertEquals("Broadcast Address: 2001:db8::f", lines.get(10));
		assertEquals("Total Addresses: 16", lines.get(11));
		// Ten lines follow the IPv6 summary.
		assertEquals(10, lines.size() - 12);
	}

	private static String run(Runnable main) {
		var out = System.out;
		var bytes = new ByteArrayOutputStream();
		// Autoflush is on, and the finally block restores the real stream even if main throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}
}
