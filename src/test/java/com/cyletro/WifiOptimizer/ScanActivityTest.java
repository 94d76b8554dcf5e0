/*
 * Builds the SCAN tab's activity over stored scans and checks the text in the static
 * ScanActivity.mWifiStatusTV, in brief and verbose form, then the email, back-key and button
 * actions. The text is filled asynchronously, so each check waits for it first.
 */
package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScanActivityTest extends AppFixture {

	@Test
	public void showsStoredScansGroupedByLocation() throws Exception {
		MainTabActivity main = launch();
		storeScan("Home", "\"HomeNet\"", "00:00:00:00:00:01", -48, 6);
		storeScan("Home", "\"Office\"", "00:00:00:00:00:02", -70, 36);
		Robolectric.buildActivity(ScanActivity.class, tabIntent(main, "SCAN")).setup();
		waitFor(() -> ScanActivity.mWifiStatusTV.getText().length() > 0);
		// Brief form: a leading newline, one Location header for each place, then one line per
		// access point with SSID, channel and RSSI.
		assertEquals("\nLocation: Home\nSSID: \"HomeNet\", Channel: 6, RSSI: -48\nSSID: \"Office\", Channel: 36, RSSI: -70\n",
				ScanActivity.mWifiStatusTV.getText().toString());
	}

	@Test
	public void verboseIsKeptEmailCarriesTheShownTextAndBackMovesTheTaskBack() throws Exception {
		MainTabActivity main = launch();
		storeScan("Home", "\"HomeNet\"", "00:00:00:00:00:01", -48, 6);
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, tabIntent(main, "SCAN")).setup().get();
		waitFor(() -> ScanActivity.mWifiStatusTV.getText().length() > 0);
		// Choosing verbose clears the brief-result preference, and the rewritten text puts BSSID,
		// channel and RSSI in dBm on indented lines.
		scan.findViewById(R.id.radioResultVerbo).performClick();
		assertFalse(PrefsActivity.getPrefBriefScanResultFlag());
		waitFor(() -> ScanActivity.mWifiStatusTV.getText().toString().contains("BSSID"));
		String shown = ScanActivity.mWifiStatusTV.getText().toString();
		assertTrue(shown, shown.contains(" SSID: \"HomeNet\"\n   BSSID: 00:00:00:00:00:01\n   Channel: 6\n   RSSI: -48 dBm\n"));

		scan.findViewById(R.id.email).performClick();
		Intent chooser = shadowOf(scan).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, whose EXTRA_TEXT must be exactly the text on screen.
		assertEquals(shown, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// Back is consumed, returning true, and moves the task to the back.
		assertTrue(scan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(scan).isTaskMovedToBack());

		button(scan, "Scan").performClick();
		assertTrue(ShadowToast.showedToast("On Click Clicked. Toast to scan!!!"));
		button(scan, "Configs").performClick();
		assertTrue(logged("Display of all WIFI Configurations"));
		// The start snapshot is taken from the current counters, so the WL16 report shows 0
		// received bytes.
		MyBroadcastReceiver.mWifiAssocStartTco = MyBroadcastReceiver.GetTrafficStats();
		button(scan, "WL16").performClick();
		assertTrue(logged("Wifi TotalRxBytes: 0"));
	}
}
