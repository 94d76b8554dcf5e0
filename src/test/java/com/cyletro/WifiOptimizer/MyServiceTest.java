/*
 * Checks MyService's geometry and bookkeeping: conversion between degrees and local metres,
 * distance from RSSI, circle intersections, the access-point estimate built from them, and the
 * timer task that samples traffic and scans and switches Wi-Fi back on. Fixture points are placed
 * in metres around (LAT0, LNG0) with at, which uses the service's own earth radius mRe, so the
 * expected values and the service share one projection. storeThreeRows returns the expected
 * estimate; the timer test then finds it in the scan row, and ComputeAPLocation returns it
 * directly.
 */
package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

public class MyServiceTest extends AppFixture {
	static final double LAT0 = 42.5;
	static final double LNG0 = -71.5;
	static final String BSSID = "00:00:00:00:00:0a";

	// a point dx m east and dy m north of (LAT0, LNG0)
	static double[] at(double dx, double dy) {
		double re = MyService.mRe;
		// Small-offset projection: dy/re radians of latitude, and dx over the parallel's radius
		// re·cos(LAT0) for longitude; at 42.5 degrees a metre east is about 1.36 times as many
		// degrees as a metre north.
		return new double[] { LAT0 + Math.toDegrees(dy / re), LNG0 + Math.toDegrees(dx / (re * Math.cos(Math.toRadians(LAT0)))) };
	}

	// three rows 30 m apart, each heard at -53 dBm: circles of 30 m at (0,0), (30,0) and (0,30).
	// Pairs' first intersection points: (15,-15V3), (15V3,15), (30,30); their average is
	// (15+5V3, 15-5V3) m.
	static double[] storeThreeRows() {
		// The estimate is written into this scan row; the location rows inserted below are what
		// ComputeAPLocation reads for the BSSID.
		storeScan("Home", "\"AP\"", BSSID, -53, 6);
		double[][] rows = { at(0, 0), at(30, 0), at(0, 30) };
		for (double[] row : rows) {
			MainTabActivity.mDbHelper.InsertWifiLocation(new ScanObject("Home", "\"AP\"", BSSID, -53, 6, "[ESS]", row[0], row[1], 70));
		}
		// The three points sum to x = 15 + 15√3 + 30 = 45 + 15√3 and y = -15√3 + 15 + 30 = 45 -
		// 15√3, and dividing by 3 gives this offset.
		return at(15 + 5 * Math.sqrt(3), 15 - 5 * Math.sqrt(3));
	}

	@Test
	public void aTimerRunWritesTheAccessPointEstimateIntoItsScanRow() {
		launch();
		double[] expected = storeThreeRows();
		service.updateServiceTask.run();
		// updateServiceTask is run by hand and the main looper idled, so any work the run posts
		// has finished before the row is read.
		ShadowLooper.idleMainLooper();
		Cursor c = MainTabActivity.mDbHelper.GetScanCursorGivenLocation("Home");
		c.moveToFirst();
		ScanObject row = MainTabActivity.mDbHelper.GetScanObjectAtCursor(c);
		c.close();
		assertEquals(expected[0], row.Latitude, 1e-9);
		assertEquals(expected[1], row.Longitude, 1e-9);
	}

	@Test
	public void computeAPLocationAveragesThePairsFirstIntersections() {
		launch();
		double[] expected = storeThreeRows();
		double[] estimate = MyService.ComputeAPLocation(BSSID);
		assertEquals(expected[0], estimate[0], 1e-9);
		assertEquals(expected[1], estimate[1], 1e-9);

		// a fourth row 10 m above the first: their circles share the centre and give no point,
		// the other two pairs add (15,15V3) and (-15V3,15); the five points average (12,12)
		double[] above = at(0, 0);
		MainTabActivity.mDbHelper.InsertWifiLocation(new ScanObject("Home", "\"AP\"", BSSID, -53, 6, "[ESS]", above[0], above[1], 80));
		estimate = MyService.ComputeAPLocation(BSSID);
		// The five points sum to (15 + 15√3 + 30 + 15 - 15√3, -15√3 + 15 + 30 + 15√3 + 15) = (60,
		// 60), and 60/5 gives (12, 12).
		assertEquals(at(12, 12)[0], estimate[0], 1e-9);
		assertEquals(at(12, 12)[1], estimate[1], 1e-9);
	}

	@Test
	public void localMetersAndDegreesConvertBothWays() {
		launch();
		double[] point = at(100, 100);
		// getX and getY invert at, returning 100 m east and 100 m north to within a micrometre,
		// while getLatitude and getLongitude map those metres back to the same degrees.
		assertEquals(100, MyService.getX(LAT0, LNG0, point[0], point[1]), 1e-6);
		assertEquals(100, MyService.getY(LAT0, LNG0, point[0], point[1]), 1e-6);
		assertEquals(point[0], MyService.getLatitude(LAT0, LNG0, 100, 100), 1e-12);
		assertEquals(point[1], MyService.getLongitude(LAT0, LNG0, 100, 100), 1e-12);
	}

	@Test
	public void circlesThatDoNotCrossGiveInvalidData() {
		double[] invalid = { MyService.INVALID_DATA, MyService.INVALID_DATA, MyService.INVALID_DATA, MyService.INVALID_DATA };
		// one inside the other
		assertArrayEquals(invalid, MyService.GetCirclesIntersection(0, 0, 10, 1, 0, 2), 0);
		// apart
		assertArrayEquals(invalid, MyService.GetCirclesIntersection(0, 0, 5, 20, 0, 5), 0);
		// The centres are 8 apart with radii 5: the chord lies 4 from the first centre with
		// half-length √(25-16) = 3, and (4, -3) comes before (4, 3).
		assertArrayEquals(new double[] { 4, -3, 4, 3 }, MyService.GetCirclesIntersection(0, 0, 5, 8, 0, 5), 1e-12);
	}

	@Test
	public void startGoesForegroundAndATimerRunSamplesScansAndTurnsWifiBackOn() {
		// Only onCreate is run, so the foreground notification, the exception handler and the
		// receiver thread checked next must all be set up there.
		service = Robolectric.buildService(MyService.class).create().get();
		assertEquals(1234, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
		assertEquals("MyBroadcastRxThread", receiverLooper().getThread().getName());

		// the timer's own runs stopped, one run by hand
		service.stopUpdateService();
		ShadowLooper.idleMainLooper();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:0b", "[ESS]", -60, 2412)));
		// Wi-Fi is switched off before the run, and the run is expected to switch it back on and
		// show the toast.
		wifi.setWifiEnabled(false);
		long samples = MyService.mNumberOfSamples;
		service.updateServiceTask.run();
		ShadowLooper.idleMainLooper();
		// The scan broadcast is handled on the MyBroadcastRxThread looper, so that looper is idled
		// too before the log is checked.
		idleReceiver();
		assertEquals(samples + 1, MyService.mNumberOfSamples);
		assertTrue(logged("action received: " + WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertTrue(wifi.isWifiEnabled());
		assertTrue(ShadowToast.showedToast("For WifiOptimizer to work, please don't disable Wifi"));
	}

	@Test
	public void trafficCountersAreASnapshotThatLaterSamplesLeave() {
		service = Robolectric.buildService(MyService.class).create().get();
		ShadowTrafficStats.setTotalRxBytes(1000);
		MyBroadcastReceiver.UpdateServiceTraficStats();
		// The object returned here stays at 1000 after the next update, while the service's
		// current counters move to 2000 and keep 1000 as the previous total.
		TrafficCounterObject snapshot = service.getTrafficCounters();
		ShadowTrafficStats.setTotalRxBytes(2000);
		MyBroadcastReceiver.UpdateServiceTraficStats();
		assertEquals(1000, snapshot.mTotalRxBytes);
		assertEquals(2000, service.getTrafficCounters().mTotalRxBytes);
		assertEquals(1000, service.getTrafficCounters().mPreviousTotalRxBytes);
	}

	@Test
	public void distancesFromCoordinatesAndFromRssi() {
		assertEquals(44.7, MyService.gpsDistance(42.522373880, -71.516531830, 70, 42.522661510, -71.516151960, 72), 0.05);
		assertEquals(6384000, MyService.getEarthRadius(0), 1e-6);
		assertEquals(6353000, MyService.getEarthRadius(90), 1e-6);
		// The two points coincide and differ only in altitude, so the distance is the altitude
		// gap: 5 m is enough, 4.9 m is not.
		assertTrue(MyService.isGpsDistanceSufficient(LAT0, LNG0, 0, LAT0, LNG0, 5));
		assertFalse(MyService.isGpsDistanceSufficient(LAT0, LNG0, 0, LAT0, LNG0, 4.9));
		assertEquals(50, MyService.getDistanceFromRssi(-75), 1e-9);
		// -75 dBm maps to 50 m, while strong readings of -20 and -10 dBm both give 0.
		assertEquals(0, MyService.getDistanceFromRssi(-20), 0);
		assertEquals(0, MyService.getDistanceFromRssi(-10), 0);
	}

	@Test
	public void channelsAndFrequenciesMapBothWays() {
		service = Robolectric.buildService(MyService.class).create().get();
		assertEquals(6, MyService.getChannelFromFrequency(2437));
		// 2484 MHz falls off the 5 MHz grid, (2484-2407)/5 = 15.4, yet maps to 14; channel 15 has
		// no frequency, so the Integer lookup returns null.
		assertEquals(14, MyService.getChannelFromFrequency(2484));
		assertEquals(36, MyService.getChannelFromFrequency(5180));
		assertEquals(Integer.valueOf(5825), MyService.getFrequencyFromChannel(165));
		assertNull(MyService.getFrequencyFromChannel(15));
	}
}
