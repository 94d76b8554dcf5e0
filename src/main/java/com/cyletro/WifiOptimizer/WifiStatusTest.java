/*
 * Formats the current time as year/month/day hours:minutes:seconds on a 24-hour clock; Locale.US
 * keeps the digits ASCII whatever the device locale.
 */
package com.cyletro.WifiOptimizer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps for the Wi-Fi status logs of MyService and MyBroadcastReceiver.
 */
public class WifiStatusTest {

	// Current date and time, e.g. "2013/05/21 14:03:27"
	public static String getDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		return dateFormat.format(new Date());
	}
}
