/*
 * Summary chart keyed throughputOutSummary, whose maximum is the configured upload limit in
 * megabytes per second.
 */
package com.mivarex.plugins.vpn.ui;

import com.mivarex.plugins.vpn.VPNConfiguration;

import org.pf4j.Extension;

@Extension
public class ThroughputOutSummaryChart extends ThroughputSummaryChart {

	public ThroughputOutSummaryChart() {
		super("throughputOutSummary");
	}

	@Override
	protected long getMax(VPNConfiguration vpnOptions) {
		return vpnOptions.getUploadMbytesPerSec();
	}

}
