/*
 * Hands the donation URL from the string resources to whatever app views it, then finishes at
 * once.
 */
package com.cyletro.WifiOptimizer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened from the Donate menu: shows the donation page in the browser and finishes.
 */
public class PaypalDonateActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.donate_url)));
		startActivity(browserIntent);
		// Finishing leaves nothing of this screen on the back stack when the user returns.
		finish();
	}
}
