/*
 * Shows GPS status, formatted coordinates and accuracy, and saves the current position as a named,
 * categorised destination. onCreateView inflates the layout and stores its views in static fields,
 * so the static GPSupdate and GPSstatusUpdate can be called without a fragment instance; both
 * return early until viewCreated is set at the end of onCreateView. The status decides whether
 * saving is enabled and whether accuracy is shown, while GPSupdate formats the coordinates per
 * preference. The save dialog writes through Storage.Save using MainActivity.mGPS and refreshes
 * the destination list through MainActivity.updateList.
 */
package com.weldemex.gpsarrowlite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.weldemex.gpsarrowlib.CategorySpinnerAdapter;
import com.weldemex.gpsarrowlib.GPS;
import com.weldemex.gpsarrowlib.Storage;
import com.weldemex.gpsarrowlite.GPSarrowLiteApplication.TrackerName;

public class FragmentGPS_info extends Fragment{
	/**
	 * Set true at the end of onCreateView and never cleared here, so after the first creation the
	 * static updaters always write to the most recently inflated views.
	 */
	private static boolean viewCreated = false;
	/**
	 * Static so the static update methods can reach them; each onCreateView call replaces them.
	 */
	static TextView textView_GPSstatus, textView_GPSlatitude, textView_GPSlongitude, textView_GPSaccuracy, textView_location;
	static LinearLayout layout_Accuracy;
	static RelativeLayout layout_GPSinfo_utm;
	static Button saveButton;
	private Tracker myTracker;

	/**
	 * Rebuilt each time the save dialog opens.
	 */
	private CategorySpinnerAdapter mCategorySpinnerAdapter = null;

	/** Create View for class */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		//Get the tracker
		myTracker = ((GPSarrowLiteApplication)getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
		View view = inflater.inflate(R.layout.fragment_gpsinfo, container, false);
		view.setBackgroundColor(Color.BLACK);
		textView_GPSstatus = (TextView) view.findViewById(R.id.text_GPSstatus_value);
		textView_GPSlatitude = (TextView) view.findViewById(R.id.text_GPSlatitude_value);
		textView_GPSlongitude = (TextView) view.findViewById(R.id.text_GPSlongitude_value);
		textView_GPSaccuracy = (TextView) view.findViewById(R.id.text_GPSaccuracy_value);
		textView_location = (TextView) view.findViewById(R.id.textView_CurrentLocation);
		layout_Accuracy = (LinearLayout) view.findViewById(R.id.linearLayout_accuracy);
		// Accuracy stays hidden until GPSstatusUpdate receives GPS_STATUS_FIXED.
		layout_Accuracy.setVisibility(View.GONE);
		layout_GPSinfo_utm = (RelativeLayout) view.findViewById(R.id.layout_gpsinfo_utm);
		// Hidden here, and nothing in this class makes it visible.
		layout_GPSinfo_utm.setVisibility(View.GONE);
		//buttonClick functions
		saveButton = (Button) view.findViewById(R.id.saveButton);
		// Disabled until a fixed status enables it in GPSstatusUpdate.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("Recycle")
			@Override
			public void onClick(View view) {
				myTracker.send(new HitBuilders.EventBuilder().setCategory("UI_action")
						.setAction("Button_press")
						.setLabel("Save_current")
						.build());
				//if there is a GPS fix, go to the save popup window
				if (GPS.HasGPSLocation) {
					// GPS.HasGPSLocation is checked again at click time; without a location only a
					// toast is shown.
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					View customLayout = View.inflate(getActivity().getBaseContext(), R.layout.save_popup, null); //Inflate popup window
					final EditText input = (EditText) customLayout.findViewById(R.id.editText_savepopup_input);
					final Spinner categorySpinner = (Spinner) customLayout.findViewById(R.id.spinner_savepopup);
					//Create arguments for category adapter and create the adapter
					String[] items = getResources().getStringArray(R.array.category_textArray);
					TypedArray iconArray = getResources().obtainTypedArray(R.array.category_small_iconArray);
					mCategorySpinnerAdapter = new CategorySpinnerAdapter(getActivity(), R.layout.category_spinner_item, items, iconArray);
					categorySpinner.setAdapter(mCategorySpinnerAdapter);
					// Preselects the category saved after the last successful save.
					categorySpinner.setSelection(MainActivity.mPrefs.getprefLastSavedCategory());
					alert.setView(customLayout);
					alert.setPositiveButton(R.string.Save_current_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// An empty field, or one of only spaces, only hides the keyboard and
							// saves nothing.
							if (input.getText().toString().trim().length() > 0) {//check if the edittext is not empty
								String DestinationName = input.getText().toString();//get text of edittext
								// Surrounding spaces are dropped, so "  Home " is saved as "Home".
								DestinationName = DestinationName.trim();
								int category = categorySpinner.getSelectedItemPosition();
								// Both comparisons are always evaluated; an invalid position (-1,
								// nothing selected) becomes 0, the same as position 0.
								if ((category == 0)|(category == AdapterView.INVALID_POSITION))//is the categoryposition zero or invalid
									category = 0; // set category to not categorized
								// Save takes longitude before latitude; a false result means
								// nothing was stored and only an error toast is shown.
								if (!Storage.Save(DestinationName,MainActivity.mGPS.longitude,MainActivity.mGPS.latitude,category,"", false)) {
									Toast.makeText(getActivity(), getActivity().getString(R.string.NotSaved_err_save), Toast.LENGTH_SHORT).show();
								}
								else{
									Toast.makeText(getActivity(), getString(R.string.Save_current_Saved) + ": " + DestinationName , Toast.LENGTH_SHORT).show();
									MainActivity.updateList();//create new destination elements and update list in FragmentDestinationList
									// The category is remembered only after a successful save.
									MainActivity.mPrefs.setPrefLastSavedCategory(category);//save last used category index in preferences
								}
								MainActivity.mKeyboard.hideKeyboard();
							}
							else
								MainActivity.mKeyboard.hideKeyboard();
						}});
					alert.setNegativeButton(R.string.Save_current_Cancel, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							MainActivity.mKeyboard.hideKeyboard();
						}});
					alert.show();
					// Focus is placed before the keyboard is shown so typing goes into the name
					// field.
					input.requestFocus(); //set focus on the edittext
					MainActivity.mKeyboard.showKeyboard();
				}
				else{
					Toast.makeText(getActivity(), R.string.Save_current_NotSavedNoFix, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		viewCreated = true;
		return view;
	}


	@Override
	public void onResume() {//called on creation and whenever this screen gets visible (when returned from (settings)activity)
		super.onResume();
		// Set first, so that the waiting status can relabel the kept coordinates as last known
		textView_location.setText(R.string.Current_location);//"Current Location"
		// Only waiting or disabled is set here; a fixed status must come from a later
		// GPSstatusUpdate call.
		if (GPS.deviceHasGpsEnabled)
			GPSstatusUpdate(GPS.GPS_STATUS_WAITING); //gps status - Waiting for GPS
		else
			GPSstatusUpdate(GPS.GPS_STATUS_DISABLED); //gps status - Off
	}

	/** Update GPS data textviews in this phone page*/
	static void GPSupdate(){
		// Returns without effect until onCreateView has run, since the static views would still be
		// null.
		if (!viewCreated) return;
		// Preference 0, 1 and 2 select decimal degrees, degrees-minutes and
		// degrees-minutes-seconds; 52.5 shows as "52.5°", "52:30" or "52:30:0", and any other
		// value leaves the texts unchanged.
		if (MainActivity.mPrefs.getPrefFormats() == 0) //DD
		{
			textView_GPSlatitude.setText(Location.convert(MainActivity.mGPS.latitude,Location.FORMAT_DEGREES) + "\u00B0");
			textView_GPSlongitude.setText(Location.convert(MainActivity.mGPS.longitude,Location.FORMAT_DEGREES) + "\u00B0");
		}
		else if (MainActivity.mPrefs.getPrefFormats() == 1) //DDM
		{
			textView_GPSlatitude.setText(Location.convert(MainActivity.mGPS.latitude,Location.FORMAT_MINUTES));
			textView_GPSlongitude.setText(Location.convert(MainActivity.mGPS.longitude,Location.FORMAT_MINUTES));
		}
		else if (MainActivity.mPrefs.getPrefFormats() == 2) //DMS
		{
			textView_GPSlatitude.setText(Location.convert(MainActivity.mGPS.latitude,Location.FORMAT_SECONDS));
			textView_GPSlongitude.setText(Location.convert(MainActivity.mGPS.longitude,Location.FORMAT_SECONDS));
		}
		// The accuracy number is printed unchanged; only the suffix follows the unit preference,
		// and imperial and nautical both use yd.
		if (MainActivity.mPrefs.getPrefUnits() == GPS.UNIT_METRIC)//Meters
			textView_GPSaccuracy.setText(String.valueOf(MainActivity.mGPS.accuracy)+ " m");
		else if (MainActivity.mPrefs.getPrefUnits() == GPS.UNIT_IMPERIAL)//yards
			textView_GPSaccuracy.setText(String.valueOf(MainActivity.mGPS.accuracy)+ " yd");
		else if (MainActivity.mPrefs.getPrefUnits() == GPS.UNIT_NAUTICAL)//yards as well
			textView_GPSaccuracy.setText(String.valueOf(MainActivity.mGPS.accuracy)+ " yd");
	}

	/**Set the color of the status text-view*
	 * 
	 * @param status: 0: red, 1: yellow, 2: green
	 */
	static void GPSstatusUpdate(int status){
		// Same guard as GPSupdate: no views exist before onCreateView.
		if (!viewCreated) return;
		switch (status) {
		// Disabled clears all coordinate and accuracy texts and blocks saving.
		case GPS.GPS_STATUS_DISABLED:
			textView_GPSstatus.setText(R.string.GPSstatus_disabled);
			textView_GPSstatus.setTextColor(Color.RED);
			saveButton.setEnabled(false);
			layout_Accuracy.setVisibility(View.GONE);
			textView_GPSlatitude.setText("");
			textView_GPSlongitude.setText("");
			textView_GPSaccuracy.setText("");
			break;
		// Waiting keeps the shown coordinates but relabels them as the last known location, clears
		// accuracy and blocks saving.
		case GPS.GPS_STATUS_WAITING:
			textView_GPSstatus.setText(R.string.GPSstatus_waiting);
			textView_GPSstatus.setTextColor(Color.YELLOW);
			saveButton.setEnabled(false);
			textView_location.setText(R.string.Last_known_location);
			textView_GPSaccuracy.setText("");
			layout_Accuracy.setVisibility(View.GONE);
			break;
		// Fixed enables saving and shows accuracy; the coordinate values themselves are filled in
		// by GPSupdate.
		case GPS.GPS_STATUS_FIXED:
			textView_GPSstatus.setText(R.string.GPSstatus_fixed);
			textView_GPSstatus.setTextColor(Color.GREEN);
			saveButton.setEnabled(true);
			layout_Accuracy.setVisibility(View.VISIBLE);
			textView_location.setText(R.string.Current_location);
			break;
		}
	}
}
