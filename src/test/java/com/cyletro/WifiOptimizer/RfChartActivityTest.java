/*
 * Builds the RF tab's activity over two stored scans and checks the chart series, which is filled
 * asynchronously, so the test waits for it before asserting.
 */
package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RfChartActivityTest extends AppFixture {

	@Test
	public void showsEachAccessPointAsAPeakOverItsChannel() throws Exception {
		MainTabActivity main = launch();
		storeScan("Home", "\"HomeNet\"", "00:00:00:00:00:01", -48, 6);
		storeScan("Home", "\"Office\"", "00:00:00:00:00:02", -70, 36);
		RfChartActivity rf = Robolectric.buildActivity(RfChartActivity.class, tabIntent(main, "RF")).setup().get();
		waitFor(() -> rf.mDataset.getSeriesCount() > 0);
		// Only the channel 6 access point is charted: the 2.4 GHz preference defaults to true,
		// which leaves out the one on channel 36.
		assertEquals(1, rf.mDataset.getSeriesCount());
		XYSeries peak = rf.mDataset.getSeriesAt(0);
		assertEquals("\"HomeNet\"", peak.getTitle());
		// The peak runs from -100 dBm 10 MHz either side of channel 6's 2437 MHz up to the stored
		// -48 dBm at the centre.
		double[][] points = { { 2427, -100 }, { 2437, -48 }, { 2447, -100 } };
		for (int i = 0; i < points.length; i++) {
			assertEquals(points[i][0], peak.getX(i), 0);
			assertEquals(points[i][1], peak.getY(i), 0);
		}
	}
}
