package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RssiChartActivityTest extends AppFixture {

	@Test
	public void showsTheRssiOfEachAccessPointAtTheLocationInTheBand() throws Exception {
		MainTabActivity main = launch();
		storeScan("Home", "\"HomeNet\"", "00:00:00:00:00:01", -48, 6);
		storeScan("Home", "\"Office\"", "00:00:00:00:00:02", -70, 36);
		storeScan("Home", "\"Guest\"", "00:00:00:00:00:03", -62, 11);
		RssiChartActivity rssi = Robolectric.buildActivity(RssiChartActivity.class, tabIntent(main, "RSSI")).setup().get();
		XYSeries bars = rssi.mDataset.getSeriesAt(0);
		waitFor(() -> bars.getItemCount() > 0);
		assertEquals("Home", MainTabActivity.mCurrentLocationDescription);
		assertEquals(2, bars.getItemCount());
		assertEquals("\"HomeNet\"", rssi.mRenderer.getXTextLabel(bars.getX(0)));
		assertEquals(-48, bars.getY(0), 0);
		assertEquals("\"Guest\"", rssi.mRenderer.getXTextLabel(bars.getX(1)));
		assertEquals(-62, bars.getY(1), 0);
	}
}
