/*
 * Checks CoordinateConversion both ways against fixed reference coordinates, including the
 * southern false northing and the Norway zone exception.
 */
package com.weldemex.gpsarrowlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

/** UTM reference values from PROJ (cs2cs, WGS84). */
public class CoordinateConversionTest {

	private final CoordinateConversion conversion = new CoordinateConversion();

	/**
	 * Turns the degree differences into metres at 111320 m per degree, shrinking east by
	 * cos(latitude). For example, 0.00001 degrees of latitude is about 1.1 m, which already fails
	 * the one-metre limit.
	 */
	private static void assertWithinOneMetre(double latitude, double longitude, LatLng actual) {
		double north = (actual.latitude - latitude) * 111320;
		double east = (actual.longitude - longitude) * 111320 * Math.cos(Math.toRadians(latitude));
		assertEquals(0, Math.hypot(north, east), 1.0);
	}

	@Test
	public void northernPointBothWays() {
		assertArrayEquals(new String[] { "31", "U", "448253", "5411939" }, conversion.latLon2UTM(48.85826, 2.294516));
		// The inverse is fed the unrounded reference easting and northing.
		assertWithinOneMetre(48.85826, 2.294516, conversion.utm2LatLon(448253.031, 5411939.336, 31, "U"));
	}

	@Test
	public void southernPointsBothWays() {
		// Latitude -33.86 gives band H, since floor(46.14 / 8) is 5. Its northing includes the
		// 10,000,000 m false northing, which the inverse subtracts because H comes before N.
		assertArrayEquals(new String[] { "56", "H", "334900", "6252291" }, conversion.latLon2UTM(-33.856784, 151.215297));
		assertWithinOneMetre(-33.856784, 151.215297, conversion.utm2LatLon(334900.261, 6252290.522, 56, "H"));
		assertArrayEquals(new String[] { "23", "K", "683478", "7460686" }, conversion.latLon2UTM(-22.951916, -43.210487));
	}

	@Test
	public void norwayUsesZone32() {
		// The longitude formula alone gives zone 31 here, since floor(185.32 / 6) % 60 + 1 is 31.
		// The south-west Norway rule moves it to 32.
		assertArrayEquals(new String[] { "32", "V", "297477", "6700830" }, conversion.latLon2UTM(60.39299, 5.32415));
	}

	@Test
	public void roundTripStaysWithinOneMetre() {
		// Going through the rounded whole-metre strings adds at most 0.5 m on each axis, about
		// 0.71 m together.
		String[] utm = conversion.latLon2UTM(52.3731, 4.8926);
		assertWithinOneMetre(52.3731, 4.8926, conversion.utm2LatLon(Double.parseDouble(utm[2]),
				Double.parseDouble(utm[3]), Integer.parseInt(utm[0]), utm[1]));
	}
}
