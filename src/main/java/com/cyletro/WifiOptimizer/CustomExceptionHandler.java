/*
 * Crash handling in three steps, all run on the crashing thread. The stack trace is rendered to
 * text and saved under a name made from the current second. It is then posted as a form to the
 * given URL when one is set, and only after that passed to whichever default handler existed when
 * this object was built. Both outputs catch and log their own failures, so a full disk or an
 * unreachable server never stops the trace reaching the previous handler.
 */
package com.cyletro.WifiOptimizer;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Crash reporter: an uncaught exception's stack trace is written to a time-stamped file in
 * localPath and posted to url (when url is not null), then handed to the handler that was the
 * default before this one.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "WifiOptimizer";

	/**
	 * Captured in the constructor, so the object must be built before it is installed as the
	 * default; built after, it would capture itself and call itself without end.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private String mLocalPath;
	private String mUrl;

	public CustomExceptionHandler(String localPath, String url) {
		mLocalPath = localPath;
		mUrl = url;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		StringWriter result = new StringWriter();
		e.printStackTrace(new PrintWriter(result));
		String stacktrace = result.toString();
		// Names are unique only to the second: a second crash within the same second rewrites the
		// same file, since FileWriter truncates it.
		String filename = timestamp + ".stacktrace";

		writeToFile(stacktrace, filename);
		if (mUrl != null) {
			sendToServer(stacktrace, filename);
		}

		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(t, e);
		}
	}

	private void writeToFile(String stacktrace, String filename) {
		try {
			File dir = new File(mLocalPath);
			dir.mkdirs();
			FileWriter writer = new FileWriter(new File(dir, filename));
			writer.write(stacktrace);
			writer.close();
		} catch (IOException ex) {
			Log.e(TAG, "Crash report not written, exception: " + ex.toString());
		}
	}

	private void sendToServer(String stacktrace, String filename) {
		try {
			String body = "filename=" + URLEncoder.encode(filename, "UTF-8")
					+ "&stacktrace=" + URLEncoder.encode(stacktrace, "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// getResponseCode completes the request and waits for the reply; the status is only
			// logged, never checked.
			Log.d(TAG, "Crash report posted, response: " + connection.getResponseCode());
			connection.disconnect();
		} catch (Exception ex) {
			Log.e(TAG, "Crash report not posted, exception: " + ex.toString());
		}
	}
}
