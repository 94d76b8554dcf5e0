/*
 * Exercises PrefsActivity's preference screen and static helpers: clearing stored scans through a
 * confirm dialog, the stored version that launch raises, and getters that clean, range-check and
 * write back what they read. Before the static getters are first called, MainTabActivity.mContext
 * is pointed at the app.
 */
package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class PrefsActivityTest extends AppFixture {

	@Test
	public void clearAllSavedScansAfterYesEmptiesBothTables() {
		launch();
		storeScan("Home", "\"HomeNet\"", "00:00:00:00:00:01", -48, 6);
		MainTabActivity.mDbHelper.InsertWifiLocation(new ScanObject("Home", "\"HomeNet\"", "00:00:00:00:00:01", -48, 6, "[ESS]", 42.5, -71.5, 70));
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		Preference clear = prefs.findPreference("enableClearSavedScan");
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		// The preference's click listener opens the dialog; its positive button does the clearing,
		// and the main looper is idled before the rows are counted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, MainTabActivity.mDbHelper.GetScanCount());
		assertEquals(0, MainTabActivity.mDbHelper.GetLocationCursorGivenBssid("00:00:00:00:00:01").getCount());
	}

	@Test
	public void launchBringsTheStoredVersionUpToVersion() {
		PrefsActivity.getAccountPreferences(app).edit().putInt("version", 1).commit();
		launch();
		assertEquals(PrefsActivity.VERSION, PrefsActivity.getAccountPreferences(app).getInt("version", 0));
	}

	@Test
	public void displayUpdatePeriodIsCleanedAndOutOfRangeBecomesTwo() {
		MainTabActivity.mContext = app;
		SharedPreferences prefs = PrefsActivity.getAccountPreferences(app);
		// Pairs of stored text and expected value: "+ 30 " is cleaned to 30, 1 and 3600 are the
		// ends of the accepted range, and 0, 3601 and a non-number all become 2.
		String[][] cases = { { "+ 30 ", "30" }, { "3600", "3600" }, { "1", "1" }, { "0", "2" }, { "3601", "2" }, { "soon", "2" } };
		for (String[] period : cases) {
			prefs.edit().putString("displayUpdatePeriod", period[0]).commit();
			assertEquals(Integer.parseInt(period[1]), PrefsActivity.getPrefDisplayUpdatePeriod());
			// The getter writes the cleaned or defaulted value back into the preference.
			assertEquals(period[1], prefs.getString("displayUpdatePeriod", null));
		}
	}

	@Test
	public void cleanUpStringDropsALeadingPlusSpacesAndWhatFollowsALineBreak() {
		// A leading plus and spaces are dropped and a \n or \r ends the value, so "+ 12\n3" gives
		// "12"; inner spaces stay, as in "a b".
		assertEquals("12", PrefsActivity.CleanUpString("+ 12\n3"));
		assertEquals("7", PrefsActivity.CleanUpString("  7 \r\n"));
		assertEquals("a b", PrefsActivity.CleanUpString("a b\rc"));
	}

	@Test
	public void flagsDefaultToTrueStoredOnTheFirstRead() {
		MainTabActivity.mContext = app;
		SharedPreferences prefs = PrefsActivity.getAccountPreferences(app);
		assertTrue(PrefsActivity.getPref2_4GhzFlag());
		assertTrue(PrefsActivity.getPrefBriefScanResultFlag());
		assertTrue(PrefsActivity.getPrefShortTermFlag());
		assertTrue(PrefsActivity.getPrefGpsEnableFlag());
		for (String key : new String[] { "Prefer2_4GhzFlag", "PreferBriefScanResultFlag", "PreferShortTermFlag", "enableGpsLocationFlag" }) {
			// Each getter stored true under its key on the first read, so a read with a false
			// default still sees true.
			assertTrue(key, prefs.getBoolean(key, false));
		}
		PrefsActivity.setPref2_4GhzFlag(false);
		assertFalse(PrefsActivity.getPref2_4GhzFlag());
	}
}
