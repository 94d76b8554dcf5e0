/*
 * Every display update period, draws one triangular line per access point stored for the current
 * location and band. Each line peaks at the channel's centre frequency at its RSSI, with feet 10
 * MHz either side at -100 dBm. A static Timer fires a TimerTask whose work is posted through the
 * UI-thread Handler; each tick refetches the shared DBHelper from MainTabActivity, skips itself
 * while the database is closed, and rebuilds the whole dataset. The location comes from
 * MainTabActivity.mCurrentLocationDescription, which the RSSI tab keeps current, and the band
 * comes from the 2.4 GHz preference.
 */
package com.cyletro.WifiOptimizer;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * RF tab: the access points of the location and band chosen on the RSSI tab over frequency, each
 * a peak as high as its RSSI across its 20 MHz channel, so overlapping channels show.
 */
public class RfChartActivity extends Activity {

	private static final String TAG = "WifiOptimizer";

	final Handler handler = new Handler();
	TimerTask mUpdateRfChartTask;
	/**
	 * Static, so every instance shares it; it is nulled on stop because a cancelled Timer rejects
	 * further schedule calls with IllegalStateException.
	 */
	static Timer timer = null;
	private static DBHelper mDbHelper = null;

	static final double RSSI_FLOOR = -100; // dBm, the foot of each peak
	static final double CHANNEL_HALF_WIDTH = 10; // MHz, half of a 20 MHz channel
	static final int[] mColors = { Color.BLUE, Color.GREEN, Color.RED, Color.MAGENTA, Color.CYAN, Color.YELLOW };

	GraphicalView mChartView;
	XYMultipleSeriesDataset mDataset;
	XYMultipleSeriesRenderer mRenderer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDbHelper = MainTabActivity.mDbHelper;

		mDataset = new XYMultipleSeriesDataset();
		mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.setXTitle("Frequency (MHz)");
		mRenderer.setYTitle("RSSI (dBm)");
		mRenderer.setShowGrid(true);

		mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
		setContentView(mChartView);

		startUpdateRfChart();
	}

	public void startUpdateRfChart() {
		mUpdateRfChartTask = new TimerTask() {
			@Override
			public void run() {
				// The chart is rebuilt on the thread that created the handler, the UI thread.
				handler.post(new Runnable() {
					public void run() {
						Log.d(TAG, "Rf Chart Timer set off");
						mDbHelper = MainTabActivity.mDbHelper;
						if (mDbHelper == null || mDbHelper.isOpen() == false) {
							Log.d(TAG, "Rf Chart database closed, return");
							return;
						}
						updateRfChart();
					}
				});
			}
		};

		// stopUpdateRfChart cancels and nulls the shared timer, so a new one is made here.
		if (timer == null) {
			timer = new Timer();
		}

		int update_period = PrefsActivity.getPrefDisplayUpdatePeriod();
		// The preference is taken as seconds: a period of 5 gives a first run 100 ms after
		// scheduling and then one every 5000 ms.
		update_period *= 1000;

		timer.schedule(mUpdateRfChartTask, 100, update_period);
	}

	public static void stopUpdateRfChart() {
		Log.d(TAG, "Rf chart timer canceled");
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	void updateRfChart() {
		Cursor lc = mDbHelper.GetUniqueLocationScanCursor();
		// With no stored scans the previous chart stays as drawn and only a toast is shown.
		if (lc == null || lc.getCount() == 0) {
			Toast.makeText(getBaseContext(), "Waiting for scan result", Toast.LENGTH_SHORT).show();
			if (lc != null) {
				lc.close();
			}
			return;
		}
		// Until the RSSI tab has chosen a location, its saved spinner position is taken.
		if (MainTabActivity.mCurrentLocationDescription == null) {
			// The saved position is clamped to the last row: a saved 4 with three locations reads
			// row 2.
			lc.moveToPosition(Math.min(PrefsActivity.getPrefLocationSpinnerPosition(), lc.getCount() - 1));
			MainTabActivity.mCurrentLocationDescription = mDbHelper.GetDescription(lc);
		}
		lc.close();

		boolean band2_4Ghz = PrefsActivity.getPref2_4GhzFlag();
		Cursor c;
		if (band2_4Ghz) {
			c = mDbHelper.GetScan2_4GhzCursorGivenLocation(MainTabActivity.mCurrentLocationDescription);
		} else {
			c = mDbHelper.GetScan5_0GhzCursorGivenLocation(MainTabActivity.mCurrentLocationDescription);
		}

		// Every series and its renderer are dropped and re-added each tick, so the two lists stay
		// paired by index.
		mDataset.clear();
		mRenderer.removeAllRenderers();
		if (c != null) {
			int count = c.getCount();
			for (int i = 0; i < count; i++) {
				c.moveToPosition(i);
				ScanObject obj = mDbHelper.GetScanObjectAtCursor(c);
				Integer frequency = MyService.getFrequencyFromChannel(obj.Channel);
				if (frequency == null) {
					// A channel with no known frequency gives no series, but it still uses up its
					// row index for the colour.
					continue;
				}
				XYSeries series = new XYSeries(obj.Ssid);
				series.add(frequency - CHANNEL_HALF_WIDTH, RSSI_FLOOR);
				series.add(frequency, obj.Rssi);
				// For a frequency of 2437 MHz at -55 dBm the points are (2427, -100), (2437, -55)
				// and (2447, -100).
				series.add(frequency + CHANNEL_HALF_WIDTH, RSSI_FLOOR);
				mDataset.addSeries(series);

				XYSeriesRenderer rendererSeries = new XYSeriesRenderer();
				// Colours cycle by cursor row, not by series: row 7 takes mColors[1], green.
				rendererSeries.setColor(mColors[i % mColors.length]);
				mRenderer.addSeriesRenderer(rendererSeries);
			}
			c.close();
		}

		// Range order is minX, maxX, minY, maxY.
		if (band2_4Ghz) {
			mRenderer.setRange(new double[] {2400, 2495, RSSI_FLOOR, 0});
		} else {
			mRenderer.setRange(new double[] {5170, 5835, RSSI_FLOOR, 0});
		}
		mChartView.repaint();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "RfChartActivity, onResume()");
		mDbHelper = MainTabActivity.mDbHelper;
		startUpdateRfChart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "RfChartActivity, onStop()");
		stopUpdateRfChart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "RfChartActivity, onDestroy()");
		stopUpdateRfChart();
	}
}
