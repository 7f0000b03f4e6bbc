package com.weldemex.gpsarrowlib;

import com.google.android.gms.maps.model.LatLng;

/**
 * Converts WGS84 latitude and longitude to UTM and back, with the Transverse Mercator series of
 * the USGS (Snyder, Map Projections - A Working Manual). The latitude zone is the UTM band letter;
 * letters from N on lie north of the equator.
 */
public class CoordinateConversion {

	private static final double A = 6378137.0; // WGS84 semi-major axis in metres
	private static final double F = 1 / 298.257223563; // WGS84 flattening
	private static final double E2 = F * (2 - F); // eccentricity squared
	private static final double EP2 = E2 / (1 - E2); // second eccentricity squared
	private static final double K0 = 0.9996; // scale on the central meridian
	private static final double ARC = 1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * Math.pow(E2, 3) / 256; // meridian arc factor
	private static final double FALSE_EASTING = 500000, FALSE_NORTHING_SOUTH = 10000000;
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

	/**
	 * Returns the longitude zone [0], latitude zone letter [1], easting [2] and northing [3], the
	 * last two in whole metres.
	 */
	public String[] latLon2UTM(double latitude, double longitude) {
		// The % 60 wraps longitude 180 to zone 1. Example: 2.29 gives floor(182.29 / 6) = 30, so
		// zone 31.
		int zone = (int) Math.floor((longitude + 180) / 6) % 60 + 1;
		// The grid's exceptions for south-west Norway and Svalbard
		if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12)
			zone = 32;
		// The latitude has no upper limit here, so zones 32, 34 and 36 are never returned at 72 N
		// and above between 0 and 42 E.
		if (latitude >= 72 && longitude >= 0 && longitude < 42)
			zone = (longitude < 9) ? 31 : (longitude < 21) ? 33 : (longitude < 33) ? 35 : 37;
		// Bands are 8 degrees tall from 80 S, except X, which reaches 84 N.
		char band = BANDS.charAt(Math.max(0, Math.min(19, (int) Math.floor((latitude + 80) / 8))));

		double phi = Math.toRadians(latitude);
		double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		double n = A / Math.sqrt(1 - E2 * sin * sin);
		double t = tan * tan;
		double c = EP2 * cos * cos;
		// Longitude offset from the zone's central meridian, scaled by cos(latitude).
		double a = cos * Math.toRadians(longitude - centralMeridian(zone));

		double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + FALSE_EASTING;
		double northing = K0 * (meridianArc(phi) + n * tan * (a * a / 2
				+ (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		// Southern northings get the false northing so they stay positive. Latitude 0 takes none
		// and falls in band N.
		if (latitude < 0)
			northing += FALSE_NORTHING_SOUTH;

		// Rounding to whole metres moves a point by up to about 0.7 m.
		return new String[] { String.valueOf(zone), String.valueOf(band),
				String.valueOf(Math.round(easting)), String.valueOf(Math.round(northing)) };
	}

	public LatLng utm2LatLon(double easting, double northing, int zone, String latZone) {
		// Only the first letter counts, in either case. An empty string throws. Letters before N
		// mean south, matching latLon2UTM.
		if (Character.toUpperCase(latZone.charAt(0)) < 'N')
			northing -= FALSE_NORTHING_SOUTH;

		// Footpoint latitude from the meridian arc
		double mu = northing / K0 / (A * ARC);
		double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);

		double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
		double n1 = A / Math.sqrt(1 - E2 * sin * sin);
		double t1 = tan * tan;
		double c1 = EP2 * cos * cos;
		double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
		// Easting offset from the central meridian, divided by the radius at the footpoint
		// latitude.
		double d = (easting - FALSE_EASTING) / (n1 * K0);

		double latitude = phi1 - (n1 * tan / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double longitude = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;

		// The longitude series is relative to the zone, so the central meridian is added back in
		// degrees.
		return new LatLng(Math.toDegrees(latitude), centralMeridian(zone) + Math.toDegrees(longitude));
	}

	private static double centralMeridian(int zone) {
		// Zone 1 gives -177 and zone 31 gives 3: each zone's centre lies 3 degrees inside its west
		// edge.
		return zone * 6 - 183;
	}

	// Distance along the meridian from the equator to latitude phi (radians)
	private static double meridianArc(double phi) {
		return A * (ARC * phi
				- (3 * E2 / 8 + 3 * E2 * E2 / 32 + 45 * Math.pow(E2, 3) / 1024) * Math.sin(2 * phi)
				+ (15 * E2 * E2 / 256 + 45 * Math.pow(E2, 3) / 1024) * Math.sin(4 * phi)
				- (35 * Math.pow(E2, 3) / 3072) * Math.sin(6 * phi));
	}
}
