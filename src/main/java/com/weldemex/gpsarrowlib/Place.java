/*
 * Holds one place result. Predictions carry a reference and null coordinates, while searched
 * places carry coordinates as strings. toString puts the title and subtitle on two lines.
 */
package com.weldemex.gpsarrowlib;

public class Place {

    public String title, subTitle, reference;
    public Boolean isPrediction;
    public String lat, lon;

    public Place(String title, String subTitle, String reference, boolean isPrediction, String lat, String lon) {
        this.title = title;
        this.subTitle = subTitle;
        this.reference = reference;
        this.isPrediction = isPrediction;
        this.lat = lat;
        this.lon = lon;
    }

    public String toString() {
        return title + "\n" + subTitle;
    }
}
