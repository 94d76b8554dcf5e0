/*
 * Shows a bar chart of RSSI per access point for one location and band, refreshed on a static
 * Timer whose task posts to the UI-thread Handler, as on the RF tab. Each tick rereads the list of
 * stored locations and rebuilds the location spinner only when that list changed. It then takes
 * the spinner's choice as MainTabActivity.mCurrentLocationDescription, which the RF tab also
 * reads, and fills the single series with one bar per access point at x = 1, 2, 3 and so on,
 * labelled by SSID. The band radio buttons and the spinner write their choices to the preferences,
 * which the next tick and the next launch read back.
 */
package com.cyletro.WifiOptimizer;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * RSSI tab: one bar per access point saved at the chosen location, in the chosen band, rebuilt
 * on a timer every display update period.
 */
public class RssiChartActivity extends Activity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

	private static final String TAG = "WifiOptimizer";

	final Handler handler = new Handler();
	TimerTask mUpdateRssiChartTask;
	static Timer timer = null;
	private static DBHelper mDbHelper = null;

	private Spinner mLocationSpinner;
	private RadioGroup radioBandGroup;
	String[] mLocationList = null;

	GraphicalView mChartView;
	XYMultipleSeriesDataset mDataset;
	XYSeries mRssiSeries;
	XYMultipleSeriesRenderer mRenderer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rssi_chart);

		mDbHelper = MainTabActivity.mDbHelper;

		mLocationSpinner = (Spinner) findViewById(R.id.locationSpinner);
		mLocationSpinner.setOnItemSelectedListener(this);

		radioBandGroup = (RadioGroup) findViewById(R.id.RadioBandGroup);
		// Checked before the listener is attached, so this first check does not write the
		// preference back.
		checkBandButton();
		radioBandGroup.setOnCheckedChangeListener(this);

		setupDisplay();
		startUpdateRssiChart();
	}

	void checkBandButton() {
		if (PrefsActivity.getPref2_4GhzFlag()) {
			radioBandGroup.check(R.id.band_2_4ghz);
		} else {
			radioBandGroup.check(R.id.band_5_0ghz);
		}
	}

	void setupDisplay() {
		mDataset = new XYMultipleSeriesDataset();
		mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.setXTitle("Access point");
		mRenderer.setYTitle("RSSI (dBm)");
		// the x axis shows the SSID labels only
		mRenderer.setXLabels(0);
		mRenderer.setShowGrid(true);

		XYSeriesRenderer rssiRendererSeries = new XYSeriesRenderer();
		rssiRendererSeries.setColor(Color.BLUE);
		mRenderer.addSeriesRenderer(rssiRendererSeries);

		mRssiSeries = new XYSeries("RSSI");
		// mRssiSeries stays in the dataset for the activity's whole life; each update clears and
		// refills it rather than replacing it.
		mDataset.addSeries(mRssiSeries);

		mChartView = ChartFactory.getBarChartView(this, mDataset, mRenderer, BarChart.Type.DEFAULT);
		LinearLayout l = (LinearLayout) findViewById(R.id.RssiChart);
		l.addView(mChartView);
	}

	public void startUpdateRssiChart() {
		mUpdateRssiChartTask = new TimerTask() {
			@Override
			public void run() {
				// The chart is rebuilt on the thread that created the handler, the UI thread.
				handler.post(new Runnable() {
					public void run() {
						Log.d(TAG, "Rssi Chart Timer set off");
						mDbHelper = MainTabActivity.mDbHelper;
						if (mDbHelper == null || mDbHelper.isOpen() == false) {
							Log.d(TAG, "Rssi Chart database closed, return");
							return;
						}
						updateRssiChart();
					}
				});
			}
		};

		// stopUpdateRssiChart cancels and nulls the shared timer, so a new one is made here.
		if (timer == null) {
			timer = new Timer();
		}

		int update_period = PrefsActivity.getPrefDisplayUpdatePeriod();
		update_period *= 1000;

		timer.schedule(mUpdateRssiChartTask, 100, update_period);
	}

	public static void stopUpdateRssiChart() {
		Log.d(TAG, "Rssi chart timer canceled");
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	void updateRssiChart() {
		Cursor lc = mDbHelper.GetUniqueLocationScanCursor();
		if (lc == null || lc.getCount() == 0) {
			Toast.makeText(getBaseContext(), "Waiting for scan result", Toast.LENGTH_SHORT).show();
			if (lc != null) {
				lc.close();
			}
			return;
		}

		// The list is rebuilt on every tick and compared with mLocationList below;
		// isLocationListTheSame reports false when either list is null, so the first tick always
		// builds the adapter.
		String[] locationList = new String[lc.getCount()];
		for (int l = 0; l < locationList.length; l++) {
			lc.moveToPosition(l);
			locationList[l] = mDbHelper.GetDescription(lc);
		}
		lc.close();

		// The spinner is rebuilt only when the saved locations changed, so the choice stays put.
		if (!MainTabActivity.isLocationListTheSame(mLocationList, locationList)) {
			mLocationList = locationList;
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mLocationList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mLocationSpinner.setAdapter(adapter);

			// The place chosen now keeps its choice where the new list holds it
			int position = Arrays.asList(mLocationList).indexOf(MainTabActivity.mCurrentLocationDescription);
			// With the new list {Home, Cafe}, a current "Cafe" keeps position 1. A current "Lab"
			// that is not in the list falls back to the saved position, and a saved 4 lies past
			// the end and becomes 0.
			if (position < 0) {
				position = PrefsActivity.getPrefLocationSpinnerPosition();
			}
			if (position >= mLocationList.length) {
				position = 0;
			}
			mLocationSpinner.setSelection(position);
		}
		// Read back from the spinner, so the value always names an entry of mLocationList.
		MainTabActivity.mCurrentLocationDescription = mLocationList[mLocationSpinner.getSelectedItemPosition()];

		Cursor c;
		if (PrefsActivity.getPref2_4GhzFlag()) {
			c = mDbHelper.GetScan2_4GhzCursorGivenLocation(MainTabActivity.mCurrentLocationDescription);
		} else {
			c = mDbHelper.GetScan5_0GhzCursorGivenLocation(MainTabActivity.mCurrentLocationDescription);
		}

		mRssiSeries.clear();
		mRenderer.clearXTextLabels();
		// A null cursor leaves the series cleared and the x range as it was.
		if (c != null) {
			int count = c.getCount();
			for (int i = 0; i < count; i++) {
				c.moveToPosition(i);
				ScanObject obj = mDbHelper.GetScanObjectAtCursor(c);
				// Bars start at x = 1 so the range can leave an empty slot on each side: three
				// access points give x 1 to 3 in a range of 0 to 4.
				mRssiSeries.add(i + 1, obj.Rssi);
				mRenderer.addXTextLabel(i + 1, obj.Ssid);
			}
			c.close();
			// Range order is minX, maxX, minY, maxY.
			mRenderer.setRange(new double[] {0, count + 1, -100, 0});
		}
		mChartView.repaint();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "RssiChartActivity, onResume()");
		mDbHelper = MainTabActivity.mDbHelper;
		// Brings the radio buttons into line with the band preference, which may have been changed
		// while this tab was away.
		checkBandButton();
		startUpdateRssiChart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "RssiChartActivity, onStop()");
		stopUpdateRssiChart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "RssiChartActivity, onDestroy()");
		stopUpdateRssiChart();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the preference changes here; the chart switches band on the next tick, up to one
		// update period later.
		PrefsActivity.setPref2_4GhzFlag(checkedId == R.id.band_2_4ghz);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Saved so that the next launch, and the RF tab before this tab has run, start at the same
		// location.
		PrefsActivity.setPrefLocationSpinnerPosition(position);
		MainTabActivity.mCurrentLocationDescription = mLocationList[position];
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
