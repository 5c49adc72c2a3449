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

	@AfterAll
	static void stopHost() throws Exception {
		host.close();
	}
}
