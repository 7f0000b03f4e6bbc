/*
 * Robolectric tests of the import list. open() fills the shared ImportEntry.entryList, then starts
 * ImportListActivity with a title extra, as its caller would. The tests tick rows, press save or
 * cancel, and check the .locx files, Storage.destinations, the dialogs and the result code. Every
 * test calls open(), so tearDown always has a controller to destroy.
 */
package com.weldemex.gpsarrowlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;

import com.weldemex.gpsarrowlite.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImportListActivityTest {

	private ActivityController<ImportListActivity> controller;
	private ImportListActivity list;

	@Before
	public void setUp() {
		Phone.setUp();
		Phone.usedBefore(0);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		Phone.tearDown();
	}

	/** Opens the import list as its caller does: entries filled in first, a title as extra. */
	private void open() {
		Phone.start(null);
		// The entry list is static and lives across tests, so it is emptied before the three
		// entries are added.
		ImportEntry.entryList.clear();
		// The arrays hold longitude first. The second entry, whose first string is empty, is shown
		// as "51.0, 5.0", latitude first.
		ImportEntry.entryList.add(new ImportEntry("Mill", "Windmill", new Double[] { 4.9, 52.1 }));
		ImportEntry.entryList.add(new ImportEntry("", "No title", new Double[] { 5.0, 51.0 }));
		ImportEntry.entryList.add(new ImportEntry("Lake", "", new Double[] { 6.0, 53.0 }));
		Intent intent = new Intent().putExtra("import_title", "From file");
		controller = Robolectric.buildActivity(ImportListActivity.class, intent).setup();
		list = controller.get();
	}

	/**
	 * A ListView child index equals the row position only while the list shows all three rows from
	 * the top.
	 */
	private CheckBox row(int position) {
		return (CheckBox) ((ListView) list.findViewById(R.id.listView_import)).getChildAt(position);
	}

	/**
	 * Idling the main looper runs posted work, so a dialog opened by the click exists before the
	 * assertions.
	 */
	private void click(int id) {
		list.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void savesTheCheckedEntries() {
		open();
		assertEquals("From file", list.getSupportActionBar().getTitle());
		assertEquals("51.0, 5.0", row(1).getText().toString());
		// Clicking toggles the checkbox, and the adapter records the state by position. Rows 0 and
		// 2 are Mill and Lake.
		row(0).performClick();
		row(2).performClick();
		click(R.id.import_button_save);

		assertTrue(new File(Phone.FOLDER, "Mill.locx").exists());
		assertTrue(new File(Phone.FOLDER, "Lake.locx").exists());
		// Exactly two stored destinations show that the unchecked untitled entry was skipped.
		assertEquals(2, Storage.destinations.size());
		assertEquals(list.getString(R.string.import_ok), dialogMessage());
		// Confirming the success dialog sets RESULT_OK and finishes the list.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
	}

	@Test
	public void saveWithNothingCheckedShowsNoDialog() {
		open();
		click(R.id.import_button_save);
		// With nothing ticked, save does nothing visible: no dialog was shown at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cancelAsksBeforeLeaving() {
		open();
		// Cancel first asks, and the list only finishes with RESULT_CANCELED after the positive
		// answer.
		click(R.id.import_button_cancel);
		assertFalse(list.isFinishing());
		assertEquals(list.getString(R.string.not_stored), dialogMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}

	@Test
	public void storageThatCannotBeWrittenGivesAnError() {
		// The storage state is set before the activity starts, so saving sees read-only storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		open();
		row(0).performClick();
		click(R.id.import_button_save);
		assertEquals(list.getString(R.string.error_import), dialogMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		// Dismissing the error leaves the list open.
		assertFalse(list.isFinishing());
	}
}
