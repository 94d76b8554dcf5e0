package com.cyletro.WifiOptimizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests and the start share: the app launched as the device launches it, with its
 * static state from an earlier test cleared first and its timers stopped after.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedGeocoder.class)
public abstract class AppFixture {
	Application app;
	MyService service;

	@Before
	public void clearStatics() {
		app = RuntimeEnvironment.getApplication();
		MainTabActivity.mDbHelper = null;
		MainTabActivity.mCurrentLocationDescription = null;
		MainTabActivity.mLocationDescription = MainTabActivity.UNKNOWN_ADDRESS;
		MainTabActivity.mGpsLatitude = 0;
		MainTabActivity.mGpsLongitude = 0;
		MainTabActivity.mGpsAltitude = 0;
		MyService.mRe = 0;
		FixedGeocoder.addresses = null;
	}

	@After
	public void stopTimers() {
		ScanActivity.stopUpdateScanResult();
		RssiChartActivity.stopUpdateRssiChart();
		RfChartActivity.stopUpdateRfChart();
		TrafficChartActivity.stopUpdateTraffic();
		if (service != null) {
			service.stopUpdateService();
		}
	}

	// MyService registered for bindService, then MainTabActivity from the launcher intent
	MainTabActivity launch() {
		service = Robolectric.buildService(MyService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainTabActivity.class);
		return Robolectric.buildActivity(MainTabActivity.class, launcher).setup().get();
	}

	// the intent of a tab, from which the host builds that tab's activity
	static Intent tabIntent(MainTabActivity main, String tag) {
		return shadowOf(shadowOf(main.mTabHost).getSpecByTag(tag)).getContentAsIntent();
	}

	static void storeScan(String desc, String ssid, String bssid, int rssi, int channel) {
		MainTabActivity.mDbHelper.UpdateWifiScan(new ScanObject(desc, ssid, bssid, rssi, channel, "[ESS]", 0, 0, 0));
	}

	static boolean logged(String message) {
		return ShadowLog.getLogsForTag("WifiOptimizer").stream().anyMatch(log -> log.msg.equals(message));
	}

	interface Condition {
		boolean met();
	}

	// Timer tasks post to the main looper from their own threads: idle it until the condition holds.
	static void waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.met(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}
}
