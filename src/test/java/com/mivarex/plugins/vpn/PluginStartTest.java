/*
 * Runs on its own host and checks a plugin restart. An enabled network's interface must exist
 * again after the plugin stops and starts, and exactly one policy, named "VPN Client Policy", must
 * be stored.
 */
package com.mivarex.plugins.vpn;

import static com.mivarex.plugins.vpn.TestHost.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivarex.vpn.drivers.lib.Vpn;
import com.mivarex.vpn.drivers.lib.VpnAdapter;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class PluginStartTest {

	/**
	 * Job 1: the plugin starts its enabled networks and creates the VPN client policy once.
	 */
	@Test
	void startsEnabledNetworksAndCreatesThePolicyOnce() throws Exception {
		try (var host = new TestHost()) {
			var admin = host.login("admin");
			host.network("Start", "10.41.0.0/24");
			assertTrue(VpnAdapter.of("Start").isPresent());
			host.host.stopPlugin();
			// While the plugin is stopped, a handle for the "Start" interface is built and closed
			// at once. The interface then has to be present again once the plugin has started.
			new Vpn.Builder().withInterfaceName("Start").build().close();
			host.host.startPlugin();
			// Start-up work may finish after startPlugin returns, so presence is polled for up to
			// five seconds.
			eventually(Duration.ofSeconds(5), () -> assertTrue(VpnAdapter.of("Start").isPresent()));
			var policies = admin.objects("vPNAuthenticationPolicy");
			assertEquals(1, policies.size());
			assertEquals("VPN Client Policy", policies.get(0).get("name").asText());
		}
	}
}
