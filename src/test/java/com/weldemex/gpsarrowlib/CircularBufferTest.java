/*
 * Feeds compass readings, in radians, into CircularBuffer and checks the averaged azimuth in
 * degrees.
 */
package com.weldemex.gpsarrowlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CircularBufferTest {

	/**
	 * Writes each angle in order into a new buffer and returns its average.
	 */
	private static float average(double... degrees) {
		CircularBuffer buffer = new CircularBuffer();
		for (double d : degrees) buffer.Write(Math.toRadians(d));
		return buffer.getAverageAzimuth();
	}

	@Test
	public void averagesInEveryQuadrantAndAcrossNorth() {
		assertEquals(0f, average(0), 0);
		assertEquals(90f, average(90), 0);
		assertEquals(135f, average(135), 0);
		// The mean direction of 200 and 250 is 225.
		assertEquals(225f, average(200, 250), 0);
		assertEquals(315f, average(-45), 0);
		// 350 and 10 average to north, which may come out as 0 or 360, hence the modulo.
		assertEquals(0f, average(350, 10) % 360, 0);
	}

	@Test
	public void keepsOnlyTheLatestTenReadings() {
		CircularBuffer buffer = new CircularBuffer();
		for (int i = 0; i < 10; i++) buffer.Write(Math.toRadians(180));
		for (int i = 0; i < 10; i++) buffer.Write(Math.toRadians(45));
		assertEquals(45f, buffer.getAverageAzimuth(), 0);
	}
}
