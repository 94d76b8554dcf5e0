package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class MyServiceTest extends AppFixture {
	static final double LAT0 = 42.5;
	static final double LNG0 = -71.5;
	static final String BSSID = "00:00:00:00:00:0a";

	// a point dx m east and dy m north of (LAT0, LNG0)
	static double[] at(double dx, double dy) {
		double re = MyService.mRe;
		return new double[] { LAT0 + Math.toDegrees(dy / re), LNG0 + Math.toDegrees(dx / (re * Math.cos(Math.toRadians(LAT0)))) };
	}

	// three rows 30 m apart, each heard at -53 dBm: circles of 30 m at (0,0), (30,0) and (0,30).
	// Pairs' first intersection points: (15,-15V3), (15V3,15), (30,30); their average is
	// (15+5V3, 15-5V3) m.
	static double[] storeThreeRows() {
		storeScan("Home", "\"AP\"", BSSID, -53, 6);
		double[][] rows = { at(0, 0), at(30, 0), at(0, 30) };
		for (double[] row : rows) {
			MainTabActivity.mDbHelper.InsertWifiLocation(new ScanObject("Home", "\"AP\"", BSSID, -53, 6, "[ESS]", row[0], row[1], 70));
		}
		return at(15 + 5 * Math.sqrt(3), 15 - 5 * Math.sqrt(3));
	}

	@Test
	public void aTimerRunWritesTheAccessPointEstimateIntoItsScanRow() {
		launch();
		double[] expected = storeThreeRows();
		service.updateServiceTask.run();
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
	}

	@Test
	public void localMetersAndDegreesConvertBothWays() {
		launch();
		double[] point = at(100, 100);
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
		assertArrayEquals(new double[] { 4, -3, 4, 3 }, MyService.GetCirclesIntersection(0, 0, 5, 8, 0, 5), 1e-12);
	}
}
