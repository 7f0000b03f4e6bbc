/*
 * Covers how MainActivity starts: tabs and pager on a fresh install, the first-run units dialog,
 * the one-time popup for users who already have units stored, and starting when a plain file takes
 * the folder's path. Unlike the other tests, setUp skips usedBefore, so each test decides what the
 * preferences hold.
 */
package com.weldemex.gpsarrowlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.app.ActionBar;
import android.widget.RadioButton;

import com.weldemex.gpsarrowlib.MySharedPreferences;
import com.weldemex.gpsarrowlib.NonSwipeableViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/**
	 * The popup is recognised by its rate button among every dialog shown so far.
	 */
	private static boolean liteLimitPopupShown() {
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.findViewById(R.id.button_rate) != null) return true;
		return false;
	}

	@Test
	public void freshInstallStartsWithThreeTabsAndStoresTheChosenUnits() {
		MainActivity activity = Phone.start(null);

		ActionBar bar = activity.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("GPS info", bar.getTabAt(0).getText());
		assertEquals("Destinations", bar.getTabAt(1).getText());
		assertEquals("Navigation", bar.getTabAt(2).getText());
		assertEquals(activity.getString(R.string.SubTitle), bar.getSubtitle());
		// The pager is found by view id 1.
		NonSwipeableViewPager pager = (NonSwipeableViewPager) activity.findViewById(1);
		assertEquals(3, pager.getAdapter().getCount());
		// Paging stays off on the first tab and is turned on after switching to Destinations.
		assertEquals(false, pager.getPagingEnabled());
		assertNotNull(activity.findViewById(R.id.adMobView));

		AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) units.findViewById(R.id.radioButton_imperial)).setChecked(true);
		units.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, new MySharedPreferences(activity).getPrefUnits());
		assertEquals(false, liteLimitPopupShown());
		bar.setSelectedNavigationItem(1);
		assertEquals(true, pager.getPagingEnabled());

		Phone.tearDown();
		// Clearing the dialog history between starts makes assertNull mean that the second start
		// showed no dialog at all.
		ShadowDialog.reset();
		Phone.start(null);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void updatingUserSeesTheRemovedLiteLimitPopupOnce() {
		// Units are stored but the run-once flag is left untouched, so the popup shows on this
		// start and not on the next.
		new MySharedPreferences(RuntimeEnvironment.getApplication()).setPrefUnits(0);
		Phone.start(null);
		assertEquals(true, liteLimitPopupShown());

		Phone.tearDown();
		ShadowDialog.reset();
		Phone.start(null);
		assertEquals(false, liteLimitPopupShown());
	}

	@Test
	public void aFileWhereTheFolderShouldBeStillStarts() throws Exception {
		File folder = Phone.FOLDER;
		// The folder is empty after setUp, so it can be deleted and replaced by a plain file; the
		// app must still start with an empty list.
		folder.delete();
		try {
			assertTrue(folder.createNewFile());
			Phone.usedBefore(0);
			Phone.start(null);
			assertEquals(0, FragmentDestinationList.mAdapter.getCount());
		} finally {
			// Removes the file so the next setUp can create the folder again.
			folder.delete();
		}
	}
}
