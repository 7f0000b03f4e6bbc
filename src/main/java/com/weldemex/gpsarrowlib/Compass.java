package com.weldemex.gpsarrowlib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns accelerometer and magnetometer readings into a smoothed azimuth. The azimuth is passed to
 * a CompassDataListener.
 */
public class Compass implements SensorEventListener{
	/**
	 * Static, so every Compass instance writes into and averages over the same buffer.
	 */
	public static CircularBuffer mCircularBuffer = new CircularBuffer();
	private Sensor mAccelero;
	private boolean mFailed;
	private Sensor mMagneto;
	private SensorManager mSensorManager;

	private CompassDataListener mDataListener = null;

	private double mAzimuth = 0;

	private float[] mGravs = new float[3];
	private float[] mGeoMags = new float[3];
	private float[] mRemapedRotationM = new float[9];

	public boolean CompassAvailable = false;

	private float[] mOrientation = new float[3];
	private float[] mRotationM = new float[9];
	private double mPitch;

	//Compass constructor
	public Compass(Context mContext){
		//Get reference to Android's SensorManager, so that later we can call various APIs on it
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
	}

	//Initialise Compass.
	//Returns true is compass intialised successfully.
	public boolean CompassInit()
	{
		//Check compass hardware availability
		if ((mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)==null) || (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null))
		{
			//Compass hardware not available.
			CompassAvailable = false;
			//Compass cannot be used.
		}
		else
		{
			//Compass hardware available
			CompassAvailable = true;

			//Compass is ready to be used.
			//Store the Accelero and Magneto Sensor to local variables.
			mMagneto = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			mAccelero = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		return CompassAvailable;
	}

	@Override
	public final void onSensorChanged(final SensorEvent event) {

		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// Only the latest reading of each sensor is kept. The rotation matrix is rebuilt
				// whenever either one changes.
				System.arraycopy(event.values, 0, mGravs, 0, 3);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				System.arraycopy(event.values, 0, mGeoMags, 0, 3);
				break;
			default: // we should not be here.
				return;
		}

		// getRotationMatrix returns false when the readings cannot give an orientation, for
		// example near free fall. In that case no azimuth is written.
		if (SensorManager.getRotationMatrix(mRotationM, null, mGravs, mGeoMags)) {
			SensorManager.getOrientation(mRotationM, mOrientation);
			onSensorSuccess();
		} else {
			onSensorFailure();
		}
	}

	void onSensorSuccess() {

		if (mFailed == true) {
			mFailed = false;
		}

		mPitch = mOrientation[1];
		// Pitch is in radians; -0.6 is about -34 degrees, the device tilted up toward vertical.
		// The X/Z remap keeps the azimuth usable in that pose.
		if (mPitch < -0.6) {
			// we need to remap coordinate system
			SensorManager.remapCoordinateSystem(mRotationM,
					SensorManager.AXIS_X,
					SensorManager.AXIS_Z,
					mRemapedRotationM);
			SensorManager.getOrientation(mRemapedRotationM, mOrientation);
		}

		mAzimuth = mOrientation[0];

		// Written in radians, as returned by getOrientation. The average that comes back is in
		// degrees.
		mCircularBuffer.Write(mAzimuth);
		final double AverageAzimuth = mCircularBuffer.getAverageAzimuth();

		//Call event handler, here :
		reportCompassDataChanged(AverageAzimuth); 
	}

	void onSensorFailure() {
		if (!mFailed) {
			mFailed = true;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void setCompassDataListener(CompassDataListener cdl)
	{
		this.mDataListener = cdl;
	}

	private void reportCompassDataChanged(double averageAzimuth)
	{
		if (mDataListener != null)
		{
			mDataListener.onCompassDataChanged(averageAzimuth);
		}
	}

	public void CompassEnable()
	{
		//Enable the compass
		if (CompassAvailable)
		{
			// Both sensors are registered because the rotation matrix needs gravity and magnetic
			// field together.
			mSensorManager.registerListener(this, mMagneto, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(this, mAccelero, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void CompassDisable()
	{
		//Disable the compass.
		if (CompassAvailable)
			mSensorManager.unregisterListener(this);
	}
}
