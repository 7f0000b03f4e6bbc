/*
 * Lets the user add a destination, or edit an existing one, by typing coordinates or taking the
 * current GPS position, then stores it through Storage and hands a result intent back to the
 * caller. onCreate reads the coordinate format from preferences and picks either a
 * latitude/longitude layout or a UTM layout, so only one set of coordinate fields exists for the
 * life of the screen. Saving parses those fields with getLatLngFromInput or getUTMFromInput and
 * stores the point; in edit mode the old entry is deleted first. The shared clearForExit flag,
 * cleared by any text edit, decides whether leaving asks for confirmation, and GPS status updates
 * switch the current-location checkbox on and off.
 */
package com.weldemex.gpsarrowlib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;

public class ManualInputActivity extends ActionBarActivity implements TextWatcher {

	/**
	 * Decides whether marker extras go on the result intent and whether the interstitial is set
	 * up.
	 */
	private boolean isPro = false;
	private boolean isEdit = false;

	private ActionBar bar;
	private Tracker myTracker;

	/**
	 * Created near the end of onCreate, before onResume first runs, so the lifecycle handlers can
	 * use it without a null check.
	 */
	private GPS mGPS = null;
	private MySharedPreferences mPrefs = null;
	private CategorySpinnerAdapter mCategorySpinnerAdapter = null;

	private Intent resultIntent, mIntent;

	private EditText latitudeInput, longitudeInput;
	private EditText eastingInput, northingInput, lonZoneInput, latZoneInput;
	private EditText nameInput, commentsEditText;

	private Button buttonSave, buttonCancel;
	private CheckBox checkboxCurrentLocation;
	private Spinner categorySpinner;

	/**
	 * Position in Storage.destinations of the entry being edited; set only in edit mode, from the
	 * intent extra, which defaults to 0 when absent.
	 */
	private int DestinationIndex;

	/**
	 * True while nothing has been typed. Any text edit sets it false so that leaving shows the
	 * not-saved dialog; a successful save or the dialog's Yes sets it back to true.
	 */
	private boolean clearForExit = true;
	private boolean showAd = false;
	/**
	 * Fixed in onCreate from the format preference. It selects the layout and which coordinate
	 * fields are looked up, so the other set of EditText fields stays null.
	 */
	private boolean isUTM = false;

	/**
	 * Created only in UTM mode, the only mode whose code paths use it.
	 */
	private CoordinateConversion mCoordinateConversion;

	private InterstitialAd interstitialAdMob;

	/**
	 * The TypedArray obtained below is handed to the spinner adapter and is not recycled here,
	 * which this lint suppression covers.
	 */
	@SuppressLint("Recycle")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// GUI related
		bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable());
		bar.setDisplayHomeAsUpEnabled(true);

		// Check Google Analytics tracker
		myTracker = trackerHolder.getMyTracker();

		// Reference preferences
		mPrefs = new MySharedPreferences(this);

		// Check format
		if (mPrefs.getPrefFormats() == GPS.FORMAT_UTM)
			isUTM = true;

		// Set orientation
		setOrientation();

		// Created before setupForEdit runs, because that method puts the marker extras on it.
		resultIntent = new Intent();

		// Check if Pro or Lite version
		isPro = checkProLite();

		if (!isPro)
			setupAdMob();

		// Set layouts
		if (isUTM) {
			// The layout must be set before the findViewById calls below, and it has to match the
			// fields looked up in the isUTM branch.
			setContentView(R.layout.activity_manualinput_utm);
			mCoordinateConversion = new CoordinateConversion();
		} else
			setContentView(R.layout.activity_manualinput_geo);

		// Keeps the keyboard from opening on its own when the screen appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		nameInput = (EditText) findViewById(R.id.input_name);
		checkboxCurrentLocation = (CheckBox) findViewById(R.id.checkbox_currentlocation);
		categorySpinner = (Spinner) findViewById(R.id.spinner_category);
		commentsEditText = (EditText) findViewById(R.id.editText_comments);

		if (isUTM) {
			eastingInput = (EditText) findViewById(R.id.input_easting);
			northingInput = (EditText) findViewById(R.id.input_northing);
			lonZoneInput = (EditText) findViewById(R.id.input_utmLonzone);
			latZoneInput = (EditText) findViewById(R.id.input_utmLatzone);
		} else {
			longitudeInput = (EditText) findViewById(R.id.input_longitude);
			latitudeInput = (EditText) findViewById(R.id.input_latitude);
		}

		buttonSave = (Button) findViewById(R.id.button_save);
		buttonCancel = (Button) findViewById(R.id.button_cancel);

		// Set spinner + spinnerAdapter
		String[] data = getResources().getStringArray(R.array.category_textArray);
		TypedArray imgs = getResources().obtainTypedArray(R.array.category_small_iconArray);
		mCategorySpinnerAdapter = new CategorySpinnerAdapter(this, R.layout.category_spinner_item, data, imgs);
		categorySpinner.setAdapter(mCategorySpinnerAdapter);
		// A new entry starts in the category that was saved last; setupForEdit replaces this with
		// the edited entry's own category.
		categorySpinner.setSelection(mPrefs.getprefLastSavedCategory());

		// Check if add or edit
		mIntent = getIntent();
		isEdit = mIntent.getBooleanExtra(getString(R.string.key_isEdit), false);

		// Runs before setListeners, so filling the fields with the stored entry does not clear
		// clearForExit; only typing afterwards does.
		if (isEdit)
			setupForEdit();
		else
			setupForAdd();

		mGPS = new GPS(this, false);

		setListeners();
	}

	/**
	 * Acts only on devices with GPS. The listener's one active callback forwards status changes to
	 * GPSstatusUpdate, which ties the checkbox to having a fix.
	 */
	private void enableGPSListener() {
		if (GPS.deviceHasGps) {
			mGPS.setGpsDataListener(new GpsDataListener() {

				@Override
				public void onSatStatusChanged(int satInUse) {
					// Do nothing
				}

				@Override
				public void onGpsStatusChanged(int status) {
					GPSstatusUpdate(status);
				}

				@Override
				public void onGpsLocationChanged(boolean fix) {
					// Do nothing
				}

				@Override
				public void onAllDistancesSet() {
					// Do nothing
				}
			});
			// Location updates were removed when the screen paused, so they are requested again.
			mGPS.GPSenable();
		}
	}

	/**
	 * Called from onPause, onStop and onDestroy, so it can run several times in a row; unlike
	 * enableGPSListener it does not check deviceHasGps.
	 */
	private void disableGPSListener() {
		mGPS.GPSdisable();
		mGPS.setGpsDataListener(null);
	}

	protected void setListeners() {
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myTracker.send(new HitBuilders.EventBuilder()
				.setCategory("UI_action").setAction("Button_press")
				.setLabel("Add/Edit Cancelled").build());
				// resultIntent is returned even on cancel, so in a Pro edit any marker extras set
				// by setupForEdit still reach the caller.
				setResult(RESULT_CANCELED, resultIntent);
				finishActivity();
			}
		});

		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myTracker.send(new HitBuilders.EventBuilder()
				.setCategory("UI_action").setAction("Button_press")
				.setLabel("Save manual").build());
				storeDestination();
			}
		});

		// Listeners to activate exit alert when something is input
		commentsEditText.addTextChangedListener(this);
		nameInput.addTextChangedListener(this);

		if (isUTM) {
			eastingInput.addTextChangedListener(this);
			northingInput.addTextChangedListener(this);
			lonZoneInput.addTextChangedListener(this);
			latZoneInput.addTextChangedListener(this);
		} else {
			latitudeInput.addTextChangedListener(this);
			longitudeInput.addTextChangedListener(this);
		}

		// Listener for CheckBox to get current location
		checkboxCurrentLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// While checked, storeDestination ignores the typed coordinates and uses the GPS
				// position, so the coordinate fields are disabled; unchecking enables them again.
				if (isChecked) {
					if (isUTM) {
						eastingInput.setEnabled(false);
						northingInput.setEnabled(false);
						lonZoneInput.setEnabled(false);
						latZoneInput.setEnabled(false);
					} else {
						latitudeInput.setEnabled(false);
						longitudeInput.setEnabled(false);
					}
				} else {
					if (isUTM) {
						eastingInput.setEnabled(true);
						northingInput.setEnabled(true);
						lonZoneInput.setEnabled(true);
						latZoneInput.setEnabled(true);
					} else {
						latitudeInput.setEnabled(true);
						longitudeInput.setEnabled(true);
					}
				}
			}
		});
	}

	/**
	 * With unsaved edits this shows the confirmation dialog instead of finishing. The dialog's Yes
	 * sets clearForExit and calls back here, which then takes the finish branch.
	 */
	protected void finishActivity() {
		if (!clearForExit) { // If something was entered in any of the text input
							// fields...
			builderAlertMessageDataNotSaved();
		} else {
			finish();
			// Must follow finish() so the closing screen uses these animations instead of the
			// default ones.
			overridePendingTransition(R.anim.abc_fade_in,
					R.anim.right_slide_out);
		}
	}

	/**
	 * The checkbox is enabled only in the fixed state; the disabled and waiting states both turn
	 * it off, and other status values leave it unchanged.
	 */
	protected void GPSstatusUpdate(int status) {
		switch (status) {
		case GPS.GPS_STATUS_DISABLED:
			if (checkboxCurrentLocation.isEnabled())
				checkboxCurrentLocation.setEnabled(false);
			break;
		case GPS.GPS_STATUS_WAITING:
			if (checkboxCurrentLocation.isEnabled())
				checkboxCurrentLocation.setEnabled(false);
			break;
		case GPS.GPS_STATUS_FIXED:
			if (!checkboxCurrentLocation.isEnabled())
				checkboxCurrentLocation.setEnabled(true);
			break;
		}
	}

	/**
	 * Validates the name, gets a position from the GPS or the fields, and stores it. In edit mode
	 * the old entry is removed first and restored if the new save fails. Every failure path shows
	 * a toast and leaves the screen open.
	 */
	protected void storeDestination() {

		// The length check is on the trimmed text, so a name of only spaces is refused like an
		// empty one.
		if (nameInput.getText().toString().trim().length() > 0) {

			String name = nameInput.getText().toString();
			name = name.trim();

			LatLng mLatLng;

			if (checkboxCurrentLocation.isChecked()) {
				// Uses the GPS object's latitude and longitude fields as they are. The checkbox
				// can be ticked only while it is enabled, and GPSstatusUpdate enables it only with
				// a fix.
				mLatLng = new LatLng(mGPS.latitude, mGPS.longitude);

			} else {
				if (isUTM) {
					// Both parsers show their own toast and return null on any missing or bad
					// field, so this return adds no message.
					mLatLng = getUTMFromInput();

					if (mLatLng == null)
						return;
				} else {
					mLatLng = getLatLngFromInput();

					if (mLatLng == null)
						return;
				}
			}

			int category = categorySpinner.getSelectedItemPosition();
			// INVALID_POSITION is -1 when nothing is selected, and it is stored as category 0.
			if (category == 0 | category == AdapterView.INVALID_POSITION)
				category = 0;

			String comments = commentsEditText.getText().toString();

			// Kept so that the entry deleted below can be saved back if the new one fails
			Destination oldDestination = isEdit ? Storage.destinations.get(DestinationIndex) : null;

			if (isEdit) {
				// Delete old point from file
				try {
					// Runs before Save so the edited entry replaces the old one rather than
					// sitting beside it. A failure here is only logged, and the save still goes
					// ahead.
					Storage.Delete(DestinationIndex, false); // Use storage class
				} catch (Exception e) {
					Log.e("APP ERROR", "Could not remove file. ERROR: "
							+ e);
				}
			}

			// Storage.Save takes longitude before latitude. Its boolean result chooses between
			// finishing with RESULT_OK and showing an error toast.
			if (Storage.Save(name, mLatLng.longitude, mLatLng.latitude, category, comments, false)) {

				if (isPro) {
					// Finds the new entry by name, since the probe Destination carries only the
					// name. Collections.binarySearch needs the list sorted by Destination's
					// natural order. A negative result means the entry was not found, and then no
					// marker extra is sent.
					int index = Collections.binarySearch(Storage.destinations, new Destination(name, "0", "0", ""));
					if (index >= 0)
						resultIntent.putExtra(getString(R.string.key_CreateMapMarker), index);
				}

				// Set Last category
				mPrefs.setPrefLastSavedCategory(category);

				Toast.makeText(
						this,
						getString(R.string.Save_current_Saved) + ": " + name,
						Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK, resultIntent);

				// Set so finishActivity closes at once instead of asking about unsaved data.
				clearForExit = true;
				finishActivity();

			} else {
				// The old entry was already deleted above, so it is saved again from the copy
				// taken before the delete.
				if (isEdit) {
					Storage.Save(oldDestination.getName(), oldDestination.getLatLng().longitude,
							oldDestination.getLatLng().latitude, oldDestination.getCategory(),
							oldDestination.getComments(), false);
					Toast.makeText(this,
							getString(R.string.NotSaved_err_edit),
							Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(this,
							getString(R.string.NotSaved_err_save),
							Toast.LENGTH_SHORT).show();
			}
		} else
			Toast.makeText(this, getString(R.string.NotSaved_name),
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks latitude, then longitude; the first empty or unparsable field shows its own toast and
	 * the method returns null. Commas become dots, so "12,5" becomes "12.5", which
	 * Location.convert reads as 12.5 degrees; it also accepts the DD:MM.mmmm and DD:MM:SS.ssss
	 * forms shown as hints.
	 */
	private LatLng getLatLngFromInput() {
		LatLng mLatLng = null;

		if (latitudeInput.length() > 0) {
			String input = latitudeInput.getText().toString();

			if (input.contains(","))
				input = input.replace(",", ".");

			double latitude = 0, longitude = 0;
			// Use of convert causes exception if the format is not as expected.
			try {
				latitude = Location.convert(input);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this,
						getString(R.string.NotSaved_wronglat),
						Toast.LENGTH_SHORT).show();
				return mLatLng;
			}

			if (longitudeInput.length() > 0) {

				input = longitudeInput.getText().toString();

				if (input.contains(","))
					input = input.replace(",", ".");

				try {
					longitude = Location.convert(input);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this,
							getString(R.string.NotSaved_wronglon),
							Toast.LENGTH_SHORT).show();
					return mLatLng;
				}

				mLatLng = new LatLng(latitude, longitude);
			} else
				Toast.makeText(this,
						getString(R.string.NotSaved_lon),
						Toast.LENGTH_SHORT).show();
		} else
			Toast.makeText(this, getString(R.string.NotSaved_lat),
					Toast.LENGTH_SHORT).show();
		return mLatLng;
	}

	// Not yet checking for right conversion values... only if not null&length = 0)
	private LatLng getUTMFromInput() {
		// Reads easting, northing, longitude zone and latitude zone in that order, and stops at
		// the first empty or bad field with a toast and a null result. utm2LatLon is reached only
		// when all four pass.
		LatLng mLatLng = null;
		double easting = 0;
		double northing = 0;
		int zone = 0;
		String input;

		if (eastingInput.length() > 0) {

			input = eastingInput.getText().toString();

			if (input.contains(","))
				input = input.replace(",", ".");

			try {
				easting = Double.valueOf(input);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this,
						getString(R.string.NotSaved_wrongeasting),
						Toast.LENGTH_SHORT).show();
				return mLatLng;
			}

			if (northingInput.length() > 0) {

				input = northingInput.getText().toString();

				if (input.contains(","))
					input = input.replace(",", ".");

				try {
					northing = Double.valueOf(input);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this,
							getString(R.string.NotSaved_wrongnorthing),
							Toast.LENGTH_SHORT).show();
					return mLatLng;
				}

				if (lonZoneInput.length() > 0) {

					input = lonZoneInput.getText().toString();

					if (input.contains(","))
						input = input.replace(",", ".");

					try {
						// The zone must be a whole number: after the comma swap, "33,0" becomes
						// "33.0", which parseInt refuses.
						zone = Integer.parseInt(input);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this,
								getString(R.string.NotSaved_wronglonzone),
								Toast.LENGTH_SHORT).show();
						return mLatLng;
					}

					if (latZoneInput.length() > 0) {

						input = latZoneInput.getText().toString();
						// For example, "T" passes, while "5" and "TT" are refused.
						if (input.matches("[0-9]+") || input.length() != 1) { // check if user entered 1 character only and not number
							Toast.makeText(this,
									getString(R.string.NotSaved_wronglatzone),
									Toast.LENGTH_SHORT).show();
							return mLatLng;
						}
						mLatLng = mCoordinateConversion.utm2LatLon(easting, northing, zone, input);

					} else
						Toast.makeText(this,
								getString(R.string.NotSaved_latzone),
								Toast.LENGTH_SHORT).show();

				} else
					Toast.makeText(this,
							getString(R.string.NotSaved_lonzone),
							Toast.LENGTH_SHORT).show();

			} else
				Toast.makeText(this,
						getString(R.string.NotSaved_northing),
						Toast.LENGTH_SHORT).show();

		} else
			Toast.makeText(this,
					getString(R.string.NotSaved_easting),
					Toast.LENGTH_SHORT).show();

		return mLatLng;
	}

	// GEO Format set up
	private void setupForAdd() {

		// Formats 0, 1 and 2 set hints showing the text forms that Location.convert reads back;
		// the UTM branch sets hints only on the zone fields. Select-all on focus lets one tap
		// replace a whole value.
		if (mPrefs.getPrefFormats() == 0) {

			longitudeInput.setHint("DD.dddd");
			latitudeInput.setHint("DD.dddd");

			latitudeInput.setSelectAllOnFocus(true);
			longitudeInput.setSelectAllOnFocus(true);

		} else if (mPrefs.getPrefFormats() == 1) {

			longitudeInput.setHint("DD:MM.mmmm");
			latitudeInput.setHint("DD:MM.mmmm");

			latitudeInput.setSelectAllOnFocus(true);
			longitudeInput.setSelectAllOnFocus(true);

		} else if (mPrefs.getPrefFormats() == 2) {

			longitudeInput.setHint("DD:MM:SS.ssss");
			latitudeInput.setHint("DD:MM:SS.ssss");

			latitudeInput.setSelectAllOnFocus(true);
			longitudeInput.setSelectAllOnFocus(true);

			// UTM Format setup
		} else if (mPrefs.getPrefFormats() == GPS.FORMAT_UTM) {

			lonZoneInput.setHint("lon Zone");
			latZoneInput.setHint("lat Zone");

			eastingInput.setSelectAllOnFocus(true);
			northingInput.setSelectAllOnFocus(true);
			lonZoneInput.setSelectAllOnFocus(true);
			latZoneInput.setSelectAllOnFocus(true);
		}

		nameInput.setSelectAllOnFocus(true);
	}

	// GEO format Set up
	private void setupForEdit() {

		// Every later lookup in this method reads Storage.destinations at this index.
		DestinationIndex = mIntent.getIntExtra(getString(R.string.key_DestinationIndex), 0);

		if (isPro) {
			// Tells the caller to rebuild the map marker at this index, whether the user saves or
			// cancels.
			resultIntent.putExtra(getString(R.string.key_RecreateMapMarker), true);
			resultIntent.putExtra(getString(R.string.key_MarkerIndex), DestinationIndex);
		}

		bar.setTitle(getString(R.string.manual_edit) + " "
				+ Storage.destinations.get(DestinationIndex).getName());

		nameInput.setText(Storage.destinations.get(DestinationIndex).getName());

		// Show Coordinates in correct format
		if (mPrefs.getPrefFormats() == 0) {
			// The other branches parse these stored strings as plain decimal degrees, so here they
			// are shown unchanged.
			longitudeInput.setText(Storage.destinations.get(DestinationIndex).getLongitude());
			latitudeInput.setText(Storage.destinations.get(DestinationIndex).getLatitude());

			latitudeInput.setSelectAllOnFocus(true);
			longitudeInput.setSelectAllOnFocus(true);

		} else if (mPrefs.getPrefFormats() == 1) {
			// FORMAT_MINUTES turns 12.5 into "12:30", the DD:MM.mmmm form that getLatLngFromInput
			// accepts when saving.
			longitudeInput.setText(Location.convert(Double.parseDouble(Storage.destinations.get(DestinationIndex).getLongitude()),
					Location.FORMAT_MINUTES));
			latitudeInput.setText(Location.convert(Double.parseDouble(Storage.destinations.get(DestinationIndex).getLatitude()),
					Location.FORMAT_MINUTES));

			latitudeInput.setSelectAllOnFocus(true);
			longitudeInput.setSelectAllOnFocus(true);

		} else if (mPrefs.getPrefFormats() == 2) {
			longitudeInput.setText(Location.convert(Double.parseDouble(Storage.destinations.get(DestinationIndex).getLongitude()),
					Location.FORMAT_SECONDS));
			latitudeInput.setText(Location.convert(Double.parseDouble(Storage.destinations.get(DestinationIndex).getLatitude()),
					Location.FORMAT_SECONDS));

			latitudeInput.setSelectAllOnFocus(true);
			longitudeInput.setSelectAllOnFocus(true);
		}
		// UTM
		else if (mPrefs.getPrefFormats() == GPS.FORMAT_UTM) {
			// latLon2UTM takes latitude first. The assignments below read its result as longitude
			// zone, latitude zone, easting, northing at indexes 0 to 3.
			String[] UTM = mCoordinateConversion.latLon2UTM(
					Double.parseDouble(Storage.destinations.get(DestinationIndex).getLatitude()),
					Double.parseDouble(Storage.destinations.get(DestinationIndex).getLongitude()));
			eastingInput.setText(UTM[2]);
			northingInput.setText(UTM[3]);
			lonZoneInput.setText(UTM[0]);
			latZoneInput.setText(UTM[1]);

			eastingInput.setSelectAllOnFocus(true);
			northingInput.setSelectAllOnFocus(true);
			lonZoneInput.setSelectAllOnFocus(true);
			latZoneInput.setSelectAllOnFocus(true);
		}

		commentsEditText.setText(Storage.destinations.get(DestinationIndex).getComments());
		categorySpinner.setSelection(Storage.destinations.get(DestinationIndex).getCategory());

		nameInput.setSelectAllOnFocus(true);
		commentsEditText.setSelectAllOnFocus(true);
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// Fires for every watched field on any change, including deleting text back to nothing,
		// and marks the form as unsaved.
		clearForExit = false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Returns true when the package name contains "pro" and false if the package lookup fails.
	 * Otherwise it falls back to the isPro field, which is still false when onCreate calls this.
	 */
	private boolean checkProLite() {
		boolean result = false;

		try {
			result = (getPackageManager().getPackageInfo(getPackageName(), 0).packageName
					.contains("pro"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return result;
		}

		if (result == true)
			return result;

		return isPro;
	}

	@Override
	public void onBackPressed() {
		// Back, the Up button and Cancel all send the same event and go through finishActivity, so
		// each of them honours the unsaved-data dialog.
		myTracker.send(new HitBuilders.EventBuilder().setCategory("UI_action")
				.setAction("Button_press")
				.setLabel("Add/Edit Cancelled").build());
		setResult(RESULT_CANCELED, resultIntent);
		finishActivity();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			myTracker.send(new HitBuilders.EventBuilder()
					.setCategory("UI_action").setAction("Button_press")
					.setLabel("Add/Edit Cancelled").build());
			setResult(RESULT_CANCELED, resultIntent);
			finishActivity();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	// Warn the user before quitting if data is not saved
	private void builderAlertMessageDataNotSaved() {
		// The dialog cannot be dismissed without a choice. No only closes it and leaves the form
		// as it is.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.not_stored)
				.setCancelable(false)
				.setPositiveButton(R.string.Yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								clearForExit = true;
								setResult(RESULT_CANCELED, resultIntent);
								finishActivity();
							}
						})
				.setNegativeButton(R.string.No,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Check if portrait or landscape
	private void setOrientation() {
		// Landscape is used only when the resources mark a tablet and the preference is LANDSCAPE;
		// every other combination locks portrait. onResume calls this again, so a preference
		// changed elsewhere applies on return.
		boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
		if (!tabletSize || mPrefs.getOrientation() != MySharedPreferences.LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Turns GPS updates back on after onPause switched them off; the checkbox then follows the
		// status reports.
		enableGPSListener();
		setOrientation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStart and onResume follow onRestart, so enableGPSListener runs again there as well.
		enableGPSListener();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Turns off GPS updates, then reports the stop to analytics to pair with the start report
		// in onStart.
		disableGPSListener();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		disableGPSListener();

		// The interstitial is tried as the screen pauses; this happens only when setupAdMob has
		// run and only once the ad has loaded.
		if (interstitialAdMob != null && showAd) {
			if (interstitialAdMob.isLoaded())
				interstitialAdMob.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		disableGPSListener();
	}

	private void setupAdMob() {
		// Setting showAd lets onPause try to show the interstitial.
		showAd = true;
		interstitialAdMob = new InterstitialAd(this);
		interstitialAdMob.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		new AdRequest.Builder().build();
	}
}
