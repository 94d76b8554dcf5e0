/*
 * Builds the RSSI tab's activity and checks its bar series: one bar for each access point stored
 * at the current location in the chosen band, labelled with its SSID. The bars fill
 * asynchronously, so waitFor polls the series object before any assertion. The location and band
 * choices are expected to be saved as preferences and in
 * MainTabActivity.mCurrentLocationDescription.
 */
package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Spinner;

import java.util.Arrays;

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
		// Office on channel 36 lies outside the default 2.4 GHz band, which leaves HomeNet and
		// Guest.
		assertEquals(2, bars.getItemCount());
		assertEquals("\"HomeNet\"", rssi.mRenderer.getXTextLabel(bars.getX(0)));
		assertEquals(-48, bars.getY(0), 0);
		assertEquals("\"Guest\"", rssi.mRenderer.getXTextLabel(bars.getX(1)));
		assertEquals(-62, bars.getY(1), 0);
	}

	@Test
	public void theLocationAndBandChoicesAreKeptAndChangeTheBars() throws Exception {
		MainTabActivity main = launch();
		storeScan("Home", "\"HomeNet\"", "00:00:00:00:00:01", -48, 6);
		storeScan("Cafe", "\"CafeNet\"", "00:00:00:00:00:02", -55, 1);
		storeScan("Cafe", "\"Cafe5G\"", "00:00:00:00:00:03", -65, 36);
		RssiChartActivity rssi = Robolectric.buildActivity(RssiChartActivity.class, tabIntent(main, "RSSI")).setup().get();
		XYSeries bars = rssi.mDataset.getSeriesAt(0);
		waitFor(() -> bars.getItemCount() > 0);
		int cafe = Arrays.asList(rssi.mLocationList).indexOf("Cafe");
		((Spinner) rssi.findViewById(R.id.locationSpinner)).setSelection(cafe);
		// With Cafe chosen, switching to 5 GHz leaves only Cafe5G, whose bar sits at x = 1, where
		// the label check waits.
		rssi.findViewById(R.id.band_5_0ghz).performClick();
		waitFor(() -> "\"Cafe5G\"".equals(rssi.mRenderer.getXTextLabel(1)));
		assertEquals("Cafe", MainTabActivity.mCurrentLocationDescription);
		assertEquals(cafe, PrefsActivity.getPrefLocationSpinnerPosition());
		assertFalse(PrefsActivity.getPref2_4GhzFlag());
		assertEquals(1, bars.getItemCount());
		assertEquals(-65, bars.getY(0), 0);

		// a scan at a new place comes first in the list; the chosen place stays shown
		Thread.sleep(1100);
		// The pause above makes this scan later than the three before it, and it is expected at
		// the head of the location list, which pushes Cafe down one place.
		storeScan("Street", "\"StreetNet\"", "00:00:00:00:00:04", -80, 40);
		waitFor(() -> rssi.mLocationList.length == 3);
		assertEquals(cafe + 1, Arrays.asList(rssi.mLocationList).indexOf("Cafe"));
		// The spinner keeps Cafe as the shown location even though its index moved.
		assertEquals("Cafe", MainTabActivity.mCurrentLocationDescription);
		assertEquals("\"Cafe5G\"", rssi.mRenderer.getXTextLabel(1));
	}
}
