package com.weldemex.gpsarrowlite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The device the tests run on: a phone with GPS and mounted external storage. */
public final class Phone {

	public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	public static final File FOLDER = new File(SDCARD, "GPSarrow");

	/** Sets the phone up afresh: GPS present and switched on, storage mounted and empty. */
	public static void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		File[] files = FOLDER.listFiles();
		if (files != null) for (File f : files) f.delete();
		FOLDER.mkdirs();
	}

	public static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A GPS fix at the given place, delivered to the app's location listeners. */
	public static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}
}
