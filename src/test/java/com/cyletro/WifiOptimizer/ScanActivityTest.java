package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScanActivityTest extends AppFixture {

	@Test
	public void showsStoredScansGroupedByLocation() throws Exception {
		MainTabActivity main = launch();
		storeScan("Home", "\"HomeNet\"", "00:00:00:00:00:01", -48, 6);
		storeScan("Home", "\"Office\"", "00:00:00:00:00:02", -70, 36);
		Robolectric.buildActivity(ScanActivity.class, tabIntent(main, "SCAN")).setup();
		waitFor(() -> ScanActivity.mWifiStatusTV.getText().length() > 0);
		assertEquals("\nLocation: Home\nSSID: \"HomeNet\", Channel: 6, RSSI: -48\nSSID: \"Office\", Channel: 36, RSSI: -70\n",
				ScanActivity.mWifiStatusTV.getText().toString());
	}
}
