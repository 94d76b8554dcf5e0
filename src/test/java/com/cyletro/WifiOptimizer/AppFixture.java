/*
 * Base class for the Robolectric tests. Before each test it resets the static fields through which
 * MainTabActivity, MyService and FixedGeocoder share state, and after each test it stops the
 * static timers left running by the tab activities and the service. Helpers drive the app from
 * outside: launch binds a real MyService and starts the main activity, while giveFix and deliver
 * push locations and broadcasts and wait for them to be handled. Small lookups find tabs, buttons,
 * stored scans and log lines.
 */
package com.cyletro.WifiOptimizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests and the start share: the app launched as the device launches it, with its
 * static state from an earlier test cleared first and its timers stopped after.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedGeocoder.class)
public abstract class AppFixture {
	static final String ADDRESS = "1 Main Street, Springfield, MA, USA";
	Application app;
	MyService service;

	@Before
	public void clearStatics() {
		app = RuntimeEnvironment.getApplication();
		// Static fields outlive a test within the same class loader, so without these resets one
		// test's database, location or position would carry into the next.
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
		// The service must be registered before the activity is set up, because setup runs the
		// activity's lifecycle, which binds to it.
		service = Robolectric.buildService(MyService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainTabActivity.class);
		return Robolectric.buildActivity(MainTabActivity.class, launcher).setup().get();
	}

	// the intent of a tab, from which the host builds that tab's activity
	static Intent tabIntent(MainTabActivity main, String tag) {
		return shadowOf(shadowOf(main.mTabHost).getSpecByTag(tag)).getContentAsIntent();
	}

	// a GPS fix through the location manager, which the geocoder resolves to ADDRESS
	void giveFix(double latitude, double longitude, double altitude) throws InterruptedException {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "1 Main Street");
		address.setLocality("Springfield");
		address.setAdminArea("MA");
		address.setCountryName("USA");
		FixedGeocoder.addresses = Collections.singletonList(address);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAltitude(altitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Returns once the geocoded address reaches MainTabActivity, or after about five seconds
		// (100 tries of 50 ms) without failing, leaving the caller's assertions to report the
		// miss.
		waitFor(() -> ADDRESS.equals(MainTabActivity.mLocationDescription));
	}

	// a broadcast, run on the looper MyService registered its receiver with
	void deliver(Intent intent) {
		app.sendBroadcast(intent);
		idleReceiver();
	}

	void idleReceiver() {
		shadowOf(receiverLooper()).idle();
	}

	// MyService's receiver; the one the manifest declares for boot has no looper of its own
	Looper receiverLooper() {
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			// Only receivers registered at run time carry a scheduler; when none matches, null is
			// returned.
			if (wrapper.broadcastReceiver instanceof MyBroadcastReceiver && wrapper.scheduler != null) {
				return wrapper.scheduler.getLooper();
			}
		}
		return null;
	}

	// a button bound in its layout with android:onClick, found by its text
	static View button(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Throws IndexOutOfBoundsException when no view shows the text.
		return found.get(0);
	}

	static void storeScan(String desc, String ssid, String bssid, int rssi, int channel) {
		// The last three values are latitude, longitude and altitude, all zero here.
		MainTabActivity.mDbHelper.UpdateWifiScan(new ScanObject(desc, ssid, bssid, rssi, channel, "[ESS]", 0, 0, 0));
	}

	static boolean logged(String message) {
		// Matches the whole message exactly, and only under the app's log tag.
		return ShadowLog.getLogsForTag("WifiOptimizer").stream().anyMatch(log -> log.msg.equals(message));
	}

	interface Condition {
		boolean met();
	}

	// Timer tasks post to the main looper from their own threads: idle it until the condition holds.
	static void waitFor(Condition condition) throws InterruptedException {
		// Each round sleeps first so the timer threads can post, then runs whatever has reached
		// the main looper.
		for (int i = 0; i < 100 && !condition.met(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}
}
