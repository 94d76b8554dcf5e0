/*
 * Runs the whole app under Robolectric as a single test and prints each tab's screen to standard
 * output. The fixture launches the app and gives a location fix; the scan file then fills the
 * shadow WifiManager before one scan broadcast stores its access points. Traffic counters are set,
 * the tab activities are built from the main activity's tab intents, and the counters rise between
 * two pauses, so the traffic tab can see bytes grow. The main looper is idled before the screens
 * are read.
 */
package com.cyletro.WifiOptimizer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Starts the app the way the device would, with Robolectric as its host: README's start command
 * runs it (mvn -B test -Dtest=StartApp [-Dscans=file]). It binds MyService, launches
 * MainTabActivity, gives a location fix, feeds a scan file's access points through the scan
 * broadcast, builds each tab's activity and prints what each screen shows.
 */
public class StartApp extends AppFixture {

	@Test
	public void start() throws Exception {
		MainTabActivity main = launch();

		// the device's part: a GPS fix, and the address its geocoder gives for it
		giveFix(42.52237388, -71.51653183, 70);

		// the radio's part: the access points of the scan file
		String scans = System.getProperty("scans", "stubs/scans.txt");
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String line : Files.readAllLines(Paths.get(scans))) {
			// Only a # at the very first column marks a comment; an indented # line is parsed as
			// data.
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			// Fields are split at a comma plus any following whitespace, in the order SSID, BSSID,
			// level, frequency, capabilities; a line with fewer than five fields or a non-integer
			// level or frequency throws and fails the run.
			String[] f = line.split(",\\s*");
			results.add(ShadowScanResult.newInstance(f[0], f[1], f[4], Integer.parseInt(f[2]), Integer.parseInt(f[3])));
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
		deliver(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		// The mobile counters stay at 0, so all traffic counts as Wi-Fi.
		ShadowTrafficStats.setTotalRxBytes(1000000);
		ShadowTrafficStats.setTotalTxBytes(200000);
		ShadowTrafficStats.setMobileRxBytes(0);
		ShadowTrafficStats.setMobileTxBytes(0);

		// the host's part: each tab's activity from its tab's intent
		Robolectric.buildActivity(ScanActivity.class, tabIntent(main, "SCAN")).setup();
		RssiChartActivity rssi = Robolectric.buildActivity(RssiChartActivity.class, tabIntent(main, "RSSI")).setup().get();
		RfChartActivity rf = Robolectric.buildActivity(RfChartActivity.class, tabIntent(main, "RF")).setup().get();
		TrafficChartActivity traffic = Robolectric.buildActivity(TrafficChartActivity.class, tabIntent(main, "TRAFFIC")).setup().get();
		Thread.sleep(2500);
		// Between the two pauses, received bytes grow by 2,500,000 and sent bytes by 250,000.
		ShadowTrafficStats.setTotalRxBytes(3500000);
		ShadowTrafficStats.setTotalTxBytes(450000);
		Thread.sleep(2500);
		ShadowLooper.idleMainLooper();

		// The scan text begins with a newline, so it starts on the line after the heading.
		System.out.println("=== SCAN ===" + ScanActivity.mWifiStatusTV.getText());
		System.out.println("=== RSSI at " + MainTabActivity.mCurrentLocationDescription + " ===");
		XYSeries bars = rssi.mDataset.getSeriesAt(0);
		for (int i = 0; i < bars.getItemCount(); i++) {
			System.out.println(rssi.mRenderer.getXTextLabel(bars.getX(i)) + ": " + bars.getY(i) + " dBm");
		}
		System.out.println("=== RF ===");
		printSeries(rf.mDataset);
		System.out.println("=== TRAFFIC ===");
		System.out.println(((TextView) traffic.findViewById(R.id.CurrentTraffic)).getText());
	}

	/**
	 * Prints one line per series: its title, then each point as a frequency in MHz and a level in
	 * dBm.
	 */
	static void printSeries(XYMultipleSeriesDataset dataset) {
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			StringBuilder points = new StringBuilder(series.getTitle() + ":");
			for (int i = 0; i < series.getItemCount(); i++) {
				points.append(" (" + series.getX(i) + " MHz, " + series.getY(i) + " dBm)");
			}
			System.out.println(points);
		}
	}
}
