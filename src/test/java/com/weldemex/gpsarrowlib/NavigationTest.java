/*
 * Robolectric tests of the navigation screen. Fixes, compass readings and list taps go in through
 * the Phone helper, and the tests read back the arrow angle, the texts shown, the stored last
 * destination and the arrow view's centre pixel. Native graphics mode makes the arrow view draw
 * real pixels into a bitmap. The phone sits east of the tower, so the destination bearing is a
 * little north of west.
 */
package com.weldemex.gpsarrowlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.weldemex.gpsarrowlite.FragmentNavigation;
import com.weldemex.gpsarrowlite.MainActivity;
import com.weldemex.gpsarrowlite.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

	/**
	 * The phone sits slightly east and south of the tower.
	 */
	private static final double LAT = 48.8530, LON = 2.3499; // where the phone is
	private static final double TOWER_LAT = 48.8584, TOWER_LON = 2.2945;

	private MainActivity main;

	@Before
	public void setUp() {
		Phone.setUp();
		Phone.usedBefore(0);
		Phone.addCompass();
		main = Phone.start(null);
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/**
	 * Stores Tower, refreshes the list and taps position 1, the row the tests use for it.
	 */
	private void tapTower() {
		Storage.Save("Tower", TOWER_LON, TOWER_LAT, 0, "", false);
		MainActivity.updateList();
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * bearingTo returns -180 to 180; adding 360 and taking modulo 360 maps it into 0 to 359.
	 */
	private static int bearingToTower() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		Location tower = new Location("");
		tower.setLatitude(TOWER_LAT);
		tower.setLongitude(TOWER_LON);
		return Math.round((here.bearingTo(tower) + 360) % 360);
	}

	/**
	 * Sends a GPS fix at the phone's place with a course and a speed.
	 */
	private static void moving(float bearing, float metresPerSecond) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LAT);
		location.setLongitude(LON);
		location.setBearing(bearing);
		location.setSpeed(metresPerSecond);
		Phone.fix(location);
	}

	/** The colour the arrow view draws in its centre: green for the arrow, red for the compass. */
	private static int centreColour() {
		MyArrowView view = FragmentNavigation.mArrowView;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	@Test
	public void arrowFollowsTheGpsBearingToTheDestination() {
		tapTower();
		moving(350, 10);
		// While moving, the arrow is the bearing to the tower minus the course. For a bearing near
		// 278 that is about (278 - 350 + 360) % 360 = 288.
		int expected = (bearingToTower() - 350 + 360) % 360;
		assertEquals(expected, FragmentNavigation.arrowAngle, 1);
		assertEquals(FragmentNavigation.arrowAngle, FragmentNavigation.mArrowView.arrowDirection);
		assertTrue(FragmentNavigation.mArrowView.arrowInit);
		assertEquals(Color.rgb(46, 204, 64), centreColour());
		// 10 m/s is 36 km/h, and a course of 350 is shown as N.
		assertEquals("36 km/h", text(R.id.text_actualSpeed));
		assertEquals("N", text(R.id.text_actualDirection));
		assertTrue(text(R.id.text_actualDistance).endsWith(" km"));

		moving(90, 1);
		// 1 m/s is 3.6 km/h, shown as "<5.0 km/h".
		assertEquals("<5.0 km/h", text(R.id.text_actualSpeed));
		assertEquals("E", text(R.id.text_actualDirection));
	}

	@Test
	public void standingStillTheCompassTurnsTheArrow() {
		tapTower();
		// A fix without speed leaves the compass in charge. Facing 90 turns the arrow by 90.
		Phone.fix(LAT, LON);
		Phone.face(90);
		assertEquals("E", text(R.id.text_actualDirection));
		assertEquals((bearingToTower() - 90 + 360) % 360, FragmentNavigation.arrowAngle, 1);
	}

	@Test
	public void networkFixesMoveTheDistanceWhileNoGpsFixIsHeld() {
		// Network location is made available, then the app is restarted so it starts with that
		// provider.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
		Phone.tearDown();
		main = Phone.start(null);
		tapTower();
		for (double[] place : new double[][] { { LAT, LON }, { TOWER_LAT, TOWER_LON } }) {
			Location location = new Location(LocationManager.NETWORK_PROVIDER);
			location.setLatitude(place[0]);
			location.setLongitude(place[1]);
			Phone.fix(location);
		}
		// Only network fixes arrived, and the last one is at the tower, so the distance is 0 m.
		assertEquals("0 m", text(R.id.text_actualDistance));
	}

	@Test
	public void compassReadingsGiveTheAveragedDirection() {
		// One reading of 0 and one of 90 average to 45 degrees, shown as NE; more readings of 90
		// pull the average to E.
		Phone.face(0);
		assertEquals("N", text(R.id.text_actualDirection));
		Phone.face(90);
		assertEquals("NE", text(R.id.text_actualDirection));
		for (int i = 0; i < 4; i++) Phone.face(90);
		assertEquals("E", text(R.id.text_actualDirection));
	}

	@Test
	public void withoutDestinationTheArrowPointsNorth() {
		// With no destination the arrow points north, so facing 90 gives 270, and the view draws
		// the red compass.
		Phone.face(90);
		assertEquals(270, FragmentNavigation.arrowAngle);
		assertEquals(270, FragmentNavigation.mArrowView.arrowDirection);
		assertEquals(Color.rgb(229, 57, 53), centreColour());

		// A course of 45 gives 315, and the distance shows "---".
		moving(45, 10);
		assertEquals(315, FragmentNavigation.arrowAngle);
		assertEquals("---", text(R.id.text_actualDistance));
	}

	@Test
	public void compassModeRemovesTheDestinationAfterConfirming() {
		// After confirming, the destination is cleared everywhere: default text, struck-out label,
		// toast, no stored last destination, and the red compass again.
		tapTower();
		shadowOf(main).clickMenuItem(R.id.compass_mode);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirm_compass_mode), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(main.getString(R.string.UIdestination), text(R.id.text_actualDestination));
		TextView label = (TextView) main.findViewById(R.id.text_destination);
		assertTrue((label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(main.getString(R.string.removeDestination), ShadowToast.getTextOfLatestToast());
		assertNull(new MySharedPreferences(main).getPrefLastDestination());
		assertEquals(Color.rgb(229, 57, 53), centreColour());
	}

	@Test
	public void theLastDestinationIsResumedAtStart() {
		// The tapped destination is stored, so a restart shows it again without the
		// strike-through.
		tapTower();
		Phone.tearDown();
		main = Phone.start(null);
		assertEquals("Tower", text(R.id.text_actualDestination));
		TextView label = (TextView) main.findViewById(R.id.text_destination);
		assertFalse((label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
	}
}
