/*
 * Summary chart keyed throughputInSummary, whose maximum is the configured download limit in
 * megabytes per second.
 */
package com.mivarex.plugins.vpn.ui;

import com.mivarex.plugins.vpn.VPNConfiguration;

import org.pf4j.Extension;

@Extension
public class ThroughputInSummaryChart extends ThroughputSummaryChart {

	public ThroughputInSummaryChart() {
		super("throughputInSummary");
	}

	@Override
	protected long getMax(VPNConfiguration vpnOptions) {
		return vpnOptions.getDownloadMbytesPerSec();
	}
}
