/*
 * Shows the help text as a single TextView that fills the screen, with no layout file.
 */
package com.cyletro.WifiOptimizer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Help screen opened from the Help menu.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView helpText = new TextView(this);
		helpText.setText(R.string.help_message);
		setContentView(helpText);
	}
}
