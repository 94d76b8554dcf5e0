package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTabHost;

public class MainTabActivityTest extends AppFixture {

	@Test
	public void launchShowsFourTabsOpensDatabaseAndBindsService() {
		MainTabActivity main = launch();
		String[] names = { "RSSI", "SCAN", "RF", "TRAFFIC" };
		Class<?>[] screens = { RssiChartActivity.class, ScanActivity.class, RfChartActivity.class, TrafficChartActivity.class };
		for (int i = 0; i < names.length; i++) {
			ShadowTabHost.ShadowTabSpec tab = shadowOf(shadowOf(main.mTabHost).getSpecByTag(names[i]));
			assertEquals(names[i], ((TextView) tab.getIndicatorAsView().findViewById(R.id.tabsText)).getText().toString());
			assertNotNull(((ImageView) tab.getIndicatorAsView().findViewById(R.id.tabsIcon)).getDrawable());
			assertEquals(screens[i].getName(), tab.getContentAsIntent().getComponent().getClassName());
		}
		assertTrue(MainTabActivity.mDbHelper.isOpen());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
		assertTrue(ShadowLog.getLogsForTag("WifiOptimizer").stream().anyMatch(l -> l.msg.equals("Connected to background service")));
	}

	@Test
	public void menuOpensPreferencesHelpAndDonationPage() {
		MainTabActivity main = launch();
		shadowOf(main).clickMenuItem(6);
		assertEquals(PrefsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		shadowOf(main).clickMenuItem(2);
		Intent help = shadowOf(app).getNextStartedActivity();
		ViewGroup helpContent = (ViewGroup) Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(android.R.id.content);
		assertEquals(main.getString(R.string.help_message), ((TextView) helpContent.getChildAt(0)).getText().toString());

		shadowOf(main).clickMenuItem(7);
		Intent donate = shadowOf(app).getNextStartedActivity();
		PaypalDonateActivity donation = Robolectric.buildActivity(PaypalDonateActivity.class, donate).setup().get();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(main.getString(R.string.donate_url), browser.getDataString());
		assertTrue(donation.isFinishing());
	}

	@Test
	public void aboutDialogTitleCarriesTheVersionName() {
		MainTabActivity main = launch();
		shadowOf(main).clickMenuItem(1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("WifiOptimizer v.1.0", shadowOf(about).getTitle().toString());
	}
}
