package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.achartengine.model.TimeSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTrafficStats;

public class TrafficChartActivityTest extends AppFixture {

	@Test
	public void showsTheThroughputKeepsTheWindowChoiceAndRestarts() throws Exception {
		MainTabActivity main = launch();
		ShadowTrafficStats.setTotalRxBytes(0);
		ShadowTrafficStats.setTotalTxBytes(0);
		ShadowTrafficStats.setMobileRxBytes(0);
		ShadowTrafficStats.setMobileTxBytes(0);
		TrafficChartActivity traffic = Robolectric.buildActivity(TrafficChartActivity.class, tabIntent(main, "TRAFFIC")).setup().get();
		TimeSeries rx = traffic.mRxRateSeries;
		waitFor(() -> rx.getItemCount() > 0);
		ShadowTrafficStats.setTotalRxBytes(500000);
		TextView line = (TextView) traffic.findViewById(R.id.CurrentTraffic);
		waitFor(() -> rx.getItemCount() > 1 && line.getText().toString().contains("Max Rates, Rx:" + traffic.getBpsString(rx.getY(1))));
		// 500000 bytes received between the two samples: 4 Mbit over their distance in seconds
		assertEquals(4.0 / (rx.getX(1) - rx.getX(0)), rx.getY(1), 1e-9);
		assertTrue(line.getText().toString(), line.getText().toString().endsWith("Max Rates, Rx:" + traffic.getBpsString(rx.getY(1)) + ", Tx:0 Bps"));

		traffic.findViewById(R.id.long_term).performClick();
		assertFalse(PrefsActivity.getPrefShortTermFlag());
		traffic.findViewById(R.id.restart).performClick();
		waitFor(() -> !traffic.mResetChartFlag);
		assertTrue(rx.getItemCount() <= 1);
	}

	@Test
	public void bpsStringsAreTruncatedToMbpsKbpsOrBps() {
		TrafficChartActivity traffic = new TrafficChartActivity();
		assertEquals("12 Mbps", traffic.getBpsString(12.9));
		assertEquals("10000 Kbps", traffic.getBpsString(10));
		assertEquals("57 Kbps", traffic.getBpsString(0.057));
		assertEquals("5700 Bps", traffic.getBpsString(0.0057));
	}
}
