/*
 * Shows every saved Wi-Fi scan from the database, grouped by location, in one text view that a
 * timer refreshes. startUpdateScanResult schedules a TimerTask whose run posts to a Handler, so
 * updateScanResults touches the views on the main thread; onStop and onDestroy cancel the shared
 * static Timer. A radio group chooses brief or verbose output and stores the choice in
 * preferences, which each refresh reads again. The email button sends the current text through a
 * send chooser.
 */
package com.cyletro.WifiOptimizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class ScanActivity extends Activity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private static final String TAG = "WifiOptimizer";
	/**
	 * Static so other code can reach the activity and its result view; both are reassigned in each
	 * onCreate.
	 */
	public static Context mContext;
	public static TextView mWifiStatusTV;
	private RadioGroup radioScanResultGroup;
	private RadioButton radioScanResultButton;
	private static DBHelper mDbHelper = null;
	/**
	 * Mirrors the stored brief-output preference; it is refreshed in onCreate, onResume and
	 * onCheckedChanged, while updateScanResults reads the preference directly.
	 */
	public static boolean mScanResultBriefFlag = true;
	/**
	 * Formats coordinates with at least one integer digit and exactly three decimals, e.g. 1.5 as
	 * "1.500".
	 */
	private DecimalFormat df = new DecimalFormat("##0.000");
	/**
	 * Shared by every instance; set to null after cancel because a cancelled Timer cannot take new
	 * tasks, and startUpdateScanResult makes a new one when it finds null.
	 */
	static Timer timer = null;
	/**
	 * Six labels indexed by the level from WifiManager.calculateSignalLevel, whose level count is
	 * taken from this array's length.
	 */
	static String [] mSignalStrength = { "Very Poor", "Poor", "Fair", "Good", "Excellent", "Super"};
	
	TimerTask mUpdateScanResultTask;
	/**
	 * Created with the activity on the main thread; timer ticks post through it so view updates do
	 * not run on the Timer thread.
	 */
	final Handler handler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_result);

		mContext = this;		
		mDbHelper = MainTabActivity.mDbHelper;

		radioScanResultGroup = (RadioGroup) findViewById(R.id.RadioScanResultGroup);
	
		mScanResultBriefFlag = PrefsActivity.getPrefBriefScanResultFlag();
		
		if (mScanResultBriefFlag) {
			radioScanResultGroup.check(R.id.radioResultBrief);
		} else {
			radioScanResultGroup.check(R.id.radioResultVerbo);
		}
		
		// Attached after the initial check() calls, so restoring the saved choice at startup does
		// not toast or write the preference again.
		radioScanResultGroup.setOnCheckedChangeListener(this);

		mWifiStatusTV = (TextView) findViewById(R.id.textScanResult);

		ImageButton emailButton = (ImageButton) findViewById(R.id.email);
		emailButton.setOnClickListener(this);

	    startUpdateScanResult();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;

	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the whole task to the background instead of finishing this activity;
			// other keys are reported as unhandled.
			this.moveTaskToBack(true);
	        handled = true;
	    }
	    return handled;
	}

	public void wifiScan(View view) {
		Toast.makeText(this, "On Click Clicked. Toast to scan!!!",
				Toast.LENGTH_LONG).show();
	}

	public void logWL16Counters(View view) {
		TrafficCounterObject tco;
		// Takes a fresh traffic snapshot and passes it, with the snapshot MyBroadcastReceiver kept
		// in mWifiAssocStartTco, to its display routine.
		tco = MyBroadcastReceiver.GetTrafficStats();
		MyBroadcastReceiver.DisplayTrafficAssociationTrafficStats(MyBroadcastReceiver.mWifiAssocStartTco, tco);		
	}

	public void logWifiConfigs(View view) {
		MyService.DisplayWifiConfig();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "ScanActivity, onResume()");	

		mDbHelper = MainTabActivity.mDbHelper;

	    mScanResultBriefFlag = PrefsActivity.getPrefBriefScanResultFlag();
		// Because the listener is already attached, a check() that changes the selection also runs
		// onCheckedChanged, which toasts and stores the same value.
		if (mScanResultBriefFlag) {
			radioScanResultGroup.check(R.id.radioResultBrief);
		} else {
			radioScanResultGroup.check(R.id.radioResultVerbo);
		}
		
		startUpdateScanResult();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "ScanActivity, onStop()");
		stopUpdateScanResult();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "ScanActivity, onDestroy()");
		stopUpdateScanResult();
	}

	public void startUpdateScanResult() {
		mUpdateScanResultTask = new TimerTask() {
			@Override
			public void run() {
				// The Timer runs on its own thread, so the refresh is posted to the Handler, and
				// the open-database check is repeated on each tick so a closed helper is skipped.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Scan Result Timer set off");
						mDbHelper = MainTabActivity.mDbHelper;
						if (mDbHelper != null && mDbHelper.isOpen()) {
							updateScanResults();
						} else {
							Log.d(TAG, "Scan result database closed, return");
						}
					}
				});
			}
		};

		if (timer == null) {
			timer = new Timer();
		}
		
		// The preference is in seconds (1..3600), so a stored 2 gives a first run after 100 ms and
		// then one every 2000 ms.
		int update_period = PrefsActivity.getPrefDisplayUpdatePeriod();
		update_period *= 1000;
		
		timer.schedule(mUpdateScanResultTask, 100, update_period);
	}

	public static void stopUpdateScanResult() {
		Log.d(TAG, "Scan timer canceled");
		// Cancelling discards every task on this shared timer, including any scheduled by another
		// instance.
		if (timer != null)
			timer.cancel();
		timer = null;
	}
	
	private void updateScanResults() {
		synchronized(this) {		
			
			String logMsg;
			// Read on each refresh, so a radio change shows from the next tick.
			boolean briefFlag = PrefsActivity.getPrefBriefScanResultFlag();

			mDbHelper = MainTabActivity.mDbHelper;
			
			// the database may not exist yet or may already be closed
			if (mDbHelper != null && mDbHelper.isOpen()) {
				Cursor lc = mDbHelper.GetUniqueLocationScanCursor();
				
				// A non-empty location cursor clears the text and rebuilds it from scratch; an
				// empty or null one keeps the old text and shows a waiting toast.
				if (lc != null && lc.getCount() != 0) {
					mWifiStatusTV.setText("");
					int locationCount = lc.getCount();
					for (int l=0; l < locationCount; l++) {
						lc.moveToPosition(l);
						String Desc = mDbHelper.GetDescription(lc);
						String locationDesc = "\nLocation: " + Desc + "\n";
						mWifiStatusTV.append(locationDesc);
						
						// Each location header is followed by the scans stored under its
						// description; a null cursor adds only a blank line.
						Cursor c = mDbHelper.GetScanCursorGivenLocation(Desc);
						
						if (c == null) {
							mWifiStatusTV.append("\n");
						} else {
							int count = c.getCount();
							
							for (int i = 0; i < count; i++) {
								c.moveToPosition(i);
								ScanObject obj = mDbHelper.GetScanObjectAtCursor(c);
								
								if (briefFlag) {
									logMsg = "SSID: " + obj.Ssid + ", Channel: " + obj.Channel + ", RSSI: " + obj.Rssi + "\n";
									mWifiStatusTV.append(logMsg);
								} else {
									// With six labels, calculateSignalLevel returns 0 to 5, which
									// indexes mSignalStrength directly; e.g. level 3 prints
									// "Good".
									int levels = mSignalStrength.length;
									int rssiLevel = WifiManager.calculateSignalLevel(obj.Rssi, levels);
									
									mWifiStatusTV.append(" SSID: " + obj.Ssid + "\n");
									mWifiStatusTV.append("   BSSID: " + obj.Bssid + "\n");
									mWifiStatusTV.append("   Channel: " + obj.Channel + "\n");
									mWifiStatusTV.append("   RSSI: " + obj.Rssi + " dBm\n");
									mWifiStatusTV.append("   RSSI Level (0-5): " + rssiLevel + "\n");
									mWifiStatusTV.append("   Signal Strength: " + mSignalStrength[rssiLevel] + "\n");
									mWifiStatusTV.append("   Capabilities: " + obj.Capabilities + "\n");
									mWifiStatusTV.append("   Latitude: " + df.format(obj.Latitude) + "\n");
									mWifiStatusTV.append("   Longitude: " + df.format(obj.Longitude) + "\n");
								}
							}
							// release cursor
							c.close();
						}
					}
					// Each scan cursor is closed after its location and the location cursor after
					// the loop, so a completed refresh leaves no cursor open.
					lc.close();
				} else {
					Toast.makeText(getBaseContext(), "Waiting for scan result", Toast.LENGTH_SHORT).show();
					if (lc != null) {
						lc.close();
					}
				}				
			} else {
				Log.d(TAG, "warning database is not open, return");
			}			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// delegate to the hosting tab activity if there is one
		return getParent() != null ? getParent().onCreateOptionsMenu(menu) : true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return getParent() != null ? getParent().onMenuItemSelected(featureId, item) : true;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int selectedId = group.getCheckedRadioButtonId();
		radioScanResultButton =  (RadioButton) findViewById(selectedId);
		Toast.makeText(this, radioScanResultButton.getText(), Toast.LENGTH_SHORT).show();
		
		// Any checked button other than the brief one counts as verbose.
		if (radioScanResultButton.getId() == R.id.radioResultBrief) {
			mScanResultBriefFlag = true;
		} else {
			mScanResultBriefFlag = false;
		}
		
		PrefsActivity.setPrefBriefScanResultFlag(mScanResultBriefFlag);
	}
	
	private void processEmailOption() {
		// Sends exactly what the view currently shows, so the brief or verbose choice and the last
		// refresh decide the body.
		String msgBody = mWifiStatusTV.getText().toString();

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "WifiOptimizer Data");
		// The message/rfc822 type limits the chooser to apps that handle mail.
		sendIntent.setType("message/rfc822");

		startActivity(Intent.createChooser(sendIntent, "Account:"));
	}

	// Handle button clicks
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.email: {
			processEmailOption();
			break;
		}
		}
	}


}
