/*
 * Launches the whole app through AppFixture and checks what MainTabActivity wires up: the four
 * tabs and their activities, the menu's screens and dialogs, and the phone, location and Wi-Fi
 * handling. It also covers the timer stops on tab change and the static helpers for coordinates
 * and location lists. Robolectric shadows provide the telephony, location, Wi-Fi and traffic
 * counters, so each test sets their state and then reads the log lines, toasts or fields the app
 * leaves behind.
 */
package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

public class MainTabActivityTest extends AppFixture {

	@Test
	public void launchShowsFourTabsOpensDatabaseAndBindsService() {
		MainTabActivity main = launch();
		String[] names = { "RSSI", "SCAN", "RF", "TRAFFIC" };
		Class<?>[] screens = { RssiChartActivity.class, ScanActivity.class, RfChartActivity.class, TrafficChartActivity.class };
		for (int i = 0; i < names.length; i++) {
			// Each tab must carry its label and icon in the custom indicator view and start the
			// activity at the same index in screens.
			ShadowTabHost.ShadowTabSpec tab = shadowOf(shadowOf(main.mTabHost).getSpecByTag(names[i]));
			assertEquals(names[i], ((TextView) tab.getIndicatorAsView().findViewById(R.id.tabsText)).getText().toString());
			assertNotNull(((ImageView) tab.getIndicatorAsView().findViewById(R.id.tabsIcon)).getDrawable());
			assertEquals(screens[i].getName(), tab.getContentAsIntent().getComponent().getClassName());
		}
		assertNotNull(main.findViewById(R.id.adView));
		assertTrue(MainTabActivity.mDbHelper.isOpen());
		// The launch installs the crash handler as the process's default uncaught exception
		// handler.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
		assertTrue(logged("Connected to background service"));
	}

	@Test
	public void menuOpensPreferencesHelpAndDonationPage() {
		MainTabActivity main = launch();
		shadowOf(main).clickMenuItem(6);
		assertEquals(PrefsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		shadowOf(main).clickMenuItem(2);
		Intent help = shadowOf(app).getNextStartedActivity();
		// The help activity's content view holds a single TextView as its first child.
		ViewGroup helpContent = (ViewGroup) Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(android.R.id.content);
		assertEquals(main.getString(R.string.help_message), ((TextView) helpContent.getChildAt(0)).getText().toString());

		shadowOf(main).clickMenuItem(7);
		Intent donate = shadowOf(app).getNextStartedActivity();
		PaypalDonateActivity donation = Robolectric.buildActivity(PaypalDonateActivity.class, donate).setup().get();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(main.getString(R.string.donate_url), browser.getDataString());
		// The donation screen has already called finish by the end of setup.
		assertTrue(donation.isFinishing());
	}

	@Test
	public void aboutDialogTitleCarriesTheVersionName() {
		MainTabActivity main = launch();
		shadowOf(main).clickMenuItem(1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("WifiOptimizer v.1.0", shadowOf(about).getTitle().toString());
	}

	@Test
	public void phoneStateListenerGetsDataStateCellLocationAndSignal() {
		launch();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		// The test calls the listener the activity registered directly, as the system would.
		shadowOf(phone).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
		assertTrue(logged("GS6E, State: DATA_CONNECTED"));
		assertTrue(logged("GS6E, Network type: NETWORK_TYPE_LTE"));

		CdmaCellLocation cell = new CdmaCellLocation();
		// The arguments are base station id 7, latitude 1000 and longitude 2000 in quarter
		// seconds, system id 2 and network id 3. The log shows the coordinates converted: 1000 to
		// 69444 and 2000 to 138888 micro-degrees.
		cell.setCellLocationData(7, 1000, 2000, 2, 3);
		shadowOf(phone).setCellLocation(cell);
		assertTrue(logged("LC31, Cell ID: 7,NID: 3, SID: 2, Lat: 69444, Long: 138888"));

		// The getters are overridden so the readings do not depend on how the platform builds a
		// SignalStrength.
		shadowOf(phone).setSignalStrength(new SignalStrength() {
			@Override
			public String toString() {
				return "SignalStrength: 99 0 -75 -90 -80 -100 8 99 -95 -10 12 15 gsm|lte";
			}

			@Override
			public int getCdmaDbm() {
				return -75;
			}

			@Override
			public int getCdmaEcio() {
				return -90;
			}

			@Override
			public int getEvdoDbm() {
				return -120;
			}

			@Override
			public int getEvdoEcio() {
				return -100;
			}
		});
		assertTrue(logged("CDMA SIGNAL: -75 db"));
		assertTrue(logged("EVDO SIGNAL: -80 db"));
		assertTrue(logged("LTE RSSI: 88 db"));
		assertTrue(logged("RF65 CDMA RSSI: -75"));
		assertTrue(logged("RF65 CDMA ECIO: -9"));
		// a reading below -110 dBm gives the -127 floor
		assertTrue(logged("RF66 EVDO RSSI: -127"));
		assertTrue(logged("RF66 EVDO ECIO: -10"));
	}

	@Test
	public void serviceDataButtonLogsTheCountersAndTheirChange() {
		MainTabActivity main = launch();
		ShadowTrafficStats.setTotalRxBytes(1000);
		// Each call takes a fresh reading of the counters, first 1000 bytes and then 1500, so the
		// button logs the latest total and the difference, 500.
		MyBroadcastReceiver.UpdateServiceTraficStats();
		ShadowTrafficStats.setTotalRxBytes(1500);
		MyBroadcastReceiver.UpdateServiceTraficStats();
		button(main, "Service data").performClick();
		assertTrue(logged("TotalRxBytes: 1500, change: 500"));
	}

	@Test
	public void quarterSecondsBecomeMicroDegreesWithinTheClamps() {
		// 1000 quarter seconds are 250 seconds, which is 250 / 3600 of a degree and truncates to
		// 69444 micro-degrees; signs carry through.
		assertEquals(69444, MainTabActivity.LatitudeQSecondsToUDegrees(1000));
		assertEquals(-69444, MainTabActivity.LongitudeQSecondsToUDegrees(-1000));
		// Inputs beyond the poles or the antimeridian are clamped to plus or minus 90 and 180
		// degrees.
		assertEquals(90000000, MainTabActivity.LatitudeQSecondsToUDegrees(2000000));
		assertEquals(-90000000, MainTabActivity.LatitudeQSecondsToUDegrees(-2000000));
		assertEquals(180000000, MainTabActivity.LongitudeQSecondsToUDegrees(3000000));
		assertEquals(-180000000, MainTabActivity.LongitudeQSecondsToUDegrees(-3000000));
	}

	@Test
	public void leavingATabStopsItsUpdater() {
		MainTabActivity main = launch();
		// Fresh Timers are planted so that a null afterwards shows the tab change stopped the tab
		// it left, and a non-null one shows the tab it entered was not stopped.
		ScanActivity.timer = new Timer();
		RssiChartActivity.timer = new Timer();
		RfChartActivity.timer = new Timer();
		TrafficChartActivity.timer = new Timer();
		// the first change leaves RSSI, the tab shown at launch
		main.mTabHost.setCurrentTab(1);
		assertNull(RssiChartActivity.timer);
		assertNotNull(ScanActivity.timer);
		main.mTabHost.setCurrentTab(2);
		assertNull(ScanActivity.timer);
		assertNotNull(RfChartActivity.timer);
		main.mTabHost.setCurrentTab(3);
		assertNull(RfChartActivity.timer);
		assertNotNull(TrafficChartActivity.timer);
		main.mTabHost.setCurrentTab(0);
		assertNull(TrafficChartActivity.timer);
	}

	@Test
	public void clearScansKeepsThemOnCancelAndEmptiesBothTablesOnYes() {
		MainTabActivity main = launch();
		storeScan("Home", "\"HomeNet\"", "00:00:00:00:00:01", -48, 6);
		MainTabActivity.mDbHelper.InsertWifiLocation(new ScanObject("Home", "\"HomeNet\"", "00:00:00:00:00:01", -48, 6, "[ESS]", 42.5, -71.5, 70));
		shadowOf(main).clickMenuItem(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs whatever the button click posted before the count is read.
		ShadowLooper.idleMainLooper();
		assertEquals(1, MainTabActivity.mDbHelper.GetScanCount());
		shadowOf(main).clickMenuItem(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, MainTabActivity.mDbHelper.GetScanCount());
		// Clearing empties the place table as well, not only the scans.
		assertEquals(0, MainTabActivity.mDbHelper.GetLocationCursorGivenBssid("00:00:00:00:00:01").getCount());
	}

	@Test
	public void aLocationFixSetsTheCoordinatesAndTheAddress() throws Exception {
		launch();
		giveFix(42.5, -71.5, 70);
		// Latitude, longitude and altitude are copied from the location unchanged.
		assertEquals(42.5, MainTabActivity.mGpsLatitude, 0);
		assertEquals(-71.5, MainTabActivity.mGpsLongitude, 0);
		assertEquals(70, MainTabActivity.mGpsAltitude, 0);
		assertEquals(ADDRESS, MainTabActivity.mLocationDescription);
	}

	@Test
	public void withTheGpsPreferenceOffTheScanDescriptionIsThePreferenceAndGpsOffWarns() throws Exception {
		// Written before launch so the activity reads them while it starts: GPS location off and a
		// fixed scan description.
		app.getSharedPreferences(PrefsActivity.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("enableGpsLocationFlag", false).putString("scanDescription", "Lab").commit();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		launch();
		assertEquals("Lab", MainTabActivity.mLocationDescription);
		// a fix moves the coordinates, the description stays the preference's
		giveFix(42.5, -71.5, 70);
		assertEquals(42.5, MainTabActivity.mGpsLatitude, 0);
		assertEquals("Lab", MainTabActivity.mLocationDescription);
		String warning = "GPS is not enable, you may want to enable GPS to resolve the location of the WIFI signals";
		// Launching alone shows no warning; only checkToEnableGps with the GPS provider disabled
		// does.
		assertFalse(ShadowToast.showedToast(warning));
		MainTabActivity.checkToEnableGps();
		assertTrue(ShadowToast.showedToast(warning));
	}

	@Test
	public void wifiFoundOffIsTurnedOnWithAToast() {
		launch();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched off on the shadow manager so that checkToEnableWifi finds it off.
		wifi.setWifiEnabled(false);
		MainTabActivity.checkToEnableWifi();
		assertTrue(wifi.isWifiEnabled());
		assertEquals("For WifiOptimizer to work, please don't disable Wifi", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationListsAreTheSameOnlyWithTheSameItemsInTheSameOrder() {
		String[] list = { "Home", "Cafe" };
		assertTrue(MainTabActivity.isLocationListTheSame(list, new String[] { "Home", "Cafe" }));
		assertFalse(MainTabActivity.isLocationListTheSame(list, new String[] { "Cafe", "Home" }));
		assertFalse(MainTabActivity.isLocationListTheSame(list, new String[] { "Home" }));
		assertFalse(MainTabActivity.isLocationListTheSame(null, list));
		// Two null lists count as different too, so a caller never treats a missing list as
		// already shown.
		assertFalse(MainTabActivity.isLocationListTheSame(null, null));
	}
}
