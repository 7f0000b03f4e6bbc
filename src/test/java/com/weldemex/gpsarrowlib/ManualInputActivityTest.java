/*
 * Robolectric tests of ManualInputActivity, opened the way the app opens it: from the destination
 * list's Add menu, or for editing with isEdit and a DestinationIndex. The "gpsformats" preference
 * chooses the input format before main starts. The tests type into fields, press save, and check
 * the stored JSON, toasts, dialogs, result codes and the list refresh. Validation is checked field
 * by field, and a failed save never leaves a file or changes an existing destination.
 */
package com.weldemex.gpsarrowlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.weldemex.gpsarrowlite.MainActivity;
import com.weldemex.gpsarrowlite.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ManualInputActivityTest {

	private MainActivity main;
	/**
	 * Kept so the result can be sent back to main with the request that started the screen.
	 */
	private Intent opened;
	private ActivityController<ManualInputActivity> controller;
	private ManualInputActivity input;

	@Before
	public void setUp() {
		Phone.setUp();
		Phone.usedBefore(0);
	}

	@After
	public void tearDown() {
		// The controller is still null when a test fails before the input screen is built.
		if (controller != null) controller.pause().stop().destroy();
		Phone.tearDown();
	}

	/** Opens the manual input as the destination list's Add menu does, in the given format. */
	private void openAdd(String format) {
		// Committed before main starts, so the input screen reads the chosen format: "DD", "DMS",
		// "DDM" or "UTM".
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("gpsformats", format).commit();
		main = Phone.start(null);
		// Shows navigation item 1 and lets the switch finish before its Add menu item is clicked.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper();
		shadowOf(main).clickMenuItem(R.id.menu_add);
		open();
	}

	/** Opens the manual input as the Edit item of a row's context menu does. */
	private void openEdit(String format, String name, double longitude, double latitude) {
		openAdd(format);
		// Closes the add screen, then stores a destination directly. Storage.Save takes longitude
		// before latitude, and here category 3 and comment "Note".
		controller.pause().stop().destroy();
		Storage.Save(name, longitude, latitude, 3, "Note", false);
		MainActivity.updateList();
		// Index 0 is the only stored destination after updateList.
		opened = new Intent(main, ManualInputActivity.class).putExtra("isEdit", true).putExtra("DestinationIndex", 0);
		controller = Robolectric.buildActivity(ManualInputActivity.class, opened).setup();
		input = controller.get();
	}

	private void open() {
		// The Add menu starts the screen for a result, so it is taken from the for-result queue.
		opened = shadowOf(main).getNextStartedActivityForResult().intent;
		controller = Robolectric.buildActivity(ManualInputActivity.class, opened).setup();
		input = controller.get();
	}

	/**
	 * Sets the text directly; no key events are sent.
	 */
	private void type(int id, String text) {
		((EditText) input.findViewById(id)).setText(text);
	}

	private String field(int id) {
		return ((EditText) input.findViewById(id)).getText().toString();
	}

	private void save() {
		input.findViewById(R.id.button_save).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * A rejected save shows a toast and keeps the screen open.
	 */
	private void assertToast(int message) {
		assertEquals(input.getString(message), ShadowToast.getTextOfLatestToast());
		assertFalse(input.isFinishing());
	}

	@Test
	public void addInDegreesSavesAndRefreshesTheList() throws Exception {
		openAdd("DD");
		type(R.id.input_name, "Dam");
		// Comma decimals and degrees:minutes are accepted in DD format. For example, 4:53.556 is 4
		// + 53.556 / 60 = 4.8926.
		type(R.id.input_latitude, "52,3731");
		type(R.id.input_longitude, "4:53.556");
		save();

		JSONObject saved = Phone.saved("Dam");
		assertEquals(52.3731, saved.getDouble("latitude"), 1e-9);
		assertEquals(4.8926, saved.getDouble("longitude"), 1e-9);
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
		assertTrue(input.isFinishing());

		// Passes the result back to main as the system would; the destination list then counts two
		// rows.
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(input).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals(2, ((ListView) main.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void missingOrWrongCoordinatesKeepTheScreenOpen() {
		// Each save fixes one field, which shows the checks run in order: name, missing latitude,
		// bad latitude, missing longitude, bad longitude. Only the first failure is reported.
		openAdd("DMS");
		save();
		assertToast(R.string.NotSaved_name);
		type(R.id.input_name, "Dam");
		save();
		assertToast(R.string.NotSaved_lat);
		type(R.id.input_latitude, "52:22:x");
		save();
		assertToast(R.string.NotSaved_wronglat);
		type(R.id.input_latitude, "52:22:23.16");
		save();
		assertToast(R.string.NotSaved_lon);
		type(R.id.input_longitude, "east");
		save();
		assertToast(R.string.NotSaved_wronglon);
		// No rejected save wrote a file.
		assertEquals(0, Phone.FOLDER.list().length);
	}

	@Test
	public void currentLocationCheckboxSavesTheFix() throws Exception {
		openAdd("DD");
		CheckBox current = (CheckBox) input.findViewById(R.id.checkbox_currentlocation);
		// The current-location box stays disabled until a fix arrives.
		assertFalse(current.isEnabled());
		Phone.fix(51.5007, -0.1246);
		assertTrue(current.isEnabled());
		current.setChecked(true);
		// Ticking it disables typed latitude, and the saved point is the fix.
		assertFalse(input.findViewById(R.id.input_latitude).isEnabled());
		type(R.id.input_name, "Ben");
		save();
		assertEquals(51.5007, Phone.saved("Ben").getDouble("latitude"), 1e-9);
		assertEquals(-0.1246, Phone.saved("Ben").getDouble("longitude"), 1e-9);
	}

	@Test
	public void afterLeavingAndComingBackTheCheckboxFollowsTheFix() {
		openAdd("DD");
		// After a pause and resume, a new fix still enables the checkbox.
		controller.pause().resume();
		Phone.fix(51.5007, -0.1246);
		assertTrue(input.findViewById(R.id.checkbox_currentlocation).isEnabled());
	}

	@Test
	public void leavingAfterTypingAsksFirst() {
		openAdd("DD");
		// With nothing typed, back leaves at once.
		input.onBackPressed();
		assertTrue(input.isFinishing());

		// After typing a name, back asks first, and confirming leaves with RESULT_CANCELED.
		openAdd("DD");
		type(R.id.input_name, "Dam");
		input.onBackPressed();
		assertFalse(input.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(input.getString(R.string.not_stored), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(input.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
	}

	@Test
	public void editShowsTheStoredPointAndReplacesIt() throws Exception {
		openEdit("DDM", "Dam", 4.8926, 52.3731);
		assertEquals("Dam", field(R.id.input_name));
		// In DDM the stored latitude is shown as Location.convert formats it in minutes.
		assertEquals(Location.convert(52.3731, Location.FORMAT_MINUTES), field(R.id.input_latitude));
		assertEquals("Note", field(R.id.editText_comments));
		type(R.id.input_name, "Dam square");
		save();
		// Renaming removes the old file, and the new one keeps category 3.
		assertFalse(new File(Phone.FOLDER, "Dam.locx").exists());
		assertEquals(52.3731, Phone.saved("Dam square").getDouble("latitude"), 1e-6);
		assertEquals(3, Phone.saved("Dam square").getInt("category"));
	}

	@Test
	public void aFailedEditKeepsTheOldDestination() throws Exception {
		openEdit("DD", "Dam", 4.8926, 52.3731);
		// A name with a slash fails the edit. The old file and the first list entry stay
		// unchanged.
		type(R.id.input_name, "Dam/Square");
		save();
		assertToast(R.string.NotSaved_err_edit);
		assertEquals(52.3731, Phone.saved("Dam").getDouble("latitude"), 1e-6);
		assertEquals("Dam", Storage.destinations.get(0).getName());
	}

	@Test
	public void addInUtmSavesTheConvertedPoint() throws Exception {
		openAdd("UTM");
		type(R.id.input_name, "Tower");
		type(R.id.input_utmLonzone, "31");
		type(R.id.input_utmLatzone, "U");
		// A comma decimal is accepted in the easting too. These are the reference values of the
		// conversion test, so the point comes back within 1e-5 degrees.
		type(R.id.input_easting, "448253,031");
		type(R.id.input_northing, "5411939.336");
		save();
		assertEquals(48.85826, Phone.saved("Tower").getDouble("latitude"), 1e-5);
		assertEquals(2.294516, Phone.saved("Tower").getDouble("longitude"), 1e-5);
	}

	@Test
	public void wrongUtmZonesKeepTheScreenOpen() {
		openAdd("UTM");
		type(R.id.input_name, "Tower");
		type(R.id.input_easting, "448253");
		type(R.id.input_northing, "5411939");
		// A fractional zone is rejected, as are a numeric band and a two-letter band.
		type(R.id.input_utmLonzone, "31,5");
		type(R.id.input_utmLatzone, "U");
		save();
		assertToast(R.string.NotSaved_wronglonzone);
		type(R.id.input_utmLonzone, "31");
		type(R.id.input_utmLatzone, "12");
		save();
		assertToast(R.string.NotSaved_wronglatzone);
		type(R.id.input_utmLatzone, "TT");
		save();
		assertToast(R.string.NotSaved_wronglatzone);
	}

	@Test
	public void editInUtmShowsZoneBandEastingAndNorthing() {
		// The fields show latLon2UTM output, rounded to whole metres.
		openEdit("UTM", "Tower", 2.294516, 48.85826);
		assertEquals("31", field(R.id.input_utmLonzone));
		assertEquals("U", field(R.id.input_utmLatzone));
		assertEquals("448253", field(R.id.input_easting));
		assertEquals("5411939", field(R.id.input_northing));
	}
}
