/*
 * Turns Android location updates into display values and listener callbacks. GPS registers itself
 * for GPS and, where available, network fixes, and converts each fix into rounded coordinates,
 * unit-converted speed, altitude and accuracy, and the distance and bearing to a destination.
 * Satellite counts from GPS status events become a five-level strength, which is reported only
 * when it changes. A 5 second Handler timeout is rearmed on every GPS fix, and when it expires the
 * code falls back to network fixes. As a BroadcastReceiver it reports the GPS switch state, using
 * the static manager, handler and context that the context constructor sets, so that constructor
 * must run first.
 */
package com.weldemex.gpsarrowlib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GPS extends BroadcastReceiver implements LocationListener,
        GpsStatus.Listener {
    // Class Variables
    public static LocationManager mLocationManager = null;
    /**
     * Static, so a listener set on the app's instance is also reached from the instance the system
     * creates to handle broadcasts.
     */
    private static GpsSwitchListener mSwitchListener = null;
    /**
     * Per instance: reports go only to the listener of the instance that receives the location and
     * status callbacks.
     */
    private GpsDataListener mDataListener = null;

    // Public Class Variables
    // Variables for device capability check
    public static boolean deviceHasGps = false;
    public static boolean deviceHasNetworkLocation = false;
    /**
     * Refreshed by GPScheck and onReceive. It is also set to true the moment Yes is tapped in the
     * no-GPS dialog.
     */
    public static boolean deviceHasGpsEnabled = false;
    // Variables for status
    public static final int GPS_STATUS_DISABLED = 0;
    /**
     * Passed to listeners. DISABLED and WAITING come from switch broadcasts, WAITING also comes
     * from the fix timeout, and FIXED follows every GPS fix.
     */
    public static final int GPS_STATUS_WAITING = 1;
    public static final int GPS_STATUS_FIXED = 2;
    // Variables for setting
    public static final int UNIT_METRIC = 0;
    /**
     * Compared with the stored unit preference. Any other value leaves speed, altitude and
     * accuracy unchanged and makes the distance text empty.
     */
    public static final int UNIT_IMPERIAL = 1;
    public static final int UNIT_NAUTICAL = 2;
    // Variables for satellite fix status
    public static final int SAT_STATUS_VERYWEAK = 3;
    /**
     * Produced by calcSatStatus. The levels start at 3, so none can equal the initial 0 held in
     * satStatus and lastSatStatus.
     */
    public static final int SAT_STATUS_WEAK = 4;
    public static final int SAT_STATUS_NORMAL = 5;
    public static final int SAT_STATUS_STRONG = 6;
    public static final int SAT_STATUS_VERYSTRONG = 7;
    // Variables for displays
    public static final int FORMAT_UTM = 3;

    // Public variables for destination holding
    public static Location destination = new Location(
            "DUMMY_DESTINATION_PROVIDER");
    /**
     * Must be set true for distance and bearingTo to be refreshed from the static destination on
     * each fix.
     */
    public boolean hasDestination = false;

    // Public variables for GPS information
    public double latitude;
    public double longitude;
    /**
     * Last network fix. It is stored even while a GPS fix takes priority.
     */
    public double latNetwork;
    public double lonNetwork;
    /**
     * Whole numbers in the unit chosen in preferences. distance below holds text with its unit
     * suffix.
     */
    public int altitude;
    public int speed;
    public int accuracy;
    public float bearing;
    /**
     * Degrees from the fix to the destination, from 0 up to but not including 360.
     */
    public float bearingTo;
    public long time;
    public String distance;
    public long currentTime;
    public boolean hasBearing = false;

    // Other class variables
    static Context mContext = null;
    private static MySharedPreferences mPrefs = null;
    private static Handler mHandler = null;
    private static Runnable mRunnable = null;
    /**
     * Starts as a task that has never run, so the first calcDistances call passes its RUNNING
     * check.
     */
    private GetAllDistances GetAllDistancesRunner = new GetAllDistances();
    /**
     * Both start at 0, below every SAT_STATUS value, so the first GPS status event always reports
     * a change.
     */
    private int satStatus = 0;
    private int lastSatStatus = 0;
    /**
     * Shared by all instances. HasGPSLocation is true from a GPS fix until the timeout or a switch
     * broadcast clears it, and while it is true network fixes do not drive the public values.
     */
    public static boolean HasGPSLocation = false;
    public static boolean HasNetworkLocation = false;

    // Constructors
    public GPS() {
    }

    /**
     * Sets the shared static context and preferences and detects GPS and network location
     * features. On GPS devices only, it gets the LocationManager, creates the timeout Handler and
     * starts updates. Devices without GPS get an informational dialog and no manager, so later
     * calls that check mLocationManager do nothing.
     */
    public GPS(Context context, boolean showGPSmessage) {
        mContext = context;

        // Check system capabilities
        PackageManager pm = mContext.getPackageManager();
        deviceHasGps = pm
                .hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        deviceHasNetworkLocation = pm
                .hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);

        // Load preferences
        mPrefs = new MySharedPreferences(mContext.getApplicationContext());

        if (deviceHasGps) {
            // Initialize GPS manager
            mLocationManager = (LocationManager) mContext
                    .getSystemService(Context.LOCATION_SERVICE);

            // Show message if GPS is disabled
            if (GPScheck(mContext)) {
                // GPS status OK
            } else if (showGPSmessage) {
                // GPS disabled, ask if user wants to goto location settings
                buildAlertMessageNoGps(mContext);
            }

            // Must exist before the first GPS fix, because onLocationChanged reposts the timeout
            // on it.
            mHandler = new Handler();

            // Enable GPS
            GPSenable();
        } else {
            // Inform user that no GPS is available

            buildAlertMessageNoGpsAvailable(mContext);
        }
    }

    // Status listener for Satellite Fix
    @Override
    public void onGpsStatusChanged(int event) {
        // Counts only the satellites that took part in the current fix.
        int NrOfSatsFixed = 0;
        for (GpsSatellite sat : mLocationManager.getGpsStatus(null)
                .getSatellites()) {
            if (sat.usedInFix()) {
                NrOfSatsFixed += 1;
            }
        }
        satStatus = calcSatStatus(NrOfSatsFixed);
        // Reports only when the level changes. For example, going from 5 to 6 satellites stays
        // NORMAL and reports nothing, while going from 6 to 7 reports STRONG.
        if (satStatus != lastSatStatus) {
            lastSatStatus = satStatus;
            reportSatStatusChanged(satStatus);
        }
    }

    // Calculates number of Satellites fixed to 'Very Weak - Very Strong'
    // scheme.
    private int calcSatStatus(int NrOfSatsFixed) {
        // Below 4 is VERYWEAK, exactly 4 is WEAK, 5 to 6 is NORMAL, 7 to 9 is STRONG, and 10 or
        // more is VERYSTRONG.
        int temp = 0;
        if (NrOfSatsFixed < 4) {
            temp = SAT_STATUS_VERYWEAK;
        } else if (NrOfSatsFixed == 4) {
            temp = SAT_STATUS_WEAK;
        } else if (NrOfSatsFixed < 7) {
            temp = SAT_STATUS_NORMAL;
        } else if (NrOfSatsFixed < 10) {
            temp = SAT_STATUS_STRONG;
        } else {
            temp = SAT_STATUS_VERYSTRONG;
        }
        return temp;
    }

    // Location listener
    @Override
    public void onLocationChanged(Location loc) {
        // The provider name decides the path. Network fixes update the public values only while no
        // GPS fix is held, and every other provider is treated as GPS.
        if (loc.getProvider().equalsIgnoreCase("network")) {
            latNetwork = loc.getLatitude();
            lonNetwork = loc.getLongitude();
            HasNetworkLocation = true;
            if (!HasGPSLocation) {
                calcDistances(loc);
                makeUseOfNewLocation(loc, false);
            }
        } else {
            // Removing the pending run first keeps only one queued, so the timeout fires 5 s after
            // the latest GPS fix rather than the first.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 5 * 1000);
            calcDistances(loc);
            makeUseOfNewLocation(loc, true);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Enables or disables this receiver component so the system starts or stops delivering its
     * broadcasts, and DONT_KILL_APP keeps the running app alive. It uses the static context, so
     * the context constructor must have run.
     */
    public void toggleReceiver(boolean state) {
        ComponentName receiver = new ComponentName(mContext, GPS.class);
        PackageManager pm = mContext.getApplicationContext()
                .getPackageManager();

        if (state) {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores the intent contents and rereads the GPS provider state. It does nothing until a
        // GPS-capable context constructor has set the manager.
        if (mLocationManager != null) {
            if (mLocationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                reportGpsSwitchChanged(GPS_STATUS_WAITING);
                deviceHasGpsEnabled = true;
                // In both branches a held GPS fix is dropped, so network fixes are used until a
                // new GPS fix arrives.
                HasGPSLocation = false;
            } else {
                reportGpsSwitchChanged(GPS_STATUS_DISABLED);
                deviceHasGpsEnabled = false;
                HasGPSLocation = false;
                // Cancels the pending timeout so it cannot report WAITING after DISABLED.
                if (mHandler != null && mRunnable != null) {
                    mHandler.removeCallbacks(mRunnable);
                }
            }
        }
    }

    // do something useful here with the new loc object
    protected void makeUseOfNewLocation(Location location, boolean GPSsource) {
        // Round lat & lon to 5 digits after comma
        latitude = RoundDouble(location.getLatitude());
        longitude = RoundDouble(location.getLongitude());

        // Parse correct units for speed & altitude
        if (mPrefs.getPrefUnits() == UNIT_METRIC) {
            // Speed arrives in m/s and is converted, then rounded; for example, 10 m/s gives 36
            // km/h. Accuracy and altitude stay in metres.
            speed = Math.round(getKMH(location.getSpeed()));
            accuracy = Math.round(location.getAccuracy());
            altitude = Math.round((float) location.getAltitude());
        } else if (mPrefs.getPrefUnits() == UNIT_IMPERIAL) {
            speed = Math.round(getMPH(location.getSpeed()));
            // Metres times 1.09361 gives yards, so an accuracy of 10 m becomes 11.
            accuracy = Math.round(location.getAccuracy() * 1.09361f);
            altitude = Math.round((float) location.getAltitude() * 1.09361f);
        } else if (mPrefs.getPrefUnits() == UNIT_NAUTICAL) {
            speed = Math.round(getKNOTS(location.getSpeed()));
            // Uses the same yard factor as the imperial branch for accuracy and altitude.
            accuracy = Math.round(location.getAccuracy() * 1.09361f);
            altitude = Math.round((float) location.getAltitude() * 1.09361f);
        }

        time = location.getTime();

        // Check if we have bearing
        hasBearing = location.hasBearing();
        if (location.hasBearing()) {
            bearing = location.getBearing();
        } else {
            // Zero when the fix has no bearing. Check hasBearing to tell this apart from a real
            // heading of north.
            bearing = 0;
        }

        // Fix time shifted by the local calendar's 1970-01-01 epoch
        Calendar cal = new GregorianCalendar(1970, 0, 1);
        // GregorianCalendar uses the default time zone, so cal holds minus that zone's offset at
        // the epoch. At UTC+2, for example, this adds -7200000 ms.
        currentTime = cal.getTimeInMillis() + time;

        // Only a GPS fix counts as held; until one comes, network fixes are still used.
        if (GPSsource) HasGPSLocation = true;

        // Without a destination, distance and bearingTo keep their previous values.
        if (hasDestination) {
            distance = ParseDistance(location.distanceTo(destination));
            bearingTo = location.bearingTo(destination);
            // bearingTo gives -180 to 180 degrees. For example, -90 becomes 270 and 45 stays 45.
            bearingTo = (bearingTo + 360) % 360;
        }

        if (GPSsource) {
            // FIXED is reported on every GPS fix, not only the first, and never on a network fix.
            reportGpsStatusChanged(GPS_STATUS_FIXED);
        }

        // Listeners are told last, after every public field holds the new values.
        reportGpsLocationChanged(GPSsource);
    }

    // Round a given double to 5 digits after comma
    private double RoundDouble(double digit) {
        // A latitude such as 52.123456 is scaled to 5212345.6 and rounded to 5212346. The long is
        // divided as a double, so a longitude such as 179.12345 keeps all 5 decimals.
        return Math.round(digit * 100000) / 100000.0;
    }

    // Return distance and unit in String format
    private String ParseDistance(float distanceFloat) {
        // Stays empty when the unit preference matches none of the three units.
        String parcedDistance = "";
        // Uses the default locale, so the decimal separator and grouping follow the device.
        DecimalFormat df = new DecimalFormat();
        if (mPrefs.getPrefUnits() == UNIT_METRIC) {
            // Over 1999 m shows km with one decimal (2500 gives 2.5 km), 1000 to 1999 m shows two
            // decimals (1234 gives 1.23 km), and shorter distances show whole metres.
            if (distanceFloat > 1999) {
                df.setMinimumFractionDigits(1);
                df.setMaximumFractionDigits(1);
                parcedDistance = String.valueOf(df.format(distanceFloat / 1000))
                        + " km";
            } else if (distanceFloat > 999) {
                df.setMinimumFractionDigits(2);
                df.setMaximumFractionDigits(2);
                parcedDistance = String.valueOf(df.format(distanceFloat / 1000))
                        + " km";
            } else {
                parcedDistance = String.valueOf(Math.round(distanceFloat))
                        + " m";
            }
        } else if (mPrefs.getPrefUnits() == UNIT_IMPERIAL) {
            // Over 3218 m (about 2 mi) shows miles with one decimal and over 322 m shows two, so
            // 500 m gives 0.31 mi. Shorter distances show whole yards, so 100 m gives 109 yd.
            if (distanceFloat > 3218) {
                df.setMinimumFractionDigits(1);
                df.setMaximumFractionDigits(1);
                parcedDistance = String.valueOf(df
                        .format(distanceFloat * 0.00062137f)) + " mi";
            } else if (distanceFloat > 322) {
                df.setMinimumFractionDigits(2);
                df.setMaximumFractionDigits(2);
                parcedDistance = String.valueOf(df
                        .format(distanceFloat * 0.00062137f)) + " mi";
            } else {
                parcedDistance = String.valueOf(Math.round(distanceFloat
                        * 1.09361f)) + " yd";
            }
        } else if (mPrefs.getPrefUnits() == UNIT_NAUTICAL) {
            // Nautical miles, labelled "nm". The 3520 m threshold is about 1.9 nm.
            if (distanceFloat > 3520) {
                df.setMinimumFractionDigits(1);
                df.setMaximumFractionDigits(1);
                parcedDistance = String.valueOf(df
                        .format(distanceFloat * 0.000539957)) + " nm";
            } else {
                // For example, 1000 m times 0.000539957 gives 0.54 nm.
                df.setMinimumFractionDigits(2);
                df.setMaximumFractionDigits(2);
                parcedDistance = String.valueOf(df
                        .format(distanceFloat * 0.000539957)) + " nm";
            }
        }

        return parcedDistance;
    }

    /**
     * For example, 10 m/s gives 36 km/h. The boxed argument must not be null.
     */
    public Float getKMH(Float NumberMS) {
        return NumberMS * 3.6f;
    }

    /**
     * For example, 10 m/s gives 22.37 mph.
     */
    public Float getMPH(Float NumberMS) {
        return NumberMS * 2.23694f;
    }

    /**
     * For example, 10 m/s gives 19.44 knots.
     */
    public Float getKNOTS(Float NumberMS) {
        return NumberMS * 1.9438444f;
    }

    // Public function for class callers
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified
        // format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat,
                Locale.US);

        // Create a calendar object that will convert the date and time value in
        // milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        // The time is read in the device's default time zone, and month and day names come out in
        // English because of the US locale.
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /* Prompt user to use GPS */
    private void buildAlertMessageNoGps(final Context mContext) {
        // Not cancelable, so only Yes or No closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.No_GPS)
                .setCancelable(false)
                .setPositiveButton(R.string.Yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    @SuppressWarnings("unused") final DialogInterface dialog,
                                    @SuppressWarnings("unused") final int id) {
                                mContext.startActivity(new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                // Set as soon as Yes is tapped. The next GPScheck or switch
                                // broadcast rereads the real provider state.
                                deviceHasGpsEnabled = true;
                            }
                        })
                .setNegativeButton(R.string.No,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                @SuppressWarnings("unused") final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void buildAlertMessageNoGpsAvailable(final Context mContext) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Has no buttons, and being cancelable lets the back key dismiss it.
        builder.setMessage(R.string.No_GPSavailable)
                .setCancelable(true);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Replaces any previous listener. Passing null stops reports, because every report method
     * checks for null.
     */
    public void setGpsDataListener(GpsDataListener listener) {
        mDataListener = listener;
    }

    /**
     * Replaces the switch listener shared by every instance.
     */
    public void setGpsSwitchListener(GpsSwitchListener listener) {
        mSwitchListener = listener;
    }

    private void reportGpsLocationChanged(boolean GPSsource) {
        if (mDataListener != null) {
            mDataListener.onGpsLocationChanged(GPSsource);
        }
    }

    private void reportGpsStatusChanged(int status) {
        if (mDataListener != null) {
            mDataListener.onGpsStatusChanged(status);
        }
    }

    private void reportSatStatusChanged(int status) {
        if (mDataListener != null) {
            mDataListener.onSatStatusChanged(status);
        }
    }

    private void reportGpsSwitchChanged(int status) {
        if (mSwitchListener != null) {
            mSwitchListener.onGpsStatusChanged(status);
        }
    }

    private void reportAllDistancesSet() {
        if (mDataListener != null) {
            mDataListener.onAllDistancesSet();
        }
    }

    /* GPS Settings */
    public void GPSenable() {
        // Min time and min distance of 0 ask for every update, and both providers call back into
        // onLocationChanged on this instance. The timeout runnable is created here, so it is null
        // until the first enable.
        if (mLocationManager != null && deviceHasGps) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, this);

            if (deviceHasNetworkLocation) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }

            // Run when GPS times out
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs when no GPS fix has come for 5 s. It clears the GPS flag so network
                    // fixes drive the values again, then tells the listener it is waiting.
                    HasGPSLocation = false;
                    reportGpsStatusChanged(GPS_STATUS_WAITING);
                }
            };
        }
    }

    public void GPSdisable() {
        if (mLocationManager != null && deviceHasGps) {
            // Stops both providers for this listener.
            mLocationManager.removeUpdates(this);
        }
        if (mHandler != null) {
            // Drops a pending timeout so WAITING is not reported after updates stop.
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /* Check if GPS is enabled */
    public boolean GPScheck(Context context) {
        // Without a manager or GPS hardware, the stored flag is returned unchanged.
        if (mLocationManager != null && deviceHasGps) {
            if (!mLocationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                deviceHasGpsEnabled = false;
            } else {
                deviceHasGpsEnabled = true;
            }
        }
        return deviceHasGpsEnabled;
    }

    // Calculate distances

    private void calcDistances(Location location) {
        // Skips this fix if an earlier run is still going, so fixes are dropped rather than
        // queued. A new task object is needed each time because an AsyncTask can execute only
        // once.
        if (GetAllDistancesRunner.getStatus() != AsyncTask.Status.RUNNING) {
            GetAllDistancesRunner = new GetAllDistances();
            GetAllDistancesRunner.execute(location);
        }
    }

    private class GetAllDistances extends AsyncTask<Location, Integer, Void> {

        @Override
        protected Void doInBackground(Location... args) {
            // One Location is reused for every entry, with its coordinates overwritten each pass.
            Location tempDestination = new Location("DUMMY_DESTINATION_PROVIDER");
            if (Storage.destinations != null && !Storage.destinations.isEmpty()) {
                for (int i = 0; i < Storage.destinations.size(); i++) {
                    // Coordinates are stored as strings, and one that Double.parseDouble cannot
                    // read throws NumberFormatException on the background thread.
                    tempDestination.setLatitude(Double.parseDouble(Storage.destinations.get(i).getLatitude()));
                    tempDestination.setLongitude(Double.parseDouble(Storage.destinations.get(i).getLongitude()));
                    // Runs off the UI thread and writes each entry's distance, formatted in the
                    // current unit preference.
                    Storage.destinations.get(i).setDistance(ParseDistance(args[0].distanceTo(tempDestination)));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread once every entry has its distance.
            reportAllDistancesSet();
        }
    }
}
