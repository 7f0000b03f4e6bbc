package com.weldemex.gpsarrowlib;

import com.google.android.gms.analytics.Tracker;

// Holds the Google Analytics tracker so it can be shared across classes
public class trackerHolder {
    static Tracker myTracker;
    
    public static void setMyTracker(Tracker aTracker) { 
    	// Only the first tracker is kept, and later calls are ignored. getMyTracker returns null
    	// until this is called.
    	if(myTracker == null) { 
    		myTracker = aTracker;
    	}
    } 
    
    public static Tracker getMyTracker() { 
      return myTracker;   
    }
}
