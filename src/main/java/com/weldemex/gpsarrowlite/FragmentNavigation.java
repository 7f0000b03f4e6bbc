/*
 * Shows a navigation arrow with direction, speed and distance readouts, driven by the GPS and
 * compass state held in MainActivity. onCreateView inflates the layout and stores its views in
 * static fields. onResume finds the frame and calls measureFragment, which sets viewCreated and
 * sizes the arrow once a pre-draw pass reports a non-empty frame. The static GPSupdate and
 * CompassUpdate methods read MainActivity.mGPS, compute arrowAngle and push it to mArrowView,
 * using the compass only while the GPS has no bearing. The options menu removes the destination
 * after the user confirms, and onDestroy clears viewCreated so the next onResume measures again.
 */
package com.weldemex.gpsarrowlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.weldemex.gpsarrowlib.Compass;
import com.weldemex.gpsarrowlib.GPS;
import com.weldemex.gpsarrowlib.MyArrowView;

public class FragmentNavigation extends Fragment {

    /**
     * Below these speeds the readout shows "<5.0 km/h" or "<3.0 mph" instead of the value; knots
     * have no threshold.
     */
    private static final float MIN_SPEED_KMH = 5.0f;
    private static final float MIN_SPEED_MPH = 3.0f;
    private Tracker myTracker;
    
    /**
     * Clockwise arrow rotation in degrees, shared by both update methods; for example bearingTo 10
     * and heading 350 give -340, plus 360, so 20.
     */
    public static int arrowAngle = 0;

    public static MyArrowView mArrowView;
    private static FrameLayout navigationFrame;
    private static ViewTreeObserver vto;
    /**
     * Stays null until the first pre-draw pass, then holds the frame's measured width and height
     * from origin 0,0.
     */
    static Rect fragmentSize = null;

    /**
     * Guards every view write in the static update methods; measureFragment sets it and onDestroy
     * clears it.
     */
    static boolean viewCreated = false;

    static TextView UIdirection;
    static TextView UIspeed;
    static TextView UIdistance;
    static TextView UIdestination;
    static TextView UIdestinationtext;
    static MenuItem iconRemoveDestination;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	//Necessary Google analytics call
		myTracker = ((GPSarrowLiteApplication) getActivity().getApplication()).getTracker(GPSarrowLiteApplication.TrackerName.APP_TRACKER);
        View view = inflater.inflate(R.layout.fragment_navigation_canvas, container, false);
        mArrowView = (MyArrowView) view.findViewById(R.id.myArrowView);
        setHasOptionsMenu(true);
        
        UIdirection = (TextView) view.findViewById(R.id.text_actualDirection);
        UIspeed = (TextView) view.findViewById(R.id.text_actualSpeed);
        UIdistance = (TextView) view.findViewById(R.id.text_actualDistance);
        UIdestination = (TextView) view.findViewById(R.id.text_actualDestination);
        UIdestinationtext = (TextView) view.findViewById(R.id.text_destination);
        UIdestinationtext.setPaintFlags(UIdestinationtext.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
   
        return view;    	
    }
    
    /**
     * Registers a listener instead of reading the size directly, because the frame reports 0x0
     * until layout has run.
     */
    static void measureFragment()
    {
    	// navigationFrame must already be set, as onResume does, or this throws.
    	vto = navigationFrame.getViewTreeObserver(); 
    	vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
    	    public boolean onPreDraw() {
    	    	//Get the fragment size.
    	    	fragmentSize = new Rect(0,0,navigationFrame.getMeasuredWidth(),navigationFrame.getMeasuredHeight());

    	    	//If the measurement didn't return a size, then try again.
    	    	//Size may have been 0 if the view was not drawn yet.
    	    	if (!fragmentSize.isEmpty()){
    	    		// Calling removeOnPreDrawListener on a dead ViewTreeObserver throws
    	    		// IllegalStateException, so a dead observer is replaced by the frame's current
    	    		// one instead.
    	    		if (vto.isAlive()){
    	    			vto.removeOnPreDrawListener(this);
    	    		}
    	    		else {
    	    			vto = navigationFrame.getViewTreeObserver();
    	    		}
    	    		mArrowView.initArrow(fragmentSize);
    	    	}

    	        // Returning true lets the current draw go ahead; returning false would cancel it.
    	        return true; 
    	    } 
    	});
    	// Set as soon as the listener is registered, so updates can reach mArrowView before
    	// initArrow has run.
    	viewCreated = true;
    }

    public static void GPSupdate(){
    	
    	if (viewCreated){
	    	     // The speed value is appended as it is; no unit conversion happens here, only the
	    	     // label and threshold change.
	    	     if (MainActivity.mPrefs.getPrefUnits() == GPS.UNIT_METRIC ){
	    	    	 if (MainActivity.mGPS.speed > MIN_SPEED_KMH) {
		    	    	 UIspeed.setText(MainActivity.mGPS.speed + " km/h");
	    	    	 }
	    	    	 else{
		    	    	 UIspeed.setText("<" + MIN_SPEED_KMH + " km/h");
	    	    	 }
	    	     }
	    	     else if (MainActivity.mPrefs.getPrefUnits() == GPS.UNIT_IMPERIAL ){
	    	    	 if (MainActivity.mGPS.speed > MIN_SPEED_MPH) {
	    	    		 UIspeed.setText(MainActivity.mGPS.speed + " mph");
	    	    	 }
	    	    	 else{
		    	    	 UIspeed.setText("<" + MIN_SPEED_MPH + " mph");
	    	    	 }
	    	     }
	    	     else if (MainActivity.mPrefs.getPrefUnits() == GPS.UNIT_NAUTICAL ){
	    	    	 UIspeed.setText(MainActivity.mGPS.speed + " kn");
	    	     }
	    	     // Without a GPS bearing the direction text is left to CompassUpdate.
	    	     if (MainActivity.mGPS.hasBearing){
	    	    	 UIdirection.setText(getDirection(MainActivity.mGPS.bearing));
	    	     	}
	    	     if (MainActivity.mGPS.hasDestination) {
	    	    	//update the text on the UI
	    	    	UIdistance.setText(MainActivity.mGPS.distance);
	    	    	
	            	//If there is a destination, then the arrow should be turned from that point.
	    	        //This is true both when travelling and when the phone is stationary.
	    			//Combine the two bearings together with the direction offset (azimuth).	
		    		if (MainActivity.mGPS.hasBearing){
		    			// Turns the destination bearing into an angle relative to the direction of
		    			// travel, moved into 0–360; bearingTo 30 and bearing 90 give -60, so 300.
		    			if ((MainActivity.mGPS.bearingTo - MainActivity.mGPS.bearing)<0){
		    				arrowAngle = Math.round(MainActivity.mGPS.bearingTo - MainActivity.mGPS.bearing + 360);
		    			}
		    			else{
		    				arrowAngle = Math.round(MainActivity.mGPS.bearingTo - MainActivity.mGPS.bearing);
		    			}
		    		}
		    		else{
		    			// Stationary or bearing-less case: the averaged compass azimuth stands in
		    			// for the direction of travel.
		    			if ((MainActivity.mGPS.bearingTo - Compass.mCircularBuffer.getAverageAzimuth())< 0){
		    				arrowAngle = Math.round(MainActivity.mGPS.bearingTo - Compass.mCircularBuffer.getAverageAzimuth() + 360);
		    			}
		    			else{
		    				arrowAngle = Math.round(MainActivity.mGPS.bearingTo - Compass.mCircularBuffer.getAverageAzimuth());
		    			}
		    		}
	            	if (viewCreated) {mArrowView.updateArrow(arrowAngle);} //Update the arrow in the view
	    	     }
	    		
	    	     else { 
	    	        //No destination, so the arrow should be (or remain) turned for north.
	    	    	 if (MainActivity.mGPS.hasBearing){
	    	    		// Points the arrow north relative to travel; bearing 90 gives 270, and
	    	    		// bearing 0 gives 360 rather than 0.
	    	    		arrowAngle = Math.round(360 - MainActivity.mGPS.bearing);
		            	if (viewCreated) {mArrowView.updateArrow(arrowAngle);} //Update the arrow in the view
	    	    	 }
	    			// Shown whenever there is no destination, replacing any earlier distance text.
	    			UIdistance.setText("---");
	    	     }
    	}
    }
    
    /**
     * Uses the compass azimuth for the direction text and the arrow angle,
     * but only while the GPS has no bearing.
     */
    public static void CompassUpdate(double azimuthDegress){
    	
    	// While the GPS has a bearing, compass readings are ignored and GPSupdate alone drives the
    	// arrow.
    	if (MainActivity.mGPS.hasBearing == false ){	
            if (viewCreated) {UIdirection.setText(getDirection(azimuthDegress));}
            if (!MainActivity.mGPS.hasDestination){
            	// arrowAngle is updated even before the view exists, but it is only drawn when
            	// viewCreated is true; azimuth 45 gives 315.
            	arrowAngle = (int)Math.round(360 - azimuthDegress);
            }
            else {
            	if ((MainActivity.mGPS.bearingTo - azimuthDegress )< 0){
            		arrowAngle = (int) Math.round(MainActivity.mGPS.bearingTo - azimuthDegress + 360);
        		}
            	else{
            		arrowAngle = (int) Math.round(MainActivity.mGPS.bearingTo - azimuthDegress);
            	}
            }
            if (viewCreated) {mArrowView.updateArrow(arrowAngle);}
    	}//end if
    }

    /**
     * Maps degrees to eight sectors with bounds at 22, 67, 112 and so on; 0–22 and 337–361 both
     * give "N", 22.0 gives "NE", and negative values or values of 361 and above give "?".
     */
    private static String getDirection(double degrees){
    	String dir = "?";
    	if (degrees >= 0 && degrees < 22){
    		dir = "N";
    	}
    	else if (degrees >= 22 && degrees < 67){
    		dir = "NE";
    	}
    	else if (degrees >= 67 && degrees < 112){
    		dir = "E";
    	}
    	else if (degrees >= 112 && degrees < 157){
    		dir = "SE";
    	}
    	else if (degrees >= 157 && degrees < 202){
    		dir = "S";
    	}
    	else if (degrees >= 202 && degrees < 247){
    		dir = "SW";
    	}
    	else if (degrees >= 247 && degrees < 292){
    		dir = "W";
    	}
    	else if (degrees >= 292 && degrees < 337){
    		dir = "NW";
    	}
    	else if (degrees >= 337 && degrees < 361){
    		dir = "N";
    	}
    	
    	return dir;		
    }
 
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.navigation_menu, menu);
        
        // The compass_mode item doubles as the remove-destination icon; it is hidden and disabled
        // when no destination is set at the moment the menu is built.
        iconRemoveDestination = menu.findItem(R.id.compass_mode);
        if (!MainActivity.mGPS.hasDestination){
        	iconRemoveDestination.setEnabled(false).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Logs the button press to analytics before asking for confirmation, so cancelled
            // presses are counted too.
            case R.id.compass_mode:
            	//Send event to Google Analytics
            	myTracker.send(new HitBuilders.EventBuilder()
    		    .setCategory("UI_action")
    		    .setAction("Button_press")
    		    .setLabel("Enable_compass")
    		    .build());
				//Ask the user to confirm this action 
            	AlertDialog.Builder aDialog = new AlertDialog.Builder(getActivity());
   				aDialog.setMessage(getActivity().getString(R.string.confirm_compass_mode))
   					.setCancelable(true)
   					.setPositiveButton(R.string.Save_current_OK, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					// Only the positive button clears the destination; this changes
        					// MainActivity's state, not this fragment's.
        					MainActivity.removeDestination(getActivity());
        				}
   					})
       				.setNegativeButton(R.string.Save_current_Cancel, new DialogInterface.OnClickListener() {
       					public void onClick(DialogInterface dialog, int id) {
       						// Cancelling leaves the destination and arrow unchanged.
       						dialog.cancel();
       					}
       				});
 
   				aDialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    
    @Override
    public void onResume(){
    	super.onResume();
    	// Only the first resume after creation or onDestroy looks up the fragment and measures it;
    	// later resumes skip this because viewCreated is already true.
    	if (!viewCreated){
	        //Need to check if the fragment is Created yet.
	        MainActivity.mNavigationFragment = (FragmentNavigation) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_navigation);
	        
	        //resume the fragment
	        navigationFrame = (FrameLayout) getActivity().findViewById(R.id.fragment_navigation);
	        measureFragment();
       }
    	// Runs on every resume, even when the measuring step above is skipped.
    	resumeLastDestination();
    }

    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Forces the next onResume to look up the frame again and re-register the measuring
    	// listener.
    	viewCreated = false;
    }
	
    private void resumeLastDestination(){
    	// Set the destination to last saved location, but only if the flag is on
        if (MainActivity.mPrefs.getPrefLastDestination() != null && MainActivity.resumeNavigation){
        	MainActivity.setDestination(MainActivity.mPrefs.getPrefLastDestination(), getActivity());
        }
    }
}
