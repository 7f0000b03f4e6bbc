package com.weldemex.gpsarrowlite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import android.content.Intent;

import com.weldemex.gpsarrowlib.CircularBuffer;
import com.weldemex.gpsarrowlib.Compass;
import com.weldemex.gpsarrowlib.GPS;
import com.weldemex.gpsarrowlib.MySharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The device the tests run on: a phone with GPS and mounted external storage. */
public final class Phone {

	/**
	 * Made absolute because the relative path depends on the working directory, and it becomes the
	 * external storage directory.
	 */
	public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	public static final File FOLDER = new File(SDCARD, "GPSarrow");

	/**
	 * Every controller from start, so tearDown can close them all.
	 */
	private static final List<ActivityController<?>> started = new ArrayList<>();

	/**
	 * Sets the phone up afresh: GPS present and switched on, storage mounted and empty. The app's
	 * process-wide state starts anew too, as after a reboot.
	 */
	public static void setUp() {
		// These statics outlive a single test in the same JVM, so they are reset by hand.
		GPS.HasGPSLocation = false;
		GPS.HasNetworkLocation = false;
		Compass.mCircularBuffer = new CircularBuffer();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		File[] files = FOLDER.listFiles();
		// Empties the folder but keeps it, then makes sure it exists.
		if (files != null) for (File f : files) f.delete();
		FOLDER.mkdirs();
	}

	/** Starts MainActivity as the launcher does, or with the given intent. */
	public static MainActivity start(Intent intent) {
		// A null intent starts the activity as the launcher does.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		started.add(controller);
		// Runs the work the activity posted while starting, such as the first-run dialogs.
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** The app was used before: units are stored and the run-once popup was seen. */
	public static void usedBefore(int units) {
		MySharedPreferences prefs = new MySharedPreferences(RuntimeEnvironment.getApplication());
		prefs.setPrefUnits(units);
		// Marks the run-once lite-limit popup as already seen.
		prefs.setShowRunOnceItemLiteLimit(false);
	}

	/** Runs the main looper until the condition holds, while background tasks finish. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after about 5 s (500 × 10 ms) without failing, so the caller's assertion
		// reports the failure. The sleep is real time for background threads.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Closes every activity that start opened, as leaving the app does. */
	public static void tearDown() {
		for (ActivityController<?> controller : started) controller.pause().stop().destroy();
		started.clear();
	}

	/** The JSON of the destination file GPSarrow/<name>.locx. */
	public static JSONObject saved(String name) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(FOLDER, name + ".locx").toPath()), "UTF-8"));
	}

	public static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Gives the phone an accelerometer and a magnetometer, so the app has a compass. */
	public static void addCompass() {
		ShadowSensorManager sensors = shadowOf(sensorManager());
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	/** The phone lies flat with its top towards the heading (degrees from north) and reads its sensors. */
	public static void face(double heading) {
		double h = Math.toRadians(heading);
		SensorManager manager = sensorManager();
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 0, 9.81f }).build());
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
				.setValues(new float[] { (float) (-20 * Math.sin(h)), (float) (20 * Math.cos(h)), -40 }).build());
		ShadowLooper.idleMainLooper();
	}

	private static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** A GPS fix at the given place, delivered to the app's location listeners. */
	public static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// GpsInfoTest expects this accuracy as "10 m" or "11 yd".
		location.setAccuracy(10);
		// The current time, so the fix counts as fresh.
		location.setTime(System.currentTimeMillis());
		fix(location);
	}

	public static void fix(Location location) {
		shadowOf(locationManager()).simulateLocation(location);
		// Delivers the listener callbacks queued on the main looper.
		ShadowLooper.idleMainLooper();
	}
}
