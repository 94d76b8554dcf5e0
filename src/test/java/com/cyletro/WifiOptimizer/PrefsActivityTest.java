package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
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
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, MainTabActivity.mDbHelper.GetScanCount());
		assertEquals(0, MainTabActivity.mDbHelper.GetLocationCursorGivenBssid("00:00:00:00:00:01").getCount());
	}
}
