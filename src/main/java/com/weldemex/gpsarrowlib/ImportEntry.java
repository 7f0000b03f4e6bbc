/*
 * Holds one importable place: a title, a description, and a coordinate pair with longitude at
 * index 0 and latitude at index 1. An empty title becomes "lat, lon", such as "52.1, 4.3". The
 * static entryList is the list ImportListActivity shows and saves from.
 */
package com.weldemex.gpsarrowlib;

import java.util.ArrayList;
import java.util.List;

public class ImportEntry {
	public static List<ImportEntry> entryList = new ArrayList<ImportEntry>();
	public static final int LONGITUDE = 0;
	public static final int LATITUDE = 1;
	public String title;
	public String description;
	public Double[] coordinates;

	public ImportEntry(String title, String description, Double[] coordinates) {
		this.title = title;
		this.description = description;
		this.coordinates = coordinates;
		if (this.title.isEmpty()) {
			this.title = String.valueOf(this.coordinates[LATITUDE]) + ", "
					+ String.valueOf(this.coordinates[LONGITUDE]);
		}
	}
}
