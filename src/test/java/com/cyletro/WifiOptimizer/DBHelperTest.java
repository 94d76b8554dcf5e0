/*
 * Runs DBHelper against a fresh database opened through the app context, also stored in
 * MainTabActivity.mDbHelper because storeScan writes through that field. The tests cover band
 * counts, deletes, lookups, and the place table's distance and size rules.
 */
package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;

public class DBHelperTest extends AppFixture {
	DBHelper db;

	@Before
	public void openDatabase() {
		db = new DBHelper(app).open();
		MainTabActivity.mDbHelper = db;
	}

	static int count(Cursor c) {
		int count = c.getCount();
		// Closes the cursor after counting, so each query can be checked inline.
		c.close();
		return count;
	}

	@Test
	public void bandCountsAndCursorsCountChannels15To35InBoth() {
		storeScan("Home", "\"A\"", "00:00:00:00:00:01", -40, 6);
		storeScan("Home", "\"B\"", "00:00:00:00:00:02", -50, 20);
		storeScan("Home", "\"C\"", "00:00:00:00:00:03", -60, 36);
		storeScan("Cafe", "\"D\"", "00:00:00:00:00:04", -70, 1);
		assertEquals(4, db.GetScanCount());
		// A (channel 6), B (20) and D (1) count as 2.4 GHz, and B (20) and C (36) as 5 GHz:
		// channel 20 falls in both.
		assertEquals(3, db.GetScanCount2_4Ghz());
		assertEquals(2, db.GetScanCount5_0Ghz());
		assertEquals(2, count(db.GetScan2_4GhzCursorGivenLocation("Home")));
		assertEquals(2, count(db.GetScan5_0GhzCursorGivenLocation("Home")));
		assertEquals(1, count(db.GetScan2_4GhzCursorGivenLocation("Cafe")));
		assertEquals(2, count(db.GetUniqueLocationScanCursor()));
	}

	@Test
	public void deleteBySsidAndByLocationKeepTheRest() {
		storeScan("Home", "\"A\"", "00:00:00:00:00:01", -40, 6);
		storeScan("Home", "\"B\"", "00:00:00:00:00:02", -50, 6);
		storeScan("Cafe", "\"C\"", "00:00:00:00:00:03", -60, 6);
		db.InsertWifiLocation(new ScanObject("Cafe", "\"C\"", "00:00:00:00:00:03", -60, 6, "[ESS]", 42.5, -71.5, 0));
		db.DeleteScanBySsid("\"A\"");
		assertEquals(2, db.GetScanCount());
		// Deleting "A" leaves B and C; deleting the Cafe scans then leaves only B.
		db.DeleteScanByLocationDesc("Cafe");
		assertEquals(1, db.GetScanCount());
		assertEquals("\"B\"", db.GetScanName(db.GetScanID("00:00:00:00:00:02")));
		// the places of the deleted scans stay
		assertEquals(1, count(db.GetLocationCursorGivenBssid("00:00:00:00:00:03")));
	}

	@Test
	public void lookupsByBssidAndIdOrTheirMisses() {
		storeScan("Home", "\"A\"", "00:00:00:00:00:01", -40, 6);
		int id = db.GetScanID("00:00:00:00:00:01");
		assertEquals("\"A\"", db.GetScanName(id));
		assertEquals(-40, db.GetScanRssi("00:00:00:00:00:01"));
		// Misses come back as -1 for an id or an RSSI, and as null for a name.
		assertEquals(-1, db.GetScanID("00:00:00:00:00:99"));
		assertEquals(-1, db.GetScanRssi("00:00:00:00:00:99"));
		assertNull(db.GetScanName(id + 1));
	}

	@Test
	public void placesCloserThanFiveMetersAreRefusedAndTheNewestFourKept() {
		String bssid = "00:00:00:00:00:01";
		// 0.0001 degree of latitude is about 11 m, 0.00003 about 3 m
		assertEquals(0, db.InsertWifiLocation(new ScanObject("Home", "\"A\"", bssid, -40, 6, "[ESS]", 42.5, -71.5, 0)));
		assertEquals(-1, db.InsertWifiLocation(new ScanObject("Home", "\"A\"", bssid, -40, 6, "[ESS]", 42.50003, -71.5, 0)));
		for (int i = 1; i <= 5; i++) {
			// Each step adds 0.0001 degree, far enough apart to be accepted. Counting 42.5, that
			// makes six accepted places, of which the oldest two, 42.5 and 42.5001, are dropped.
			assertEquals(0, db.InsertWifiLocation(new ScanObject("Home", "\"A\"", bssid, -40, 6, "[ESS]", 42.5 + i * 0.0001, -71.5, 0)));
		}
		Cursor c = db.GetLocationCursorGivenBssid(bssid);
		assertEquals(4, c.getCount());
		c.moveToFirst();
		// The first row is the oldest place kept, 42.5002.
		assertEquals(42.5002, db.GetLocationObjectAtCursor(c).Latitude, 1e-9);
		c.close();
	}
}
