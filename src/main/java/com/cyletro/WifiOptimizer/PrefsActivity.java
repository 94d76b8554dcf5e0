/*
 * Shows the app's settings screen and provides static accessors over one private
 * shared-preferences file, which other screens call to read and write scan, display and location
 * options. The screen binds its preference resource to that same file, so values edited there and
 * values read through getAccountPreferences are the same entries. Several getters write their
 * default back when the key is absent, so a first read also creates the entry. The one button hook
 * asks for confirmation before clearing every saved scan through the database helper taken from
 * MainTabActivity.
 */
package com.cyletro.WifiOptimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	// Debugging
	private final static String TAG = "WifiOptimizer";

	// Shared Preference Variables
	// update this value to reset preferences to default in the following order
	// - change this VERSION number
	// - add additional logic to upgradePreferences() in this activity
	static final int VERSION = 2;

	// Name of the shared preferences file used by the application
	static final String PREF_NAME = "myWifiOptimizerPrefs";
	/**
	 * Set to this activity in onCreate and used as the dialog context for the clear-scans
	 * confirmation.
	 */
	static Context mContext;
	/**
	 * Copied from MainTabActivity in onCreate; the YES button of the confirmation deletes through
	 * it.
	 */
	private static DBHelper mDbHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "PrefsActivity, onCreate ENTER");

		mContext = this;
		mDbHelper = MainTabActivity.mDbHelper;

		// Must run before addPreferencesFromResource so the screen's entries are stored in
		// PREF_NAME rather than in the default preferences file, matching what
		// getAccountPreferences reads.
		getPreferenceManager().setSharedPreferencesName(PREF_NAME);
		addPreferencesFromResource(R.layout.prefs);

		// Setup the preference change listener
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Set up button click listeners
		setupClearAllScanRecordListener();

		Log.d(TAG, "PrefsActivity, onCreate RETURN");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "PrefsActivity, onResume ENTER");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "PrefsActivity, onStop ENTER");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "PrefsActivity, onDestroy ENTER");
	}

	/**
	 * Opens the same private file the settings screen writes; the static getters below pass
	 * MainTabActivity.mContext here, so they need that field to hold a context.
	 */
	public static SharedPreferences getAccountPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public boolean onPreferenceClick(Preference preference) {
		return true;
	}


	/**
	 * Reads the stored "version" (1 when absent) and, if it is below VERSION, logs the gap and
	 * stores VERSION; other entries are left untouched. For example a file without the key reads
	 * 1, 1 < 2, so 2 is written and later calls do nothing. Null settings are ignored.
	 */
	static void upgradePreferences(SharedPreferences settings) {
		if (settings != null) {
			int prefsVersion = settings.getInt("version", 1);
			if (prefsVersion < VERSION) {
				Log.d(TAG, "Settings version " + prefsVersion
						+ " Expected version " + VERSION);
				settings.edit().putInt("version", VERSION).commit();
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Log.d(TAG, "PrefsActivity, onSharedPreferenceChanged ENTER");
	}

	void setupClearAllScanRecordListener() {
		// Needs a preference with this key in the prefs resource; a click opens a YES/NO
		// confirmation and only YES deletes the saved scans.
		Preference enableClearScan = findPreference("enableClearSavedScan");

		enableClearScan.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {

				AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
						mContext);
				myAlertDialog.setTitle("--- Confirm ---");
				myAlertDialog
						.setMessage("Are you sure you want to clear all saved network scans?");

				myAlertDialog.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Removes every stored scan record through the helper taken from
								// MainTabActivity in onCreate, then confirms with a short toast.
								mDbHelper.DeleteAllScan();
								Toast.makeText(getBaseContext(),
										"Clear all saved network scans",
										Toast.LENGTH_SHORT).show();
							}
						});

				myAlertDialog.setNegativeButton("NO",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								return;
							}
						});

				myAlertDialog.show();
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	/**
	 * Returns the saved scan description, or "Unknown Network Location" when none is stored;
	 * nothing is written back.
	 */
	public static String getPrefScanDescription() {
		String descriptionStr;
		SharedPreferences prefs = getAccountPreferences(MainTabActivity.mContext);
		descriptionStr = prefs.getString("scanDescription", "Unknown Network Location");
		return descriptionStr;
	}
	
	// Remove leading and trailing white spaces
	public static String CleanUpString(String inStr) {
		// Remove the leading + sign if there is any
		if (inStr.startsWith("+")) {
			// The input must not be null. Only a '+' in the very first position is dropped, and
			// this happens before trimming, so " +5" keeps its sign.
			inStr = inStr.substring(1);
		}
		
		inStr = inStr.trim();
		inStr.replaceAll("\n", "");
		inStr.replaceAll("\r", "");
		
		StringBuffer sb = new StringBuffer();
		// Copies characters up to the first line feed or carriage return and drops that character
		// and everything after it; for "12\n34" the result is "12", and empty input gives an empty
		// string.
		for(int i = 0; i < inStr.length(); i++) {
			char c = inStr.charAt(i);
			int ascii_value = c;
			if (ascii_value == 0x0A || ascii_value == 0x0D) {
				// hit the return character
				break;
			} else {
				sb.append(c);
			}
		}
		
		return sb.toString();	
	}

	/**
	 * Returns the display refresh period in seconds, in 1..3600. A value that fails to parse or
	 * falls outside the range is replaced by "2" in the file and 2 is returned; for example "+10"
	 * becomes "10" and returns 10, while "0" and "abc" both return 2.
	 */
	public static int getPrefDisplayUpdatePeriod() {
		SharedPreferences prefs = getAccountPreferences(MainTabActivity.mContext);
		int ret_val;

		String periodStr;		
		
		periodStr = prefs.getString("displayUpdatePeriod", "2");
		
		// remove leading or trailing spaces if any
		periodStr = CleanUpString(periodStr);
		// Stores the cleaned text before validation, so a later read sees the trimmed form.
		prefs.edit().putString("displayUpdatePeriod", periodStr).commit();
		
		try {
			ret_val = Integer.parseInt(periodStr);
			if (ret_val < 1 || ret_val > 3600) {
				Log.e(TAG, "Error: display update period out of bound, revert to 2 seconds");
				prefs.edit().putString("displayUpdatePeriod", "2").commit();
				ret_val = 2;
			} 
		} catch (Exception ex) {
			Log.e(TAG, "Error: parseInt, period:" + periodStr + ", exception: " + ex.toString());
			prefs.edit().putString("displayUpdatePeriod", "2").commit();
			ret_val = 2;
		}
		
		return ret_val;
	}
	
	public static void setPrefLocationSpinnerPosition(int position) {
		SharedPreferences prefs = getAccountPreferences(MainTabActivity.mContext);
		prefs.edit().putInt("PreferLocationIndex", position).commit();
	}
	
	/**
	 * Returns the saved location spinner index, storing 0 on the first call when no index exists
	 * yet.
	 */
	public static int getPrefLocationSpinnerPosition() {
		int position = 0;
		SharedPreferences prefs = getAccountPreferences(MainTabActivity.mContext);
		
		if (!prefs.contains("PreferLocationIndex")) {
			prefs.edit().putInt("PreferLocationIndex", position).commit();
		} else {
			position = prefs.getInt("PreferLocationIndex", position);
		}
		return position;		
	}
	
	public static void setPref2_4GhzFlag(boolean flag) {
		SharedPreferences prefs = getAccountPreferences(MainTabActivity.mContext);
		prefs.edit().putBoolean("Prefer2_4GhzFlag", flag).commit();
	}
	
	/**
	 * Returns the 2.4 GHz preference, writing true on the first read when the key is absent so the
	 * default becomes a stored value.
	 */
	public static boolean getPref2_4GhzFlag() {
		boolean flag = true;
		SharedPreferences prefs = getAccountPreferences(MainTabActivity.mContext);
		
		if (!prefs.contains("Prefer2_4GhzFlag")) {
			prefs.edit().putBoolean("Prefer2_4GhzFlag", flag).commit();
		} else {
			flag = prefs.getBoolean("Prefer2_4GhzFlag", flag);
		}
		
		return flag;
	}
	
	public static void setPrefBriefScanResultFlag(boolean flag) {
		SharedPreferences prefs = getAccountPreferences(MainTabActivity.mContext);
		prefs.edit().putBoolean("PreferBriefScanResultFlag", flag).commit();
	}
	
	/**
	 * Same read-or-store-default pattern with default true; ScanActivity uses it to choose brief
	 * or verbose output.
	 */
	public static boolean getPrefBriefScanResultFlag() {
		boolean flag = true;
		SharedPreferences prefs = getAccountPreferences(MainTabActivity.mContext);
		
		if (!prefs.contains("PreferBriefScanResultFlag")) {
			prefs.edit().putBoolean("PreferBriefScanResultFlag", flag).commit();
		} else {
			flag = prefs.getBoolean("PreferBriefScanResultFlag", flag);
		}
		
		return flag;
	}
	
	public static void setPrefShortTermFlag(boolean flag) {
		SharedPreferences prefs = getAccountPreferences(MainTabActivity.mContext);
		prefs.edit().putBoolean("PreferShortTermFlag", flag).commit();
	}

	/**
	 * Same read-or-store-default pattern with default true.
	 */
	public static boolean getPrefShortTermFlag() {
		boolean flag = true;
		SharedPreferences prefs = getAccountPreferences(MainTabActivity.mContext);
		
		if (!prefs.contains("PreferShortTermFlag")) {
			prefs.edit().putBoolean("PreferShortTermFlag", flag).commit();
		} else {
			flag = prefs.getBoolean("PreferShortTermFlag", flag);
		}
		
		return flag;
	}

	/**
	 * Same read-or-store-default pattern with default true; no setter for this key is defined in
	 * this class.
	 */
	public static boolean getPrefGpsEnableFlag() {
		boolean flag = true;
		SharedPreferences prefs = getAccountPreferences(MainTabActivity.mContext);
		
		if (!prefs.contains("enableGpsLocationFlag")) {
			prefs.edit().putBoolean("enableGpsLocationFlag", flag).commit();
		} else {
			flag = prefs.getBoolean("enableGpsLocationFlag", flag);
		}
		
		return flag;
	}

}
