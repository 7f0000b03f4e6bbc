package com.weldemex.gpsarrowlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.weldemex.gpsarrowlib.AboutActivity;
import com.weldemex.gpsarrowlib.Compass;
import com.weldemex.gpsarrowlib.CompassDataListener;
import com.weldemex.gpsarrowlib.Destination;
import com.weldemex.gpsarrowlib.GPS;
import com.weldemex.gpsarrowlib.GpsDataListener;
import com.weldemex.gpsarrowlib.GpsSwitchListener;
import com.weldemex.gpsarrowlib.KeyboardManager;
import com.weldemex.gpsarrowlib.MySharedPreferences;
import com.weldemex.gpsarrowlib.NetworkStateMonitor;
import com.weldemex.gpsarrowlib.NonSwipeableViewPager;
import com.weldemex.gpsarrowlib.Storage;
import com.weldemex.gpsarrowlib.trackerHolder;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("InlinedApi")
public class MainActivity extends ActionBarActivity {
	
	// Codes to identify the activity with which we are communicating
	public static final int REQUEST_CODE_MANUALINPUT = 0;
	public static final int REQUEST_CODE_PLACESSEARCH = 1;
	
	static boolean resumeNavigation = true;
    static Compass mCompass = null;
    static GPS mGPS = null;
	static Storage mStorage = null;
	TextView tabText, tabCenter;
    TabsAdapter mTabsAdapter;
    static NonSwipeableViewPager mViewPager;
    
    static KeyboardManager mKeyboard = null;
    static MySharedPreferences mPrefs;
    public static FragmentNavigation mNavigationFragment = null;
    public static NetworkStateMonitor mNetworkMonitor = null;
    
    // Google AdMob
    private AdView adMobView = null;	
    
    // Google Analytics
    private Tracker myTracker;
    
    /** Called when the activity is first created. */        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Init tracker in the GPSarrowApplication
        myTracker = ((GPSarrowLiteApplication) getApplication()).getTracker(GPSarrowLiteApplication.TrackerName.APP_TRACKER);
        
        // Init tracker in holder class to give access to other activities
        trackerHolder.setMyTracker(myTracker);
        
        // Set orientation for tablet sized screens
        boolean btablet = getResources().getBoolean(R.bool.isTablet);
        
        // Only tablets follow the sensor orientation. Other devices keep the orientation from
        // their manifest or theme.
        if(btablet){
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
                
        // Allocate ActionBar object
		final ActionBar bar = getSupportActionBar();

		// Init saved data
		mStorage = new Storage(this);
		mPrefs = new MySharedPreferences(this);			
                
        bar.setSubtitle(R.string.SubTitle);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);    
        // A ColorDrawable with no color is transparent, so the action bar shows no solid
        // background.
        bar.setBackgroundDrawable(new ColorDrawable());
        bar.setHomeButtonEnabled(true);
        
        getOverflowMenu();
                
        // View pager with fragments
        setContentView(R.layout.main_lite);
                
        // findViewById works only after setContentView, which is why the pager and ad view are
        // looked up after it.
        mViewPager = (NonSwipeableViewPager) findViewById(R.id.NonSwipeableViewPager1);
		// FragmentPagerAdapter tags its fragments using the container's view id. Changing this id
		// stops existing fragments from being matched up again after a recreate.
		mViewPager.setId(1);
		mViewPager.setBackgroundColor(0xFF000000);
		// The limit of 5 is more than the three tabs, so every fragment stays alive. The static
		// views in FragmentNavigation and FragmentGPS_info are updated from sensor callbacks even
		// when their tab is not shown.
		mViewPager.setOffscreenPageLimit(5);
    
		// Init Tabs with fragments
		mTabsAdapter = new TabsAdapter(this, mViewPager);    
	    
		// Add tabs with titles
	    mTabsAdapter.addTab(bar.newTab().setText(R.string.TabName_gpsInfo), FragmentGPS_info.class, null);
	    mTabsAdapter.addTab(bar.newTab().setText(R.string.TabName_destinations), FragmentDestinationList.class, null);
	    mTabsAdapter.addTab(bar.newTab().setText(R.string.TabName_navigation), FragmentNavigation.class, null);
	    
		// Init object to monitor network connection
		mNetworkMonitor = new NetworkStateMonitor(this);
		
		// Init keyboard manager to hide the soft keyboard
		mKeyboard = new KeyboardManager(this, mViewPager.getRootView());
		
	    // Setup AdMob
		adMobView = (AdView) findViewById(R.id.adMobView);
		setupAdmobAd();	
		
		// Init GPS and compass object
    	mGPS = new GPS(this, true);
    	mCompass = new Compass(this);
    	
    	// Check unit settings and give info about removed lite limits
    	if(!mPrefs.isPrefUnitsSet()){
    		buildAlertMessageSetUnits();
    		mPrefs.setShowRunOnceItemLiteLimit(false);
    	}
    	else if(mPrefs.showRunOnceItemLiteLimit()){
    		buildAlertMessageRemovedLiteLimit();
    		mPrefs.setShowRunOnceItemLiteLimit(false);
    	}
    }	
	
	void setupAdmobAd(){
		
		// Show ad view
		adMobView.setVisibility(View.VISIBLE);
		
		// Google ad request (built but not loaded)
        AdRequest adRequest = new AdRequest.Builder().build();
		
        // Listener to get call back if Google ads are received or not
        adMobView.setAdListener(new AdListener() {

        	// When Google ad failed 
        	@Override
        	public void onAdFailedToLoad (int ErrorCode) {
    			// A failed ad is only logged and the ad view keeps its layout height.
    			Log.d("Google AdView", "failed to receive ad (" + String.valueOf(ErrorCode) + ")");
        	}
        	
        	// When Google ad loaded
        	@Override
        	public void onAdLoaded() {
        		// Show the designated layout if an ad is received
    			adMobView.getLayoutParams().height=LayoutParams.WRAP_CONTENT;
    			// Update fragment sizes
    			FragmentNavigation.measureFragment();
        	}	
        });
	}
	
    // Set destination
    static void setDestination(String destname, Context context){
    	
        // Check to see if the destination exists
    	int index = Collections.binarySearch(Storage.destinations, new Destination( destname, "0", "0",""));
    	
    	// An unknown name leaves the current destination, the UI and the saved preferences
    	// untouched.
    	if(index>=0){
    		
    	    // Get selected destination from the list
        	GPS.destination.setLatitude(Storage.destinations.get(index).getLatLng().latitude);
            GPS.destination.setLongitude(Storage.destinations.get(index).getLatLng().longitude);
            mGPS.hasDestination = true;
            
            // Activate the destination removal button
            if(FragmentNavigation.iconRemoveDestination != null){
            	FragmentNavigation.iconRemoveDestination.setEnabled(true).setVisible(true);
            }
            
    		// If fragment is created disable the compass mode
    		if(FragmentNavigation.viewCreated){
    			FragmentNavigation.mArrowView.SetCompassModeEnabled(false);
    		}
    		
            // Update UI
            String message = Storage.destinations.get(index).getName();        
            FragmentNavigation.UIdestination.setText(message);
            // Only the strike-through bit is cleared and the other paint flags are kept.
            FragmentNavigation.UIdestinationtext.setPaintFlags(FragmentNavigation.UIdestinationtext.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)); // remove strike-through
        	Toast.makeText(context, message + context.getResources().getString(R.string.setDestination), Toast.LENGTH_SHORT).show();
         
            // Index 2 is the navigation tab, because tabs are added in the order GPS info,
            // destinations, navigation.
            mViewPager.setCurrentItem(TabsAdapter.FRAGMENT_NAVIGATION, true);
            
            // Save last destination
            mPrefs.setPrefLastDestination(message);
            
            // Make sure the previous destination is no longer saved for resume
            resumeNavigation = false;
    	}
    }
	
    // Remove destination
    static void removeDestination(Context context){
    	
        // Calling this with no destination set does nothing.
        if(mGPS.hasDestination){
            // Reset destination coordinates
        	GPS.destination.reset();
            // Mark that no destination is set
            mGPS.hasDestination = false;
            
            // Deactivate the destination removal button 
            FragmentNavigation.iconRemoveDestination.setVisible(false).setEnabled(false);
            
    		// If fragment is created reinitiate the compass mode
    		if(FragmentNavigation.viewCreated){
    			FragmentNavigation.mArrowView.SetCompassModeEnabled(true);
    		}
            
            // Update UI
        	FragmentNavigation.UIdestination.setText(R.string.UIdestination);
        	// The strike-through marks the destination label while no destination is set.
        	FragmentNavigation.UIdestinationtext.setPaintFlags(FragmentNavigation.UIdestinationtext.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // strike through text
            Toast.makeText(context,context.getResources().getString(R.string.removeDestination), Toast.LENGTH_SHORT).show();
 
        	// Reset saved last destination
            mPrefs.setPrefLastDestination(null);
        }
    }

	private void buildAlertMessageRemovedLiteLimit(){
		
		// Use a custom button layout
		View promptView = View.inflate(this, R.layout.removed_lite_limit_popup, null);
		
	    // Show alert window with two buttons
	    final AlertDialog alertD = new AlertDialog.Builder(this).create();
	    alertD.setTitle(R.string.Title_text);
	    alertD.setView(promptView);
	    alertD.show();

	    // Init button layout
	    Button btnRate   = (Button) promptView.findViewById(R.id.button_rate);	    
	    Button btnOk  = (Button) promptView.findViewById(R.id.button_ok);
	    
	    // Set button listeners
	    btnRate.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Count button presses by users
				myTracker.send(new HitBuilders.EventBuilder()
        		.setCategory("UI_action")
        		.setAction("Button_press")
        		.setLabel("Rate app")
        		.build());
									
				alertD.dismiss();	
				
				// Rate the app via Google Play
				Intent intent = new Intent(Intent.ACTION_VIEW,
	            Uri.parse("market://details?id=com.weldemex.gpsarrowlite"));

				try {
					startActivity(intent);
				} catch (Exception e) {
					// the Google Play app must be missing on this device 
					e.printStackTrace();
				}
			}
		});
	    
	    btnOk.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				alertD.dismiss();
			}
		});    
	}
	
    private void buildAlertMessageSetUnits() {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	// Use a custom button layout
    	View customLayout = View.inflate(this, R.layout.set_units_popup_light, null);
    	
    	// Radio buttons to select the desired unit system
    	final RadioGroup radioGroup = (RadioGroup) customLayout.findViewById(R.id.radioGroup_unit_select);

    	// The dialog cannot be cancelled, so it only closes through the OK button and a unit value
    	// is always saved.
    	builder.setView(customLayout)
    	       .setCancelable(false)
    	       .setPositiveButton(R.string.Set_unit_OK, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                   			   
    	        	   // Set internal units
    	        	   int units = GPS.UNIT_METRIC; // default is metric
    	        	   
    	        	   // With no radio button checked the id is -1, which falls to the default
    	        	   // case, so metric (0) is stored.
    	        	   switch(radioGroup.getCheckedRadioButtonId()){
    	        	   
    	        	   case R.id.radioButton_metric:
    	        		   units = GPS.UNIT_METRIC;
    	        		   break;
    	        	   case R.id.radioButton_imperial:
    	        		   units = GPS.UNIT_IMPERIAL;
    	        		   break;
	        		   default:
	        			   units = GPS.UNIT_METRIC;
	        			   break;
    	        	   }
    	        	   
    	        	   // Stored unit codes are 0 for metric and 1 for imperial.
    	        	   mPrefs.setPrefUnits(units);
    	           }
    	       });
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }

	protected void enableSensors(){

		// Initialise GPS data and notify the change listener
		if(GPS.deviceHasGps){
			// Listeners are attached before GPSenable so that the first updates already reach the
			// fragments.
			mGPS.setGpsDataListener(new GpsDataListener(){
				// Listen to GPS status changes and call static update functions
				public void onGpsStatusChanged(int type) { FragmentGPS_info.GPSstatusUpdate(type); }
				public void onSatStatusChanged(int type) { /* nothing to do */ }
				// Network-based fixes still move the navigation arrow, but only GPS fixes refresh
				// the GPS info tab.
				public void onGpsLocationChanged(boolean GPSactive) { 
					FragmentNavigation.GPSupdate();
					// Update GPS info only when the location comes from GPS
					if(GPSactive) FragmentGPS_info.GPSupdate();
				}
				public void onAllDistancesSet() {
					FragmentDestinationList.mAdapter.notifyDataSetChanged();			
				}
			});
			
			// Change status if GPS_service is enabled or disabled
			mGPS.setGpsSwitchListener(new GpsSwitchListener(){
				public void onGpsStatusChanged(int type) { FragmentGPS_info.GPSstatusUpdate(type); }
			});
			
			mGPS.GPSenable();
		}
		
		// Initialize compass data and notify the listener
		if(mCompass.CompassInit()){			
			mCompass.setCompassDataListener(new CompassDataListener() {
				public void onCompassDataChanged(double azimuth) { FragmentNavigation.CompassUpdate(azimuth); }				
			});
			// Start listeners
			mCompass.CompassEnable();
		}		
	}
	
	/**
	 * This is called from onPause, onStop and onDestroy, so it runs several times in a row. The
	 * GPS part runs even on devices without GPS.
	 */
	protected void disableSensors(){

		// Disable GPS and notify GPS listener
		mGPS.GPSdisable();
		mGPS.setGpsDataListener(null);
		mGPS.setGpsSwitchListener(null);		
		
		// Stop the compass listener
		if(mCompass.CompassAvailable){
			mCompass.CompassDisable();
			mCompass.setCompassDataListener(null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hide the soft keyboard when returning from other activities
		mKeyboard.hideKeyboard();
		
		switch(requestCode){
		
		// When returning from the manual input activity
		case REQUEST_CODE_MANUALINPUT:
			if (resultCode == Activity.RESULT_OK) {	
				// Refresh the destination list
				FragmentDestinationList.mAdapter.notifyDataSetChanged();
			}
			break;
		// When returning from the Search Destinations Activities
		case REQUEST_CODE_PLACESSEARCH:
			if (resultCode == Activity.RESULT_OK) {
				// Refresh the destination list
				FragmentDestinationList.mAdapter.notifyDataSetChanged();
				
				// When a destination index is returned, activate destination
				if(data.hasExtra(getResources().getString(R.string.key_Navigate))){
					// The returned extra is an index into Storage.destinations, so it has to be
					// valid for the list as it is now. A missing value falls back to 0. The name
					// at that index is then looked up again through setDestination.
					setDestination(Storage.destinations.get(data.getIntExtra(getResources().getString(R.string.key_Navigate), 0)).getName(),this);
				}
			}
			break;			
		}
	}

	/**
	 * This clears ViewConfiguration's private sHasPermanentMenuKey by reflection, so the action
	 * bar shows an overflow button even on devices with a hardware menu key. If the field is
	 * absent or not accessible, the exception is only logged and the menu keeps the platform
	 * behaviour.
	 */
	private void getOverflowMenu() {
	     try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu_lite, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
    	
    	boolean retu;
    	
        switch (item.getItemId()) {
        // The home button was enabled in onCreate, and here it opens the about screen.
        case android.R.id.home:
        	// Open the about window
    		Intent about = new Intent(this, AboutActivity.class);
    		startActivity(about);
    		retu = true;
    		break;
    	case R.id.menu_upgrade:
			// Upgrade via Google Play
    		myTracker.send(new HitBuilders.EventBuilder()
    		.setCategory("UI_action")
    		.setAction("Button_press")
    		.setLabel("Update_to_PRO")
    		.build());
    		
			Intent intent = new Intent(Intent.ACTION_VIEW,
			Uri.parse("market://details?id=com.weldemex.gpsarrowpro"));
			// Same as the rate button: a missing store app only results in a logged exception.
			try {
				startActivity(intent);
			} catch (Exception e) {
				// the Google Play app must be missing on this device 
				e.printStackTrace();
			}
			retu = true;
			break;
    	case R.id.menu_about:
        	// Open the about window without the default transition                	               	
    		Intent about_second = new Intent(this, AboutActivity.class);
    		startActivity(about_second);
    		// The fade animations replace the default transition for this entry only.
    		overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
    		retu = true;
			break;
    	default:
    		retu = super.onOptionsItemSelected(item);
    	}
    	return retu;
	}	
   
	static public void updateList(){
		// activate the list if not null
		if(FragmentDestinationList.mAdapter!= null) FragmentDestinationList.mAdapter.notifyDataSetChanged();
	}
	
	private void openIntent(){
		
		// Check to see if this activity was started from outside the app
		Intent intent = getIntent();
		String action = intent.getAction();
		
    	// If the activity was opened by an intent, open the file and remove the data from the intent
    	if (Intent.ACTION_VIEW.equals(action)) {
    		Uri uri = intent.getData();
    		if (uri != null) {
    			String scheme = uri.getScheme();
    			// Content URIs have no usable file path, so they are read through the
    			// ContentResolver stream. Any other scheme is treated as a file path.
    			if ("content".equals(scheme)) {
    				try {
    					InputStream inputStream = getContentResolver()
    							.openInputStream(uri);
    					if(Storage.openContent(inputStream)){
    						myTracker.send(new HitBuilders.EventBuilder()
    						.setCategory("Import")
    						.setAction("Import from content (InputStream)")
    						.setLabel("Succes")
    						.build());
    						
    						// Successfully imported data
    						builderAlertMessageImport(true);
    						updateList();
    						// After a successful import the pager moves to the destination list,
    						// which is tab index 1.
    						mViewPager.setCurrentItem(TabsAdapter.FRAGMENT_DESTINATIONLIST, true);
    					} else {
    						myTracker.send(new HitBuilders.EventBuilder()
    						.setCategory("Import")
    						.setAction("Import from content (InputStream)")
    						.setLabel("Failed")
    						.build());
    						
    						// Failed to import file
    						builderAlertMessageImport(false);
    					}
    				} catch (FileNotFoundException e) {
    					builderAlertMessageImport(false);
    					e.printStackTrace();
    				} 			
    			} else {
    				String filePath = uri.getPath();	

    				// Open the file and display an alert 
    				if(Storage.openFile(filePath)){
    					myTracker.send(new HitBuilders.EventBuilder()
    					.setCategory("Import")
    					.setAction("Import from file (filepath")
    					.setLabel("Succes")
    					.build());
    					
    					builderAlertMessageImport(true);
    					updateList();
    					mViewPager.setCurrentItem(TabsAdapter.FRAGMENT_DESTINATIONLIST, true);	
    				} else {
    					myTracker.send(new HitBuilders.EventBuilder()
    					.setCategory("Import")
    					.setAction("Import from file (filepath")
    					.setLabel("Failed")
    					.build());
    					
    					builderAlertMessageImport(false);
    				}
    			}
    			// The data is removed from the intent so the next onResume does not import the
    			// same file again.
    			intent.setData(null);
    		}
    	}
		
	}
	
    private void builderAlertMessageImport(boolean succes) {
    	AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
    	
    	final String message;
    	// A single dialog serves both import outcomes, and only the message differs.
    	if(succes) message = getString(R.string.import_ok); else message = getString(R.string.error_import);
    		    	
    	aDialog.setMessage(message).
    		   	setCancelable(true).
    		   	setPositiveButton(R.string.Save_current_OK, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   dialog.dismiss();
    	           }
    	       });
    	aDialog.show();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();         
        
        // Clear destination navigation for next startup
        resumeNavigation = true;
        
        // Clean up network change listeners
        if(mNetworkMonitor != null) mNetworkMonitor.toggleReceiver(false);
        
        // Clean up location updates 
        if(mGPS != null) mGPS.toggleReceiver(false);

        // Destroy the AdView
        if(adMobView != null) adMobView.destroy();
        
        // Stop listeners
        disableSensors();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Pause Google AdMob
        if(adMobView != null) adMobView.pause();
        
        // Stop listeners
        disableSensors();
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	
        // Stop listeners
        disableSensors();
    	
        // Stop google analytics
    	GoogleAnalytics.getInstance(this).reportActivityStop(this); 
    	GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
                        
        // Start location updates 
        if(mNetworkMonitor != null) mNetworkMonitor.toggleReceiver(true);
        // Both receivers are null-checked, but onCreate always creates them before the first
        // onResume.
        if(mGPS != null) mGPS.toggleReceiver(true);
        
        // Resume Google AdMob
        if(adMobView != null) adMobView.resume();
      
        // Start listeners
        enableSensors();
                
        // The import runs from onResume, so an incoming VIEW intent is handled after the sensors
        // and receivers have started.
        openIntent();
    }
    
    @Override
    protected void onRestart(){
    	super.onRestart(); 
    	
        // Start listeners
        enableSensors();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Analytics activity start is reported here and stop in onStop, so the two always come in
        // pairs.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    public static class TabsAdapter extends FragmentPagerAdapter
            implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
    	
        private final Context mContext;
        private final ActionBar mActionBar;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        
        // Declare to report screen views to Google Analytics
        private Tracker myTracker;
        
        /**
         * These positions must match the order of the addTab calls in onCreate.
         */
        private static final int FRAGMENT_GPSINFO = 0;
        private static final int FRAGMENT_DESTINATIONLIST = 1;
        private static final int FRAGMENT_NAVIGATION = 2;
        
        static final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?> _class, Bundle _args) {
                clss = _class;
                args = _args;
            }
        }

        public TabsAdapter(ActionBarActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            
            // Get tracker to report screen flow to Google Analytics
            myTracker = ((GPSarrowLiteApplication) activity.getApplication()).getTracker(GPSarrowLiteApplication.TrackerName.APP_TRACKER);
            
            mActionBar = activity.getSupportActionBar();
            mViewPager = pager;
            mViewPager.setAdapter(this);
            // The pager and the tabs notify each other. onPageSelected selects the tab, and
            // onTabSelected moves the pager only when the position differs, which stops endless
            // ping-pong.
            mViewPager.setOnPageChangeListener(this);
        }

        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(clss, args);
            tab.setTag(info);
            tab.setTabListener(this);
            mTabs.add(info);
            mActionBar.addTab(tab);
            // The pager is refreshed after each tab so getCount matches mTabs.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // A new fragment is built only when the FragmentManager has none stored for this
            // position.
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // This keeps the action bar tab in step with swipes and programmatic page changes.
            mActionBar.setSelectedNavigationItem(position);
            
            // hide soft keyboard
            mKeyboard.hideKeyboard();
            
            switch (position) {
            case FRAGMENT_GPSINFO:            
            	// Register screen views to Google Analytics
            	myTracker.setScreenName("GPS info");
            	myTracker.send(new HitBuilders.AppViewBuilder().build());
            	break;
            case FRAGMENT_DESTINATIONLIST:
        		// Enable paging
            	if(!MainActivity.mViewPager.getPagingEnabled()) MainActivity.mViewPager.setPagingEnabled(true);
            	// Register screen views to Google Analytics
            	myTracker.setScreenName("Destination list");
            	myTracker.send(new HitBuilders.AppViewBuilder().build());
        		break;
            case FRAGMENT_NAVIGATION:           	
        		// Enable paging
            	if(!MainActivity.mViewPager.getPagingEnabled()) MainActivity.mViewPager.setPagingEnabled(true);           	
            	// Register screen views to Google Analytics
            	myTracker.setScreenName("Navigation");
            	myTracker.send(new HitBuilders.AppViewBuilder().build());
            	break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Move the pager to the selected tab
            if (mViewPager.getCurrentItem() != tab.getPosition()) {
            	mViewPager.setCurrentItem(tab.getPosition());
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
