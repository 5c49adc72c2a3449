package com.mivarex.plugins.vpn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Tests of one class share a host, and an administrator signed in to it.
 */
abstract class HostTest {

	static TestHost host;
	static TestHost.Client admin;

	@BeforeAll
	static void startHost() throws Exception {
		host = new TestHost();
		admin = host.login("admin");
	}

	static boolean authorized(String device) {
		return TestHost.json(admin.get("/app/api/objects/networkDevices/" + device)).get("authorized").asBoolean();
	}

	@AfterAll
	static void stopHost() throws Exception {
		host.close();
	}
}
