/*
 * Holds one destination's name, coordinates as text, category, comments, time and file path, built
 * either from a JSON object or from four given strings. The coordinates stay strings until
 * getLatLng parses them, and distance is a display string that starts empty and is set later by
 * callers.
 */
package com.weldemex.gpsarrowlib;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One saved destination, as read from its .locx file. Destinations are ordered by name, so a list
 * of them can be sorted and searched with a name-only probe.
 */
public class Destination implements Comparable<Destination> {

	private String name, latitude, longitude, comments, time, filePath;
	private int category;
	private String distance = "";

	/**
	 * Name, latitude and longitude are required, so getString throws JSONException when any is
	 * missing. Category defaults to 0, and comments and time become empty strings when absent.
	 */
	public Destination(JSONObject jsonObject, String filePath) throws JSONException {
		this.name = jsonObject.getString("name");
		this.latitude = jsonObject.getString("latitude");
		this.longitude = jsonObject.getString("longitude");
		this.category = jsonObject.optInt("category", 0);
		this.comments = jsonObject.optString("comments");
		this.time = jsonObject.optString("time");
		this.filePath = filePath;
	}

	/**
	 * Category stays 0, and time and file path stay null in this form.
	 */
	public Destination(String name, String latitude, String longitude, String comments) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.comments = comments;
	}

	@Override
	public int compareTo(Destination another) {
		// Compares names only, case-sensitively by String.compareTo, so two destinations with the
		// same name rank equal.
		return name.compareTo(another.name);
	}

	public String getName() {
		return name;
	}

	public String getComments() {
		return comments;
	}

	public String getTime() {
		return time;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getCategory() {
		return category;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	/**
	 * Parses the stored strings on every call, so a value that is not a number throws
	 * NumberFormatException here rather than at construction.
	 */
	public LatLng getLatLng() {
		return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
	}
}
