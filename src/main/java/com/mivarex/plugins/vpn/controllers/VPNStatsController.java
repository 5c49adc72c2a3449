/*
 * Exposes network throughput figures from NetworkStatsService as JSON over two GET endpoints. Both
 * handlers require a system authenticated context. One returns every summary the service holds;
 * the other returns the figures for a single peer.
 */
package com.mivarex.plugins.vpn.controllers;

import com.jadaptive.api.permissions.AuthenticatedContext;
import com.jadaptive.api.permissions.AuthenticatedController;
import com.mivarex.plugins.vpn.NetworkStatsService;
import com.mivarex.plugins.vpn.NetworkStatsServiceImpl.NetworkSummary;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class VPNStatsController extends AuthenticatedController {
	
	static Logger LOG = LoggerFactory.getLogger(VPNStatsController.class);

	@Autowired
	private NetworkStatsService networkStatsService; 
	
	/**
	 * Restricted to a system context by AuthenticatedContext.
	 */
	@RequestMapping(value = "/vpn-graph/throughput-summary", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@AuthenticatedContext(system = true)
	public Map<String, NetworkSummary> throughputSummary(HttpServletRequest request, HttpServletResponse response) {
		// Returns the service's map as is, keyed however the service keys its summaries.
		return networkStatsService.summaries();
	}
	
	@RequestMapping(value = "/vpn-graph/peer-throughput", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@AuthenticatedContext(system = true)
	public NetworkSummary peerThroughput(HttpServletRequest request, HttpServletResponse response, @RequestParam String pubkey) {
		// A peer the service does not know yields null here.
		NetworkSummary peer = networkStatsService.peer(pubkey);
		if(peer == null) {
			// An unknown peer gets a summary with all six counters at zero instead of an empty
			// body, so callers always receive an object.
			return new NetworkSummary(0L, 0L, 0L, 0L, 0L, 0L);
		}
		else
			return peer;
	}
}
