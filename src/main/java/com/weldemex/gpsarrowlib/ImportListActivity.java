/*
 * Shows the shared ImportEntry.entryList as a checkable list, and on Save stores each checked
 * entry through Storage.Save, then shows a success or error dialog. Only dismissing the success
 * dialog returns RESULT_OK and closes the activity. Cancel, back and up each send an analytics
 * event and go through finishActivity, which asks the user to confirm leaving unsaved data unless
 * clearForExit is set. Orientation is reapplied on create and resume, and activity start and stop
 * are reported to Google Analytics.
 */
package com.weldemex.gpsarrowlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ImportListActivity extends ActionBarActivity {
	private Intent resultIntent;
	private MySharedPreferences mPrefs;
	/**
	 * Gate for finishActivity: while false, the not-stored dialog is shown instead of closing. It
	 * is set only after a successful import or a confirmed discard.
	 */
	private boolean clearForExit = false;
	/**
	 * Set in the Save handler and not reset afterwards, so both hold their values across repeated
	 * Save presses.
	 */
	private boolean saveWasOK = true;
	private ActionBar bar;
	private boolean wasItemSelected = false;
	private Tracker myTracker;

	// global variables for creating custom listview
	private static ImportListViewAdapter mAdapter = null;

	// final values
	private static final int IMPORT_ERROR = 0;
	private static final int IMPORT_SUCCESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load shared preferences
		mPrefs = new MySharedPreferences(this);

		// Initialize Google Analytics tracker
		myTracker = trackerHolder.getMyTracker();

		// Set orientation (landscape only on tablets when preferred)
		setOrientation();

		// Initialize actionbar
		bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable());
		bar.setDisplayHomeAsUpEnabled(true);

		// New proxy intent
		resultIntent = new Intent();

		// If calling activity sends specific information to the title
		Intent mIntent = getIntent();
		// The title comes from an extra keyed by a string resource, and without that extra the
		// title is null.
		bar.setTitle(mIntent
				.getStringExtra(getString(R.string.key_import_title)));

		setContentView(R.layout.activity_importlist);
		ListView list = (ListView) findViewById(R.id.listView_import);
		// The adapter is given entryList itself, so positions in mCheckStates line up with
		// entryList indices.
		mAdapter = new ImportListViewAdapter(this, ImportEntry.entryList);
		list.setAdapter(mAdapter);

		final Button buttonCancel = (Button) findViewById(R.id.import_button_cancel);
		final Button buttonSave = (Button) findViewById(R.id.import_button_save);

		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myTracker.send(new HitBuilders.EventBuilder()
						.setCategory("UI_action").setAction("Button_press")
						.setLabel("Import Cancelled").build());
				// Sets no result itself; if the user confirms the discard, the not-stored dialog
				// sets RESULT_CANCELED.
				finishActivity();
			}
		});

		buttonSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myTracker.send(new HitBuilders.EventBuilder()
						.setCategory("UI_action").setAction("Button_press")
						.setLabel("Import started").build());

				// Saves checked entries one at a time with the fixed extra arguments 0 and false,
				// so a failure on one entry does not stop the rest. Note that longitude is passed
				// before latitude.
				for (int i = 0; i < mAdapter.mCheckStates.length; i++) {
					if (mAdapter.mCheckStates[i]) {
						wasItemSelected = true;
						if (!Storage.Save(
								ImportEntry.entryList.get(i).title,
								ImportEntry.entryList.get(i).coordinates[ImportEntry.LONGITUDE],
								ImportEntry.entryList.get(i).coordinates[ImportEntry.LATITUDE],
								0,
								ImportEntry.entryList.get(i).description,
								false)) {
							saveWasOK = false;
						}
					}
				}
				// With nothing checked, neither dialog is shown and the press does nothing else.
				if (saveWasOK && wasItemSelected) {
					// Everything went OK
					buildAlertMessageImportDialog(IMPORT_SUCCESS);
				} else if (!saveWasOK && wasItemSelected) {
					// Something went wrong
					buildAlertMessageImportDialog(IMPORT_ERROR);
				}
			}
		});
	}

	/**
	 * Shows the outcome and logs it to analytics. After an error the user stays on the list, while
	 * after success OK closes the activity.
	 */
	private void buildAlertMessageImportDialog(final int errorNumber) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Build the dialog main content
		if (errorNumber == IMPORT_ERROR) {
			builder.setMessage(R.string.error_import);
			// Track situation in Google Analytics
			myTracker.send(new HitBuilders.EventBuilder()
					.setCategory("UI_action").setAction("Import_Result")
					.setLabel("Import Error").build());
		} else if (errorNumber == IMPORT_SUCCESS) {
			builder.setMessage(R.string.import_ok);
			// Track situation in Google Analytics
			myTracker.send(new HitBuilders.EventBuilder()
					.setCategory("UI_action").setAction("Import_Result")
					.setLabel("Import Success").build());
		}
		// Not cancelable, so OK is the only way out.
		builder.setCancelable(false).setPositiveButton(R.string.Set_unit_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							@SuppressWarnings("unused") final int id) {
						dialog.dismiss();
						// clearForExit is set before finishActivity so that it finishes instead of
						// asking about unsaved data.
						if (errorNumber == IMPORT_SUCCESS) {
							setResult(RESULT_OK, resultIntent);
							clearForExit = true;
							finishActivity();
						}
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onBackPressed() {
		myTracker.send(new HitBuilders.EventBuilder().setCategory("UI_action")
				.setAction("Button_press").setLabel("Import Cancelled").build());
		// The result is set before the confirm dialog appears, and the activity finishes only if
		// the user then agrees to discard.
		setResult(RESULT_CANCELED, resultIntent);
		finishActivity();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			myTracker.send(new HitBuilders.EventBuilder()
					.setCategory("UI_action").setAction("Button_press")
					.setLabel("Import Cancelled").build());
			setResult(RESULT_CANCELED, resultIntent);
			finishActivity();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called from cancel, back, up and after a successful import. The flag decides between closing
	 * with a fade and slide animation and asking first.
	 */
	protected void finishActivity() {
		if (!clearForExit) {
			builderAlertMessageDataNotSaved();
		} else {
			finish();
			overridePendingTransition(R.anim.abc_fade_in, R.anim.right_slide_out);
		}
	}

	private void builderAlertMessageDataNotSaved() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.not_stored)
				.setCancelable(false)
				.setPositiveButton(R.string.Yes,
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								// Marks the exit as cleared and calls finishActivity again, which
								// now finishes.
								clearForExit = true;
								setResult(RESULT_CANCELED, resultIntent);
								finishActivity();
							}
						})
				.setNegativeButton(R.string.No,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								// Keeps the user on the list with the selections unchanged.
								dialog.cancel();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void setOrientation() {
		// isTablet comes from a boolean resource, so it follows the device configuration. Only
		// tablets honour the landscape preference, and everything else is portrait.
		final boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		if (isTablet && mPrefs.getOrientation() == MySharedPreferences.LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied so that a changed orientation preference takes effect when the user returns.
		setOrientation();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop reports pair up for Google Analytics activity tracking.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
