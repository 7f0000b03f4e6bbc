/*
 * Tests MainActivity's destination list end to end. It covers saving the current position through
 * the save popup, rows with comment, time, icon and distance, and selecting a row by tapping it.
 * It also covers the context menu's share, edit and delete, importing .locx JSON from VIEW
 * intents, and converting old .loc files at start. Each test resets the phone and marks the app
 * used before, so no first-run dialog gets in the way. Saved files are read back as JSON through
 * Phone.saved. Rows are checked by asking the static FragmentDestinationList.mAdapter for fresh
 * views, and context menu choices go straight to onMenuItemSelected.
 */
package com.weldemex.gpsarrowlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldemex.gpsarrowlib.ManualInputActivity;
import com.weldemex.gpsarrowlib.MySharedPreferences;
import com.weldemex.gpsarrowlib.Storage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DestinationsTest {

	private MainActivity activity;

	@Before
	public void setUp() {
		Phone.setUp();
		Phone.usedBefore(0);
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/**
	 * Fills the popup that the save button opens: name text, category by spinner position, then
	 * OK.
	 */
	private void saveCurrent(String name, int category) {
		activity.findViewById(R.id.saveButton).performClick();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) popup.findViewById(R.id.editText_savepopup_input)).setText(name);
		((Spinner) popup.findViewById(R.id.spinner_savepopup)).setSelection(category);
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets queued main looper work finish before the caller checks files and rows.
		ShadowLooper.idleMainLooper();
	}

	private static File write(File file, String text) throws IOException {
		// Import files live under target/import, which may not exist yet.
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		return file;
	}

	private ListView list() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private TextView rowText(int index, int id) {
		// Builds a new row view from the adapter each time, with the ListView as parent, so it
		// shows the adapter's current data without a layout pass.
		return (TextView) FragmentDestinationList.mAdapter.getView(index, null, list()).findViewById(id);
	}

	private void contextMenu(int itemId, final int position) {
		// The menu info is overridden to carry the row position a long press would give; the same
		// number serves as position and id.
		MenuItem item = new RoboMenuItem(itemId) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, position, position);
			}
		};
		// Sent as a context menu selection, the path the activity takes for long-press menu
		// choices.
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void saveCurrentLocationWritesTheFileAndListsIt() throws Exception {
		activity = Phone.start(null);
		Phone.fix(52.3731, 4.8926);
		saveCurrent("Dam", 2);

		JSONObject saved = Phone.saved("Dam");
		assertEquals("Dam", saved.getString("name"));
		assertEquals("52.3731", saved.getString("latitude"));
		assertEquals("4.8926", saved.getString("longitude"));
		assertEquals(2, saved.getInt("category"));
		assertEquals("", saved.getString("comments"));
		assertFalse(saved.getString("time").isEmpty());
		assertEquals(1, FragmentDestinationList.mAdapter.getCount());
		assertEquals("Dam", rowText(0, R.id.destinationlist_item_name).getText().toString());
		// The chosen category is also kept as the last saved category preference.
		assertEquals(2, new MySharedPreferences(activity).getprefLastSavedCategory());

		// A second save under a taken name gets the suffix " (1)" instead of overwriting the first
		// file.
		saveCurrent("Dam", 0);
		assertEquals("Dam (1)", Phone.saved("Dam (1)").getString("name"));
		saveCurrent("", 0);
		// The save with an empty name wrote nothing, so the folder holds just Dam and Dam (1).
		assertEquals(2, Phone.FOLDER.list().length);
		assertEquals(2, FragmentDestinationList.mAdapter.getCount());
	}

	@Test
	public void saveWithoutFixOnlyWarns() {
		activity = Phone.start(null);
		activity.findViewById(R.id.saveButton).performClick();
		assertEquals(activity.getString(R.string.Save_current_NotSavedNoFix), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Phone.FOLDER.list().length);
	}

	@Test
	public void rowsShowDistancesAndATapSetsTheDestination() throws Exception {
		activity = Phone.start(null);
		// As in the other tests, longitude comes before latitude, matching the fix given below;
		// category 3 shows the car icon.
		Storage.Save("Tower", 2.2945, 48.8584, 3, "Paris", false);
		// updateList is called by hand after Storage.Save so the adapter holds the new entry.
		MainActivity.updateList();
		assertEquals("Paris", rowText(0, R.id.destinationlist_item_comment).getText().toString());
		assertFalse(rowText(0, R.id.destinationlist_item_time).getText().toString().isEmpty());
		ImageView icon = (ImageView) FragmentDestinationList.mAdapter.getView(0, null, list())
				.findViewById(R.id.destinationlist_item_category_icon);
		assertEquals(R.drawable.category_car, shadowOf(icon.getDrawable()).getCreatedFromResId());

		Phone.fix(48.8530, 2.3499);
		// The distance fills in only once the fix reaches the list, so the test polls for it. The
		// fix is about 4 km from Tower, so the distance is shown in km.
		Phone.waitFor(() -> rowText(0, R.id.destinationlist_item_distance).getText().length() > 0);
		assertTrue(rowText(0, R.id.destinationlist_item_distance).getText().toString().endsWith(" km"));

		// Position 1 picks Tower, the adapter's row 0, so list positions run one ahead of adapter
		// indexes; the tap moves to tab 2.
		list().performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("Tower", ((TextView) activity.findViewById(R.id.text_actualDestination)).getText().toString());
		assertEquals("Tower", new MySharedPreferences(activity).getPrefLastDestination());
	}

	@Test
	public void contextMenuSharesEditsAndDeletes() throws Exception {
		activity = Phone.start(null);
		Storage.Save("Home", 4.0, 52.0, 2, "", false);
		Storage.Save("Work", 5.0, 51.0, 1, "", false);
		MainActivity.updateList();

		// Item ids 0, 1 and 2 are share, edit and delete. With positions one ahead, position 2 is
		// Work and position 1 is Home.
		contextMenu(0, 2);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(Phone.FOLDER, "Work.locx")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		contextMenu(1, 2);
		Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ManualInputActivity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("isEdit", false));
		// Edit opens ManualInputActivity for a result with the adapter index, here 1 for Work.
		assertEquals(1, edit.getIntExtra("DestinationIndex", -1));

		contextMenu(2, 1);
		// Delete asks first; confirming removes both the file and the row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(Phone.FOLDER, "Home.locx").exists());
		assertEquals(1, FragmentDestinationList.mAdapter.getCount());
		assertEquals("Work", FragmentDestinationList.mAdapter.getItem(0).getName());
	}

	@Test
	public void viewIntentImportsAFileOrContent() throws Exception {
		File file = write(new File("target/import/Tower.locx"),
				"{\"name\":\"Tower\",\"latitude\":\"48.8584\",\"longitude\":\"2.2945\",\"category\":1,\"comments\":\"\",\"time\":\"\"}");
		activity = Phone.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file.getAbsoluteFile())));
		// A successful import shows a confirmation, writes the file into Phone.FOLDER and switches
		// to the Destinations tab.
		assertEquals(activity.getString(R.string.import_ok), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("48.8584", Phone.saved("Tower").getString("latitude"));
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("Tower", rowText(0, R.id.destinationlist_item_name).getText().toString());
		// Closes the first activity before a second start; the folder is not cleared in between.
		Phone.tearDown();

		Uri content = Uri.parse("content://mail/attachment/1");
		// The shadow content resolver returns these bytes for the URI, so opening it yields the
		// JSON text.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new ByteArrayInputStream(
				"{\"name\":\"Mill\",\"latitude\":\"52.1\",\"longitude\":\"4.9\",\"category\":1,\"comments\":\"\",\"time\":\"\"}".getBytes("UTF-8")));
		activity = Phone.start(new Intent(Intent.ACTION_VIEW, content));
		assertEquals(activity.getString(R.string.import_ok), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("Mill", Phone.saved("Mill").getString("name"));
	}

	@Test
	public void importOfAFileThatIsNotJsonFails() throws Exception {
		File file = write(new File("target/import/Broken.locx"), "not json");
		activity = Phone.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file.getAbsoluteFile())));
		assertEquals(activity.getString(R.string.error_import), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A file that is not JSON shows the error dialog and leaves the folder empty.
		assertEquals(0, Phone.FOLDER.list().length);
	}

	@Test
	public void oldLocFilesAreConvertedAtStart() throws Exception {
		// Old format: name, longitude, latitude, then a "Saved on" line padded with spaces.
		// Conversion keeps only the time after the padding and deletes the .loc file.
		write(new File(Phone.FOLDER, "Old.loc"), "Old\n4.5\n51.5\nSaved on                     12 Mar 2012 10:00\n");
		activity = Phone.start(null);
		assertFalse(new File(Phone.FOLDER, "Old.loc").exists());
		JSONObject converted = Phone.saved("Old");
		assertEquals("51.5", converted.getString("latitude"));
		assertEquals("4.5", converted.getString("longitude"));
		assertEquals("12 Mar 2012 10:00", converted.getString("time"));
		assertEquals("Old", FragmentDestinationList.mAdapter.getItem(0).getName());
	}
}
