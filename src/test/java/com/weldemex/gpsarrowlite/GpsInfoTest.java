/*
 * Checks the GPS info tab: status text and colour, the save button, coordinate formats and
 * accuracy units. start writes the units and the "gpsformats" preference before the activity
 * exists, so the tab reads them when it is created. Phone.fix then delivers locations with 10 m
 * accuracy.
 */
package com.weldemex.gpsarrowlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GpsInfoTest {

	private MainActivity activity;

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/**
	 * units 0 is metric and 1 is imperial, as MainActivityTest shows.
	 */
	private void start(int units, String format) {
		Phone.usedBefore(units);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("gpsformats", format).commit();
		activity = Phone.start(null);
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	@Test
	public void statusFollowsTheFixAndTheGpsSwitch() {
		start(0, "DD");
		assertEquals("Waiting for GPS", text(R.id.text_GPSstatus_value).getText().toString());
		assertEquals(Color.YELLOW, text(R.id.text_GPSstatus_value).getCurrentTextColor());
		assertFalse(activity.findViewById(R.id.saveButton).isEnabled());

		Phone.fix(52.3731, 4.8926);
		assertEquals("GPS fixed", text(R.id.text_GPSstatus_value).getText().toString());
		assertEquals(Color.GREEN, text(R.id.text_GPSstatus_value).getCurrentTextColor());
		assertTrue(activity.findViewById(R.id.saveButton).isEnabled());
		// The DD format shows the fix's decimals with a degree sign.
		assertEquals("52.3731\u00B0", text(R.id.text_GPSlatitude_value).getText().toString());
		assertEquals("4.8926\u00B0", text(R.id.text_GPSlongitude_value).getText().toString());
		assertEquals("10 m", text(R.id.text_GPSaccuracy_value).getText().toString());

		shadowOf(Phone.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ShadowLooper.idleMainLooper();
		assertEquals("GPS off", text(R.id.text_GPSstatus_value).getText().toString());
		assertEquals(Color.RED, text(R.id.text_GPSstatus_value).getCurrentTextColor());
		// Switching GPS off clears the shown coordinates as well as the status.
		assertEquals("", text(R.id.text_GPSlatitude_value).getText().toString());

		shadowOf(Phone.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowLooper.idleMainLooper();
		// Switching GPS back on shows waiting, even though a fix arrived earlier.
		assertEquals("Waiting for GPS", text(R.id.text_GPSstatus_value).getText().toString());
	}

	@Test
	public void gpsSwitchedOffAtStartShowsOff() {
		// Set before start so the activity finds GPS already off when it is created.
		shadowOf(Phone.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start(0, "DD");
		assertEquals("GPS off", text(R.id.text_GPSstatus_value).getText().toString());
		assertEquals(Color.RED, text(R.id.text_GPSstatus_value).getCurrentTextColor());
	}

	@Test
	public void coordinatesInMinutesAndAccuracyInYards() {
		start(1, "DDM");
		Phone.fix(52.3731, 4.8926);
		// The expected value comes from Location.convert, so it follows the platform's own minutes
		// formatting.
		assertEquals(Location.convert(52.3731, Location.FORMAT_MINUTES), text(R.id.text_GPSlatitude_value).getText().toString());
		// 10 m is about 10.94 yd, shown rounded to 11 yd.
		assertEquals("11 yd", text(R.id.text_GPSaccuracy_value).getText().toString());
	}

	@Test
	public void coordinatesInSeconds() {
		start(0, "DMS");
		// A southern latitude checks that the sign survives the seconds format.
		Phone.fix(-33.8568, 151.2153);
		assertEquals(Location.convert(-33.8568, Location.FORMAT_SECONDS), text(R.id.text_GPSlatitude_value).getText().toString());
		assertEquals(Location.convert(151.2153, Location.FORMAT_SECONDS), text(R.id.text_GPSlongitude_value).getText().toString());
	}
}
