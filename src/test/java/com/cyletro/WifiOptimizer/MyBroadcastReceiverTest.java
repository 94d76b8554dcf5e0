/*
 * Drives the app's broadcast receiver by delivering system intents through the fixture, then
 * checks what lands in the scan database, the log and the static state shared by MyService and
 * MyBroadcastReceiver. The scan helper sets the location statics in MainTabActivity and loads the
 * shadow WifiManager's scan list before it delivers the intent, so a scan's place must be in place
 * before its broadcast. row and places read results back through MainTabActivity.mDbHelper and
 * close their cursors. The traffic tests set the ShadowTrafficStats counters before each
 * supplicant or connectivity broadcast, because each event is expected to snapshot them.
 */
package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

public class MyBroadcastReceiverTest extends AppFixture {
	static final String A = "00:00:00:00:00:0a";

	WifiManager wifi() {
		return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	// a scan's results at the given place and location description
	void scan(String desc, double latitude, ScanResult... results) {
		MainTabActivity.mLocationDescription = desc;
		MainTabActivity.mGpsLatitude = latitude;
		// Longitude is -71.5 in every call, so distances between places come from latitude alone.
		MainTabActivity.mGpsLongitude = -71.5;
		// The new list replaces any earlier scan list, so each call stores only the entries passed
		// to it.
		shadowOf(wifi()).setScanResults(Arrays.asList(results));
		deliver(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	static Intent supplicant(SupplicantState state) {
		// The cast picks the Parcelable overload of putExtra; SupplicantState is an enum and so
		// also Serializable, which would make the call ambiguous.
		return new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state);
	}

	/**
	 * Walks every row and returns the last one whose Bssid matches, or null when none does;
	 * callers dereference the result, so a missing row fails the test with a NullPointerException.
	 */
	static ScanObject row(String bssid) {
		Cursor c = MainTabActivity.mDbHelper.GetScanCursor();
		ScanObject found = null;
		while (c.moveToNext()) {
			ScanObject obj = MainTabActivity.mDbHelper.GetScanObjectAtCursor(c);
			if (obj.Bssid.equals(bssid)) {
				found = obj;
			}
		}
		c.close();
		return found;
	}

	/**
	 * Counts the location rows stored for the BSSID, which the scan test expects to grow by one
	 * per distinct place.
	 */
	static int places(String bssid) {
		Cursor c = MainTabActivity.mDbHelper.GetLocationCursorGivenBssid(bssid);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void bootCompletedStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is queued, so the main looper is idled before the test asks which service
		// was started.
		ShadowLooper.idleMainLooper();
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void scanResultsStoreEachAccessPointOnceAndItsPlacesFiveMetersApart() {
		launch();
		// Samples are counted relative to this value because mNumberOfSamples is static and
		// earlier runs may have moved it.
		long samples = MyService.mNumberOfSamples;
		scan("Home", 42.5, ShadowScanResult.newInstance("A", A, "[ESS]", -60, 2437),
				ShadowScanResult.newInstance("B", "00:00:00:00:00:0b", "[WPA2]", -70, 5180));
		assertEquals(2, MainTabActivity.mDbHelper.GetScanCount());
		// The stored SSID is expected in double quotes, and the channel is derived from the
		// frequency: 2437 MHz gives (2437-2407)/5 = 6, and 5180 MHz gives (5180-5000)/5 = 36.
		assertEquals("\"A\"", row(A).Ssid);
		assertEquals(6, row(A).Channel);
		assertEquals(36, row("00:00:00:00:00:0b").Channel);

		// a stronger reading with a resolved address takes the description; same place, no new row
		scan("Cafe", 42.5, ShadowScanResult.newInstance("A", A, "[ESS]", -50, 2437));
		assertEquals("Cafe", row(A).Desc);
		assertEquals(1, places(A));
		// a weaker one keeps it and its RSSI, 11 m away is a new place
		scan("Street", 42.5001, ShadowScanResult.newInstance("A", A, "[ESS]", -55, 2437));
		assertEquals("Cafe", row(A).Desc);
		assertEquals(-50, row(A).Rssi);
		assertEquals(2, places(A));
		// one stronger than that but weaker than Cafe's keeps it too
		scan("Park", 42.5001, ShadowScanResult.newInstance("A", A, "[ESS]", -52, 2437));
		assertEquals("Cafe", row(A).Desc);
		// an unresolved address keeps it, 3 m from a stored place is no new place
		scan(MainTabActivity.UNKNOWN_ADDRESS, 42.50013, ShadowScanResult.newInstance("A", A, "[ESS]", -40, 2437));
		assertEquals("Cafe", row(A).Desc);
		assertEquals(-50, row(A).Rssi);
		assertEquals(2, places(A));
		assertEquals(2, MainTabActivity.mDbHelper.GetScanCount());
		// one traffic sample a scan
		assertEquals(samples + 5, MyService.mNumberOfSamples);
	}

	@Test
	public void supplicantReportsTheWifiTrafficOfTheAssociationOrTheError() {
		launch();
		ShadowTrafficStats.setTotalRxBytes(1000);
		ShadowTrafficStats.setTotalTxBytes(500);
		ShadowTrafficStats.setMobileRxBytes(100);
		ShadowTrafficStats.setMobileTxBytes(50);
		// At ASSOCIATED the Wi-Fi share is the total minus the mobile count: Rx 1000-100 = 900, Tx
		// 500-50 = 450.
		deliver(supplicant(SupplicantState.ASSOCIATED));
		ShadowTrafficStats.setTotalRxBytes(5000);
		ShadowTrafficStats.setTotalTxBytes(800);
		ShadowTrafficStats.setMobileRxBytes(300);
		// At COMPLETED, Rx is 5000-300 = 4700 and Tx is 800-50 = 750, so the logged association
		// traffic is 4700-900 = 3800 and 750-450 = 300.
		deliver(supplicant(SupplicantState.COMPLETED));
		assertTrue(logged("Wifi TotalRxBytes: 3800"));
		assertTrue(logged("Wifi TotalTxBytes: 300"));

		deliver(supplicant(SupplicantState.COMPLETED)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		// ERROR_AUTHENTICATING is 1 on the platform, which gives the "error no=1" text.
		assertTrue(logged("ERROR AUTHENTICATING, error no=1"));
		// Two COMPLETED broadcasts were delivered but the state line is logged once, so a
		// broadcast carrying an error skips that line.
		assertEquals(1, ShadowLog.getLogsForTag("WifiOptimizer").stream().filter(log -> log.msg.equals("Supplicant State: COMPLETED")).count());
	}

	@Test
	public void wifiConnectedWithTheSupplicantCompletedReportsTheAssociationTraffic() {
		launch();
		ShadowTrafficStats.setTotalRxBytes(1000);
		deliver(supplicant(SupplicantState.ASSOCIATED));
		ShadowTrafficStats.setTotalRxBytes(4000);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		// The broadcast extra, the shadow ConnectivityManager and the WifiManager's connection
		// info all agree, so the receiver sees Wi-Fi connected with the supplicant COMPLETED
		// whichever source it reads.
		shadowOf(wifi()).setConnectionInfo(info);
		deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		assertTrue(logged("Network Detailed State: CONNECTED"));
		// The mobile counters are unchanged, so Wi-Fi Rx is 4000-1000 = 3000.
		assertTrue(logged("Wifi TotalRxBytes: 3000"));
	}

	@Test
	public void wifiStateChangeResetsTheAssociationSnapshots() {
		launch();
		// Both snapshots are nulled first, so the assertions show that the state change builds
		// them anew from the current counters.
		MyBroadcastReceiver.mWifiAssocStartTco = null;
		MyBroadcastReceiver.mWifiAssocEndTco = null;
		ShadowTrafficStats.setTotalRxBytes(7000);
		deliver(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		assertTrue(logged("wifi_state_enabled"));
		assertEquals(7000, MyBroadcastReceiver.mWifiAssocStartTco.mTotalRxBytes);
		assertEquals(7000, MyBroadcastReceiver.mWifiAssocEndTco.mTotalRxBytes);
	}

	// the device's WifiManager, which has no list of configured networks while Wi-Fi is off
	@Implements(WifiManager.class)
	public static class ShadowWifiManagerOff extends ShadowWifiManager {
		@Implementation
		@Override
		protected List<WifiConfiguration> getConfiguredNetworks() {
			// Returning null while Wi-Fi is disabled lets the last test deliver
			// NETWORK_IDS_CHANGED when there is no configuration list.
			return isWifiEnabled() ? super.getConfiguredNetworks() : null;
		}
	}

	@Test
	@Config(shadows = ShadowWifiManagerOff.class)
	public void networkIdsChangedDumpsTheConfiguredNetworksAndSamples() {
		launch();
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"Home\"";
		wifi().addNetwork(config);
		shadowOf(wifi()).setScanResults(new ArrayList<ScanResult>());
		long samples = MyService.mNumberOfSamples;
		deliver(new Intent(WifiManager.NETWORK_IDS_CHANGED_ACTION));
		// addNetwork stored exactly one configuration, so the dump counts 1 and prints its quoted
		// SSID.
		assertTrue(logged("There are 1 WIFI configurations"));
		assertTrue(logged("[SSID]\"Home\""));
		assertEquals(samples + 1, MyService.mNumberOfSamples);
		// Wi-Fi off: no configurations to dump, the sample is still taken
		wifi().setWifiEnabled(false);
		deliver(new Intent(WifiManager.NETWORK_IDS_CHANGED_ACTION));
		// The receiver gets past the null list from ShadowWifiManagerOff and still counts a
		// sample.
		assertEquals(samples + 2, MyService.mNumberOfSamples);
	}
}
