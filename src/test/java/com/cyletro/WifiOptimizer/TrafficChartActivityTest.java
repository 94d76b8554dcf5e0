package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTrafficStats;

public class TrafficChartActivityTest extends AppFixture {

	@Test
	public void showsTheWifiThroughputFromTheTrafficCounters() throws Exception {
		MainTabActivity main = launch();
		ShadowTrafficStats.setTotalRxBytes(1000000);
		ShadowTrafficStats.setTotalTxBytes(100000);
		ShadowTrafficStats.setMobileRxBytes(0);
		ShadowTrafficStats.setMobileTxBytes(0);
		TrafficChartActivity traffic = Robolectric.buildActivity(TrafficChartActivity.class, tabIntent(main, "TRAFFIC")).setup().get();
		waitFor(() -> traffic.mRxRateSeries.getItemCount() > 0);
		// 500000 more bytes received over the 2 s sampling period: 2 Mbps
		ShadowTrafficStats.setTotalRxBytes(1500000);
		TextView line = (TextView) traffic.findViewById(R.id.CurrentTraffic);
		waitFor(() -> line.getText().toString().contains("Max Rates, Rx:2000 Kbps"));
		assertTrue(line.getText().toString(), line.getText().toString().contains("Max Rates, Rx:2000 Kbps, Tx:0 Bps"));
	}
}
