/*
 * Runs a place search screen: typing schedules autocomplete requests, the keyboard search key runs
 * a nearby search around the current fix, and a PlaceRequest reports results through listener
 * callbacks that refill the one list shown by the adapter. Every request shows the progress
 * spinner and starts a network timer, which each callback cancels; if the timer fires first, a
 * dialog offers to wait longer or stop. Picking a place opens a dialog whose buttons save it to
 * Storage and finish with RESULT_OK and index extras for the marker, navigation or map; back and
 * home finish with RESULT_CANCELED.
 */
package com.weldemex.gpsarrowlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlacesSearchActivity extends ActionBarActivity implements PlaceRequestListener{

	/**
	 * Set by setupAdMob and cleared when the no-network dialog closes the screen; onPause shows
	 * the interstitial only while this is true.
	 */
	private boolean showAd = false;
	private boolean isPro = false;
	
	/**
	 * Quiet period after the last edit before an autocomplete request is sent; typing four letters
	 * each within 200 ms of the last sends a single request.
	 */
	protected static final long AUTOCOMPLETE_TIMEOUT = 200; 				//In milliseconds
	/**
	 * How long a request may run before the timeout dialog appears, unless a finished-request
	 * callback cancels it first.
	 */
	protected static final long NETWORK_TIMEOUT = 5 * 1000; 	//In milliseconds
	
	/**
	 * The adapter holds this same list instance, so the callbacks change it in place with clear
	 * and addAll rather than replacing it; being static, it is reassigned by each onCreate.
	 */
	private static List<Place> resultsList = null;
	private PlacesAutoCompleteAdapter mSearchListAdapter;
	private PlaceRequest mPlaceRequest = null;

	private GPS mGPS = null;
	/**
	 * Gathers result extras from the dialog buttons and is passed to setResult on every exit path.
	 */
	private Intent resultIntent;
	
	private Handler mHandlerAutoCompleteTimeOut = null;
	private Runnable mRunnableAutoCompleteTimeOut = null;
	
	private Handler mHandlerNetworkTimeOut = null;
	private Runnable mRunnableNetworkTimeOut = null;
	/**
	 * Keeps the timeout runnable from opening a second dialog while one is already showing.
	 */
	private boolean isNetworkTimeOutDialogShowing = false;
	
	private ListView list;
	private InterstitialAd interstitialAdMob;
	private Tracker myTracker;	
	private ActionBar bar;
	private MySharedPreferences mPrefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// Window features must be requested before setContentView, which comes later in this
		// method.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The preferences must exist before setOrientation, which reads them.
		mPrefs = new MySharedPreferences(this);
		setOrientation();

		bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable());
		bar.setDisplayHomeAsUpEnabled(true);

		myTracker = trackerHolder.getMyTracker();

		resultIntent = new Intent();

		// The edition is decided once; the request object, the place dialog and the ad setup all
		// read isPro afterwards.
		isPro = checkProLite();
		
		if(isPro == false){
			setupAdMob();
		}
		
		mGPS = new GPS(this, false);
		
		NetworkStateMonitor mNetworkStateMonitor = new NetworkStateMonitor(this);
		// Without a network the screen is still built, but the only button on the dialog finishes
		// it.
		if(!mNetworkStateMonitor.hasNetwork){
			builderAlertMessageNetworkNotConnected();
		}
		
		//Handler is used to build an autocomplete delay
		mHandlerAutoCompleteTimeOut = new Handler(); 
		mHandlerNetworkTimeOut = new Handler();

		setContentView(R.layout.activity_placessearch);
		resultsList = new ArrayList<Place>();
		mPlaceRequest = new PlaceRequest(isPro);
		mPlaceRequest.setPlaceRequestListener(this);
		
		list = (ListView)findViewById(R.id.listView_search_results);
		mSearchListAdapter = new PlacesAutoCompleteAdapter(this, resultsList);

		//Add a footer to the listview
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
	    View footerView = inflater.inflate(R.layout.search_list_footer, null, false);
	    // The footer is added before setAdapter and marked not selectable, so clicks never reach
	    // it.
	    list.addFooterView(footerView,null, false);

	    list.setAdapter(mSearchListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> list, View arg1, int position, long arg3) {
				Place place = (Place) list.getItemAtPosition(position);

				// A prediction is first resolved by a detail request on its reference, and
				// onAutoDetailSearchRequestFinished then opens the dialog; any other place opens
				// the dialog at once.
				if(place.isPrediction){
					myTracker.send(new HitBuilders.EventBuilder()
		   	     		    .setCategory("UI_action")
		   	     		    .setAction("List_click")
		   	     		    .setLabel("Item_is_prediction")
		   	     		    .build());
	    		setSupportProgressBarIndeterminateVisibility(true);
					mPlaceRequest.detailSearchRequest(place.reference);
					mHandlerNetworkTimeOut.postDelayed(mRunnableNetworkTimeOut, NETWORK_TIMEOUT);
				}else{
					myTracker.send(new HitBuilders.EventBuilder()
		   	     		    .setCategory("UI_action")
		   	     		    .setAction("List_click")
		   	     		    .setLabel("Item_is_not_prediction")
		   	     		    .build());
					buildAlertMessageListClick(place);
				
				}
			}
		});

		final EditText mEditText = (EditText)findViewById(R.id.autoCompleteTextView_search);
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				
				// Each edit that leaves two or more characters cancels the pending autocomplete
				// and posts it again, so only the last edit in a burst fires. A single character
				// does nothing, and the list and requests stay as they were. The network timer is
				// cancelled because the autocomplete run starts it again.
				if(s.toString().length() > 1){ 
					mHandlerAutoCompleteTimeOut.removeCallbacks(mRunnableAutoCompleteTimeOut); //Delete old postDelayed messages
					mHandlerAutoCompleteTimeOut.postDelayed(mRunnableAutoCompleteTimeOut, AUTOCOMPLETE_TIMEOUT); // add a new one
					mHandlerNetworkTimeOut.removeCallbacks(mRunnableNetworkTimeOut);
				}else if (s.toString().length() == 0){
					mHandlerAutoCompleteTimeOut.removeCallbacks(mRunnableAutoCompleteTimeOut); //Delete old postDelayed messages
					mPlaceRequest.stopAllTasks();
					setSupportProgressBarIndeterminateVisibility(false);
					resultsList.clear();
					mSearchListAdapter.notifyDataSetChanged();
					mHandlerNetworkTimeOut.removeCallbacks(mRunnableNetworkTimeOut);
				}
			}
		});
		
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					
					myTracker.send(new HitBuilders.EventBuilder()
	     		    .setCategory("UI_action")
	     		    .setAction("Button_press")
	     		    .setLabel("Keyboard_Search")
	     		    .build());
					
					String searchString = mEditText.getText().toString();
					// The text is trimmed only for this search; input that is all blanks is
					// ignored, but the key is still consumed.
					searchString = searchString.trim();

					if (!searchString.isEmpty()) {
						String latitude = "";
						String longitude = "";

						// A GPS fix is preferred over a network fix; with neither, only a toast is
						// shown.
						if (GPS.HasGPSLocation | GPS.HasNetworkLocation) {

							if(GPS.HasGPSLocation){
								latitude = String.valueOf(mGPS.latitude);
								longitude = String.valueOf(mGPS.longitude);
							}else if(GPS.HasNetworkLocation){
								latitude = String.valueOf(mGPS.latNetwork);
								longitude = String.valueOf(mGPS.lonNetwork);
							}
							
							mPlaceRequest.stopAllTasks();
				    		setSupportProgressBarIndeterminateVisibility(true);
				    		mPlaceRequest.nearbySearchRequest(searchString,latitude, longitude);
				    		mHandlerNetworkTimeOut.postDelayed(mRunnableNetworkTimeOut, NETWORK_TIMEOUT);
							
						} else {
							Toast.makeText(getApplication(),getString(R.string.no_location_fix),Toast.LENGTH_SHORT ).show();
						}
					}
					
					return true; // consume.
				}
				return false; // pass on to other listeners.
			}
		});
		
		// The runnables are created last. The listeners above read these fields only when they
		// fire, which is after onCreate has returned, so they find the assigned objects.
		mRunnableAutoCompleteTimeOut = new Runnable() {
			
			@Override
			public void run() {
	    		setSupportProgressBarIndeterminateVisibility(true);
				// The text is read when the delay expires, so the request uses the newest input.
				mPlaceRequest.autocompleteRequest(mEditText.getText().toString());
				mHandlerNetworkTimeOut.postDelayed(mRunnableNetworkTimeOut, NETWORK_TIMEOUT);
			}
		};	
		
		mRunnableNetworkTimeOut = new Runnable() {
			@Override
			public void run() {
				// Runs only if no callback removed it within NETWORK_TIMEOUT.
				if(!isNetworkTimeOutDialogShowing)
					builderAlertMessageNetworkTimeOut();
			} 
		}; 
		
	} // end onCreate

	// Handles results from place searching
    @Override
	public void onAutoCompleteRequestFinished(List<Place>resultList){
    	// The list is refilled in place and the adapter redraws after notifyDataSetChanged; nearby
    	// results use the same steps below.
    	resultsList.clear();
		resultsList.addAll(resultList);
		mSearchListAdapter.notifyDataSetChanged();
		setSupportProgressBarIndeterminateVisibility(false);
		mHandlerNetworkTimeOut.removeCallbacks(mRunnableNetworkTimeOut);
	}

    @Override
	public void onAutoDetailSearchRequestFinished(Place placeDetail) {
		setSupportProgressBarIndeterminateVisibility(false);
		mHandlerNetworkTimeOut.removeCallbacks(mRunnableNetworkTimeOut);

		// A null detail only ends the wait; no dialog opens.
		if(placeDetail != null)
			buildAlertMessageListClick(placeDetail);
	}

    @Override
	public void onNearbySearchRequestFinished(List<Place> resultList) {
		resultsList.clear();
		resultsList.addAll(resultList);
		mSearchListAdapter.notifyDataSetChanged();
		setSupportProgressBarIndeterminateVisibility(false);
		mHandlerNetworkTimeOut.removeCallbacks(mRunnableNetworkTimeOut);
	}

    // Stops the network timeout and closes the activity with an animation
	protected void finishActivity() {
		// The pending timeout is removed so its dialog cannot appear on a finishing activity.
		mHandlerNetworkTimeOut.removeCallbacks(mRunnableNetworkTimeOut);	
		this.finish();
		// Called right after finish, so these animations replace the default exit transition.
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_slide_out_bottom);
	}

	private boolean checkProLite(){
		boolean pro = isPro;
		
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			// A package name containing "pro" anywhere, even inside a longer word, marks the pro
			// edition; a failed package lookup returns false.
			if(pInfo.packageName.contains("pro")){pro = true;}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		return pro;
	}

	// Function to build alert message when search list item is clicked
	private void buildAlertMessageListClick(final Place place) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View customLayout = null;
		ImageButton buttonShowmap = null;
		// buttonShowmap stays null in the lite edition; its listener below is set only under the
		// same isPro test, so it is never used there.
		if(isPro){
			customLayout = View.inflate(this, R.layout.search_list_popup_pro, null);
			buttonShowmap = (ImageButton) customLayout.findViewById(R.id.imageButton_showmap);			
		}else
		{
			customLayout = View.inflate(this, R.layout.search_list_popup_lite, null);
		}
		
		ImageButton buttonSave = (ImageButton) customLayout.findViewById(R.id.imageButton_save);
		ImageButton buttonNavigate = (ImageButton) customLayout.findViewById(R.id.imageButton_navigate);
		TextView textTitle = (TextView) customLayout.findViewById(R.id.textView_title);
		TextView textSubTitle = (TextView) customLayout.findViewById(R.id.textView_subTitle);

		textTitle.setText(place.title);
		textSubTitle.setText(place.subTitle);

		builder.setView(customLayout).setCancelable(true);

		final AlertDialog alert = builder.create();

		alert.show();

		// Save stores the place and, in pro, adds its index among the sorted destinations as the
		// marker extra before finishing with RESULT_OK; if saving fails, a toast shows and only
		// the dialog closes.
		buttonSave.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				myTracker.send(new HitBuilders.EventBuilder()
	     		    .setCategory("UI_action")
	     		    .setAction("Button_press")
	     		    .setLabel("Save")
	     		    .build());
				
				if (Storage.Save(place.title, Double.valueOf(place.lon), Double.valueOf(place.lat), 0, place.subTitle, false)) {
					if(isPro){
						// The probe carries only the title, so the match depends on how
						// Destination orders entries and on destinations being sorted that way; a
						// negative result means no match, and no marker extra is added.
						int pos = Collections.binarySearch(Storage.destinations, new Destination(place.title, "0", "0", ""));

						if (pos >= 0){
							resultIntent.putExtra(getString(R.string.key_CreateMapMarker), pos);
						}
					}
					Toast.makeText(getApplication(),getString(R.string.Save_current_Saved) + ": " + place.title, Toast.LENGTH_SHORT).show();
					setResult(Activity.RESULT_OK, resultIntent);
					finishActivity(); // Go back to main arrow window
				} else {
					Toast.makeText(getApplication(),getString(R.string.NotSaved_err_save),Toast.LENGTH_SHORT).show();
				}

				alert.dismiss();
			}

		});

		buttonNavigate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				myTracker.send(new HitBuilders.EventBuilder()
	     		    .setCategory("UI_action")
	     		    .setAction("Button_press")
	     		    .setLabel("Save and Navigate")
	     		    .build());
				
				if (Storage.Save(place.title, Double.valueOf(place.lon), Double.valueOf(place.lat), 0, place.subTitle, false)) 
				{
					// The index of the saved place in the sorted list, in both editions. A negative
					// search result is still passed as the navigate index.
					int pos = Collections.binarySearch(Storage.destinations, new Destination(place.title, "0", "0", ""));
					if(isPro){
						if (pos >= 0){
							resultIntent.putExtra(getString(R.string.key_CreateMapMarker), pos);
						}
					}

					Toast.makeText(getApplication(),getString(R.string.Save_current_Saved) + ": " + place.title, Toast.LENGTH_SHORT).show();
					resultIntent.putExtra(getString(R.string.key_Navigate), pos);
					setResult(Activity.RESULT_OK, resultIntent);

					finishActivity(); // Go back to main arrow window
				} else {
					Toast.makeText(getApplication(),getString(R.string.NotSaved_err_save),Toast.LENGTH_SHORT).show();
				}

				alert.dismiss();
			}
		});
		
		if(isPro){
			buttonShowmap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					myTracker.send(new HitBuilders.EventBuilder()
		     		    .setCategory("UI_action")
		     		    .setAction("Button_press")
		     		    .setLabel("Save and Show on Map")
		     		    .build());
					
					if (Storage.Save(place.title, Double.valueOf(place.lon), Double.valueOf(place.lat), 0, place.subTitle, false)) 
					{
						if(isPro){
							int pos = Collections.binarySearch(Storage.destinations, new Destination(place.title, "0", "0", ""));
							
							if (pos >= 0){
								resultIntent.putExtra(getString(R.string.key_CreateMapMarker), pos);
								// Show-on-map gets the same index as the marker, so both extras
								// are left out when the title is not found.
								resultIntent.putExtra(getString(R.string.key_ShowOnMap), pos);
							}
						}

						Toast.makeText(getApplication(),getString(R.string.Save_current_Saved) + ": " + place.title, Toast.LENGTH_SHORT).show();
						setResult(Activity.RESULT_OK, resultIntent);

						finishActivity(); // Go back to main arrow window
					} else {
						Toast.makeText(getApplication(),getString(R.string.NotSaved_err_save),Toast.LENGTH_SHORT).show();
					}

					alert.dismiss();
				}
			});
		}
	}
	
	// Function to handle an alert box if an internet connection isnt available
	private void builderAlertMessageNetworkNotConnected() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.network_not_connected).setCancelable(false)
				.setPositiveButton(R.string.Save_current_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// A cancelled result, and no interstitial on this exit.
						setResult(Activity.RESULT_CANCELED, resultIntent);
						showAd = false;
						finishActivity();
					}
				});
		
		final AlertDialog alert = builder.create();
		alert.show();
	}

	
	// Function to handle an alert box if an network timeout occurs
	private void builderAlertMessageNetworkTimeOut() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.network_timeout).setCancelable(false)
				.setPositiveButton(R.string.network_timeout_wait, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Wait starts the same timer again, so the dialog can return after another
						// NETWORK_TIMEOUT if no callback arrives.
						mHandlerNetworkTimeOut.postDelayed(mRunnableNetworkTimeOut,NETWORK_TIMEOUT);
						isNetworkTimeOutDialogShowing = false;
					}
				}).setNegativeButton(R.string.Save_current_Cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel stops the requests and the spinner; the list keeps its last
						// results.
						mPlaceRequest.stopAllTasks();
						setSupportProgressBarIndeterminateVisibility(false);
						isNetworkTimeOutDialogShowing = false;
					}
				});
		
		final AlertDialog alert = builder.create();
		alert.show();
		// Set after show; each button clears it so that a later timeout can show a dialog again.
		isNetworkTimeOutDialogShowing = true;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// GPS is turned on again only when GPScheck passes, matching the GPSdisable calls in
		// onPause and onStop.
		if (mGPS.GPScheck(this))
		{
			mGPS.GPSenable();
		}
		
		// Applied again so that a changed orientation preference takes effect when the screen
		// returns.
		setOrientation();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (mGPS.GPScheck(this))
		{
			mGPS.GPSenable();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mGPS.GPSdisable();
		// Requests stop while paused; a new edit or keyboard search starts fresh ones.
		mPlaceRequest.stopAllTasks();
		
		// The interstitial appears only if it has finished loading and showAd is still true.
		if(interstitialAdMob != null && showAd == true)
		{
			if (interstitialAdMob.isLoaded()) interstitialAdMob.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mGPS.GPSdisable();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			myTracker.send(new HitBuilders.EventBuilder()
    		    .setCategory("UI_action")
    		    .setAction("Button_press")
    		    .setLabel("Search Cancelled")
    		    .build());
			
			// Home finishes with RESULT_CANCELED and the same exit animation as back.
			setResult(Activity.RESULT_CANCELED, resultIntent);
			finishActivity(); // Go back to main arrow window

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		myTracker.send(new HitBuilders.EventBuilder()
	    .setCategory("UI_action")
	    .setAction("Button_press")
	    .setLabel("Search Cancelled")
	    .build());
		
		setResult(Activity.RESULT_CANCELED, resultIntent);
		finishActivity();
	}

	private void setOrientation() {
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		// Landscape is used only on tablets whose stored orientation is LANDSCAPE.
		// Every other case is portrait.
		if (isTablet && mPrefs.getOrientation() == MySharedPreferences.LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	private void setupAdMob(){
		// Marks the interstitial for display in onPause.
		showAd = true;
		
		interstitialAdMob = new InterstitialAd(this);
		interstitialAdMob.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		new AdRequest.Builder().build();
	}
}
