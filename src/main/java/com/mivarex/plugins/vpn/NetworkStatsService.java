/*
 * Read access to traffic summaries per interface and per peer public key.
 */
package com.mivarex.plugins.vpn;

import java.util.Map;

public interface NetworkStatsService {

	public Map<String, NetworkStatsServiceImpl.NetworkSummary> summaries();

	public NetworkStatsServiceImpl.NetworkSummary peer(String publicKey);
}
