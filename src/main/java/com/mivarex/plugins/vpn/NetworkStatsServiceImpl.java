/*
 * Samples traffic counters from each network's VPN interface about once a second. It keeps the
 * latest sample per interface name, per peer public key, and as a combined total under the key
 * "*". The list of interfaces to poll comes from NetworkService.states() and is rebuilt whenever a
 * Network is created, started or deleted. Deleting a NetworkDevice drops its peer entry. One
 * scheduler thread writes the maps while callers read them through summaries() and peer().
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.events.EventService;
import com.mivarex.plugins.vpn.events.NetworkStartedEvent;
import com.mivarex.vpn.drivers.lib.VpnInterfaceInformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkStatsServiceImpl implements NetworkStatsService {
	static Logger LOG = LoggerFactory.getLogger(NetworkStatsServiceImpl.class);

	/**
	 * tx and rx are the counters just read, and lastTx and lastRx are those of the previous
	 * sample, zero the first time. txBps and rxBps are the differences, e.g. tx 7000 after 5000
	 * gives txBps 2000. Runs are separated by a fixed delay of one second, so each difference
	 * covers slightly more than a second.
	 */
	public record NetworkSummary(long tx, long rx, long lastTx, long lastRx, long txBps, long rxBps) {
	}

	private Map<String, NetworkSummary> summaries = Collections.synchronizedMap(new HashMap<>());
	private Map<String, NetworkSummary> peerSummaries = Collections.synchronizedMap(new HashMap<>());
	
	@Autowired
	private NetworkService networkService;

	@Autowired
	private EventService eventService;

	/**
	 * Replaced as a whole by getNetworks on event threads and read by the scheduler thread.
	 * volatile makes each new list visible to collect.
	 */
	private volatile List<NetworkService.InterfaceState> networkIfs;

	private ScheduledExecutorService scheduler;

	@PostConstruct
	private void setup() {
		// Filled before scheduling, and the first collect runs after one second, so collect finds
		// a list on its first pass.
		getNetworks();
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleWithFixedDelay(this::collect, 1, 1, TimeUnit.SECONDS);
		eventService.eventRegistrations(() -> {
			eventService.created(Network.class, (evt) -> {
				getNetworks();
			});
			eventService.on("networkStarted", NetworkStartedEvent.class, Network.class, evt -> {
				getNetworks();
			});
			eventService.deleted(Network.class, (evt) -> {
				getNetworks();
			});
			eventService.deleted(NetworkDevice.class, (evt) -> {
				peerSummaries.remove(evt.getObject().getPublicKey());
			});
		});
	}

	@PreDestroy
	private void shutdown() {
		scheduler.shutdown();
	}

	@Override
	public Map<String, NetworkSummary> summaries() {
		// A read-only view over the live map, so its contents change as collect runs.
		return Collections.unmodifiableMap(summaries);
	}

	@Override
	public NetworkSummary peer(String publicKey) {
		return peerSummaries.get(publicKey);
	}

	private void getNetworks() {
		networkIfs = new ArrayList<>(networkService.states());
	}

	private void collect() {
		// A synchronized map locks on itself, so holding this lock keeps other access through the
		// wrapper out for the whole pass. Readers then see the per-interface entries and the total
		// updated together.
		synchronized (summaries) {
			var total = summaries.get("*");
			var tx = 0l;
			var rx = 0l;
			for (var iface : networkIfs) {
				var vpn = iface.vpn();
				VpnInterfaceInformation info;
				try {
					info = vpn.information();
					var summary = summaries.get(info.interfaceName());
					var ltx = summary == null ? 0 : summary.tx();
					var lrx = summary == null ? 0 : summary.rx();
					summaries.put(info.interfaceName(),
							new NetworkSummary(info.tx(), info.rx(), ltx, lrx, info.tx() - ltx, info.rx() - lrx));
					tx += info.tx();
					rx += info.rx();
					for (var peer : info.peers()) {
						var peerSummary = peerSummaries.get(peer.publicKey());
						var ptx = peerSummary == null ? 0 : peerSummary.tx();
						var prx = peerSummary == null ? 0 : peerSummary.rx();
						var thisTx = peer.tx();
						var thisRx = peer.rx();
						peerSummaries.put(peer.publicKey(), new NetworkSummary(thisTx, thisRx, ptx, prx, thisTx - ptx, thisRx - prx));
					}
				} catch (IOException ioe) {
					LOG.warn("Failed to statistics.", ioe);
				}
			}
			var ltx = total == null ? 0 : total.tx();
			var lrx = total == null ? 0 : total.rx();
			// The total is the sum of the counters read in this pass, with its rate taken against
			// the previous total. If an interface fails or leaves the list, the total falls and
			// that rate can be negative.
			summaries.put("*", new NetworkSummary(tx, rx, ltx, lrx, tx - ltx, rx - lrx));
		}
	}

}
