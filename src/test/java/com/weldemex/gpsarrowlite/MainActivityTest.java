package com.weldemex.gpsarrowlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.app.ActionBar;
import android.widget.RadioButton;

import com.weldemex.gpsarrowlib.MySharedPreferences;
import com.weldemex.gpsarrowlib.NonSwipeableViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@Test
	public void startsWithThreeTabsAndAsksForUnits() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowLooper.idleMainLooper();

		ActionBar bar = activity.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("GPS info", bar.getTabAt(0).getText());
		assertEquals("Destinations", bar.getTabAt(1).getText());
		assertEquals("Navigation", bar.getTabAt(2).getText());
		assertNotNull(activity.findViewById(R.id.adMobView));
		assertEquals(3, ((NonSwipeableViewPager) activity.findViewById(1)).getAdapter().getCount());

		AlertDialog units = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((RadioButton) units.findViewById(R.id.radioButton_imperial)).setChecked(true);
		units.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, new MySharedPreferences(activity).getPrefUnits());
		controller.pause().stop().destroy();
	}
}
