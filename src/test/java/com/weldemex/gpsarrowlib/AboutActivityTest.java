/*
 * Drives the about screen through Robolectric from a freshly started main activity. The tests
 * check how it is opened from main's menu, the lite version, title and text it shows, and where
 * its rate and upgrade buttons lead. They also cover back and up navigation, and the upgrade menu
 * item that skips the about screen. Each test builds its phone state in setUp and clears it in
 * tearDown.
 */
package com.weldemex.gpsarrowlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NavUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldemex.gpsarrowlite.MainActivity;
import com.weldemex.gpsarrowlite.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	private static final Uri LITE = Uri.parse("market://details?id=com.weldemex.gpsarrowlite");
	private static final Uri PRO = Uri.parse("market://details?id=com.weldemex.gpsarrowpro");

	private MainActivity main;

	@Before
	public void setUp() {
		Phone.setUp();
		Phone.usedBefore(0);
		main = Phone.start(null);
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/**
	 * Clicks the item on main, checks that the next started intent targets AboutActivity, then
	 * builds the activity from that same intent so it runs with whatever the menu put into it.
	 */
	private AboutActivity open(int menuItem) {
		shadowOf(main).clickMenuItem(menuItem);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), opened.getComponent().getClassName());
		return Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
	}

	private static void assertStore(Uri page, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(page, intent.getData());
	}

	@Test
	public void aboutShowsTheLiteTextAndLinksToTheStore() {
		// The home item on main opens the about screen too.
		AboutActivity about = open(android.R.id.home);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.textView_version)).getText().toString());
		assertEquals(about.getString(R.string.About_title_lite), ((TextView) about.findViewById(R.id.textView_AboutTitle)).getText().toString());
		assertEquals(about.getString(R.string.About_message_lite), ((TextView) about.findViewById(R.id.textView_AboutText)).getText().toString());

		about.findViewById(R.id.button_rate).performClick();
		assertStore(LITE, shadowOf(about).getNextStartedActivity());
		// The upgrade button is taken as the layout's last child, so this depends on it staying
		// last in the layout.
		RelativeLayout layout = (RelativeLayout) about.findViewById(R.id.relativeLayout1);
		Button upgrade = (Button) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals(about.getString(R.string.ButtonUpgrade), upgrade.getText().toString());
		upgrade.performClick();
		assertStore(PRO, shadowOf(about).getNextStartedActivity());

		// Back on the about screen finishes it.
		about.onBackPressed();
		assertTrue(about.isFinishing());
	}

	@Test
	public void upFromTheAboutMenuReturnsToMain() {
		AboutActivity about = open(R.id.menu_about);
		// Robolectric's activity manager does not carry out navigateUpTo; the up intent is the manifest parent.
		assertTrue(about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		// Only the manifest parent is checked, since the navigation itself is not carried out.
		assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(about).getComponent().getClassName());
	}

	@Test
	public void upgradeMenuOpensTheProStorePage() {
		// On main the upgrade item goes straight to the pro store page, with no about screen in
		// between.
		shadowOf(main).clickMenuItem(R.id.menu_upgrade);
		assertStore(PRO, shadowOf(main).getNextStartedActivity());
	}
}
