/*
 * Drives TrafficChartActivity under Robolectric, with ShadowTrafficStats supplying the byte
 * counters. The first test opens the traffic tab from the activity that AppFixture's launch gives,
 * waits for the sampling thread to add points to mRxRateSeries and to write the max-rate line,
 * then switches to the long-term window, restarts the chart and destroys the activity to check
 * that the thread ends. The second test checks getBpsString's unit choice and truncation on a bare
 * instance that is never set up.
 */
package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.achartengine.model.TimeSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTrafficStats;

public class TrafficChartActivityTest extends AppFixture {

	@Test
	public void showsTheThroughputKeepsTheWindowChoiceAndRestarts() throws Exception {
		MainTabActivity main = launch();
		// 8 MB received since boot, none since the tab opened
		ShadowTrafficStats.setTotalRxBytes(8000000);
		ShadowTrafficStats.setTotalTxBytes(0);
		ShadowTrafficStats.setMobileRxBytes(0);
		ShadowTrafficStats.setMobileTxBytes(0);
		// the first preference read in onCreate takes over a second, so the sampling thread's
		// first pass comes in a later second than the start time
		MainTabActivity.mContext = new ContextWrapper(main) {
			boolean slept;

			@Override
			public SharedPreferences getSharedPreferences(String name, int mode) {
				if (!slept) {
					// The flag is set before sleeping, so only the first preference read is
					// delayed.
					slept = true;
					try {
						Thread.sleep(1100);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
				return super.getSharedPreferences(name, mode);
			}
		};
		ActivityController<TrafficChartActivity> controller = Robolectric.buildActivity(TrafficChartActivity.class, tabIntent(main, "TRAFFIC")).setup();
		// Restored once setup returns, so later reads get the plain activity context.
		MainTabActivity.mContext = main;
		TrafficChartActivity traffic = controller.get();
		TimeSeries rx = traffic.mRxRateSeries;
		waitFor(() -> rx.getItemCount() > 0);
		// The received total has not moved since the tab opened, so the first rate is exactly 0.
		assertEquals(0, rx.getY(0), 0);
		ShadowTrafficStats.setTotalRxBytes(8500000);
		TextView line = (TextView) traffic.findViewById(R.id.CurrentTraffic);
		waitFor(() -> rx.getItemCount() > 1 && line.getText().toString().contains("Max Rates, Rx:" + traffic.getBpsString(rx.getY(1))));
		// 500000 bytes received between the two samples: 4 Mbit over their distance in seconds
		assertEquals(4.0 / (rx.getX(1) - rx.getX(0)), rx.getY(1), 1e-9);
		assertTrue(line.getText().toString(), line.getText().toString().endsWith("Max Rates, Rx:" + traffic.getBpsString(rx.getY(1)) + ", Tx:0 Bps"));

		traffic.findViewById(R.id.long_term).performClick();
		assertFalse(PrefsActivity.getPrefShortTermFlag());
		traffic.findViewById(R.id.restart).performClick();
		// Waits until mResetChartFlag is false again; sampling continues after the restart, so one
		// fresh point may already be present.
		waitFor(() -> !traffic.mResetChartFlag);
		assertTrue(rx.getItemCount() <= 1);

		// leaving the screen for good ends the sampling thread
		controller.pause().stop().destroy();
		// The bounded join makes a thread that never ends fail the next assertion instead of
		// hanging the run.
		traffic.mThread.join(5000);
		assertFalse(traffic.mThread.isAlive());
	}

	@Test
	public void bpsStringsAreTruncatedToMbpsKbpsOrBps() {
		TrafficChartActivity traffic = new TrafficChartActivity();
		// Rates are in Mbit per second (0.057 gives 57 Kbps) and fractions are cut off, not
		// rounded; 10 itself still prints in Kbps.
		assertEquals("12 Mbps", traffic.getBpsString(12.9));
		assertEquals("10000 Kbps", traffic.getBpsString(10));
		assertEquals("57 Kbps", traffic.getBpsString(0.057));
		assertEquals("5700 Bps", traffic.getBpsString(0.0057));
	}
}
