/*
 * Single dashboard type for the VPN throughput widgets; the weight is the ordinal times ten, so
 * THROUGHPUT weighs 0.
 */
package com.mivarex.plugins.vpn.ui;

import com.jadaptive.api.ui.DashboardType;

public enum VPNDashboardTypes implements DashboardType {

	THROUGHPUT;

	@Override
	public int weight() {
		return ordinal() * 10;
	}

	@Override
	public String bundle() {
		return "networks";
	}

}
