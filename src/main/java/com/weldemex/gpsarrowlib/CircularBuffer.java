package com.weldemex.gpsarrowlib;

/**
 * Fixed-size ring of the latest 10 azimuth readings in radians. Each reading is kept with its
 * cosine and sine so angles can be averaged as unit vectors.
 */
public class CircularBuffer
{
	private int BufferSize = 10;
	public double[] Data = new double[BufferSize];
	public double[][] UnitVector = new double[BufferSize][3];
	private int head;
	private int tail;
	private int NumberOfEntries;
	private static final byte COS = 0;
	private static final byte SIN = 1;

	public CircularBuffer()
	{
		head = 0;
		tail = 0;
		NumberOfEntries = 0;

		for (int i = 0; i==BufferSize; i++)
		{
			UnitVector[i][COS] = new Double(null);
			UnitVector[i][SIN] = new Double(null);
			Data[i] = new Double(null);
		}
	}

	public void Write(final double toAdd)
	{
		if (head == BufferSize)
		{
			head = 0;
		}

		Data[head] = toAdd;
		// Example: toAdd = 0 gives cos 1, sin 0. toAdd = π/2 gives cos 0, sin 1.
		UnitVector[head][COS] = Math.cos(toAdd);
		UnitVector[head][SIN] = Math.sin(toAdd);

		head++;

		// The count grows to BufferSize and then stays there. After that, each write overwrites
		// the oldest slot.
		if (NumberOfEntries != BufferSize)
			NumberOfEntries++;

		if (head == tail)
		{
			tail++;
			if (tail == BufferSize + 1)
				tail = 1;
		}
	}

	/**
	 * Averages the stored unit vectors rather than the raw angles. Raw angles break across north:
	 * 359° and 1° average to 180°, while their vectors average to 0°.
	 */
	public float getAverageAzimuth()
	{
		double sum_cos = 0;
		double sum_sin = 0;

		// Compute the sum of the COS and SIN values.
		for (int i = 0; i < NumberOfEntries; i++)
		{
			sum_cos += UnitVector[i][COS];
			sum_sin += UnitVector[i][SIN];
		}

		// Compute the average of the COS and SIN values.
		final double average_cos = sum_cos / NumberOfEntries;
		final double average_sin = sum_sin / NumberOfEntries;

		// Compute the angle in degrees.
		float average_azimuth = (float) Math.toDegrees((float) Math.atan(average_sin / average_cos));
		// Round off to resolution of 0.5 degrees.
		average_azimuth = Math.round(average_azimuth * 2) / 2f;

		// Direction to display is not negative.
		if ((average_sin >= 0) && (average_cos >= 0))
		{
			// Angle is within range 0 to 90 degrees, due north and east included. No action needed.
		}
		else if ((average_sin < 0) && (average_cos >= 0))
		{
			// Angle is within range 270 to 360 degrees, due west included.
			average_azimuth = average_azimuth + 360;
		}
		else
		{
			// atan only returns -90..90 degrees. When the cosine is negative the true angle lies
			// in the opposite half-plane, so 180 is added. Example: atan gives -45 for cos<0,
			// sin>0, which becomes 135.
			average_azimuth = average_azimuth + 180;
		}

		return average_azimuth;
	}
}
