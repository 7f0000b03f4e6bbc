/*
 * Queries the Google Places web service for autocomplete predictions, nearby places and place
 * details, each on its own background AsyncTask. The parsed Place results go to one registered
 * listener on the main thread. A new request of a kind cancels that kind's running task and
 * replaces it, so only the latest request of each kind reports back. Each task builds a URL with
 * the key chosen at construction, reads the whole response, checks the JSON status and maps
 * entries into Place objects. Failures are logged, and non-OK statuses are also sent as analytics
 * events.
 */
package com.weldemex.gpsarrowlib;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceRequest {

    /**
     * Static, so the key chosen by the most recently constructed PlaceRequest applies to every
     * instance.
     */
    private static String API_KEY = null;
    private static final String API_KEY_PRO = "YOUR_PLACES_API_KEY_PRO";
    private static final String API_KEY_LITE = "YOUR_PLACES_API_KEY_LITE";

    private static final String LOG_TAG = "Places";

    /**
     * The places.api.base system property can override this; without it, the public Places
     * endpoint is used.
     */
    private static final String PLACES_API_BASE = System.getProperty("places.api.base", "https://maps.googleapis.com/maps/api/place");
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String TYPE_PLACE_DETAIL = "/details";
    private static final String TYPE_NEARBY_SEARCH = "/nearbysearch";
    private static final String OUT_JSON = "/json";

    /**
     * Each holds the current task of its kind. They start as unexecuted tasks, so the status
     * checks and stopAllTasks always have an object to call.
     */
    private GetPlacesAutocomplete runnerAutocomplete = null;
    private GetPlaceDetails runnerDetailSearch = null;
    private DoNearbySearch runnerNearbySearch = null;
    private PlaceRequestListener mPlaceRequestListener = null;

    private Tracker myTracker;

    public PlaceRequest(boolean isPro) {
        // The analytics tracker is fetched once here and used by all three tasks to report bad
        // statuses.
        this.myTracker = trackerHolder.getMyTracker();

        runnerAutocomplete = new GetPlacesAutocomplete();
        runnerDetailSearch = new GetPlaceDetails();
        runnerNearbySearch = new DoNearbySearch();

        if (isPro)
            API_KEY = API_KEY_PRO;
        else
            API_KEY = API_KEY_LITE;

    }

    /**
     * An AsyncTask can run only once, so each request needs a fresh instance. Cancelling the
     * running task means its onPostExecute is skipped, so only this newer request reports to the
     * listener.
     */
    public void autocompleteRequest(String input) {
        if (runnerAutocomplete.getStatus() == AsyncTask.Status.RUNNING)
            runnerAutocomplete.cancel(true);
        runnerAutocomplete = new GetPlacesAutocomplete();
        runnerAutocomplete.execute(input);
    }

    /**
     * The name, latitude and longitude are passed on unchanged as the task's three string
     * parameters.
     */
    public void nearbySearchRequest(String input, String latitude, String longitude) {
        if (runnerNearbySearch.getStatus() == AsyncTask.Status.RUNNING)
            runnerNearbySearch.cancel(true);
        runnerNearbySearch = new DoNearbySearch();
        runnerNearbySearch.execute(input, latitude, longitude);
    }

    public void detailSearchRequest(String reference) {
        if (runnerDetailSearch.getStatus() == AsyncTask.Status.RUNNING)
            runnerDetailSearch.cancel(true);
        runnerDetailSearch = new GetPlaceDetails();
        runnerDetailSearch.execute(reference);
    }

    public void stopAllTasks() {
        // Cancelling a task that has finished or never started has no effect on the listener. A
        // running task is interrupted and its result dropped.
        runnerAutocomplete.cancel(true);
        runnerDetailSearch.cancel(true);
        runnerNearbySearch.cancel(true);
    }

    /**
     * Only one listener is held: a later call replaces the earlier one, and null stops delivery.
     */
    public void setPlaceRequestListener(PlaceRequestListener listener) {
        mPlaceRequestListener = listener;
    }

    private void onAutoCompleteRequestFinished(List<Place> result) {
        // The list tasks return an empty list rather than null on failure, so the listener is
        // called even when nothing was found.
        if (mPlaceRequestListener != null && result != null) {
            mPlaceRequestListener.onAutoCompleteRequestFinished(result);
        }
    }

    private void onAutoDetailSearchRequestFinished(Place placeDetail) {
        if (mPlaceRequestListener != null && placeDetail != null) {
            mPlaceRequestListener.onAutoDetailSearchRequestFinished(placeDetail);
        }
    }

    private void onNearbySearchRequestFinished(List<Place> result) {
        if (mPlaceRequestListener != null && result != null) {
            mPlaceRequestListener.onNearbySearchRequestFinished(result);
        }
    }

    private class GetPlacesAutocomplete extends AsyncTask<String, Integer, List<Place>> {
        protected List<Place> doInBackground(String... input) {

            // Each task fills its own list, so a result already handed to the listener never changes.
            List<Place> resultsList = new ArrayList<Place>();
            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {
                // Builds .../autocomplete/json?sensor=false&key=...&types=geocode&input=..., with
                // the input URL-encoded as UTF-8 so that spaces and commas survive.
                StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
                sb.append("?sensor=false&key=" + API_KEY);
                sb.append("&types=geocode");
                sb.append("&input=" + URLEncoder.encode(input[0], "utf8"));

                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();
                // Uses the platform's default charset and gathers the whole body before any JSON
                // parsing.
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                int read;
                char[] buff = new char[1024];
                // read returns -1 at the end of the stream. Each pass appends only the characters
                // just read, not the whole buffer.
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            } catch (MalformedURLException e) {
                Log.e(LOG_TAG, "Error processing Places API URL", e);
                // Returning inside a catch still runs the finally block, so the connection is
                // disconnected on every path.
                return resultsList;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error connecting to Places API", e);
                return resultsList;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            try {
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                String status = jsonObj.getString("status");
                // Any status other than OK, compared ignoring case, is logged, sent as an
                // analytics event and gives an empty list.
                if (!status.equalsIgnoreCase("ok")) {
                    Log.e(LOG_TAG, "Bad JSON status: " + status);
                    myTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UI_action")
                            .setAction("Error_GetPlacesAutocomplete")
                            .setLabel("Bad JSON result: " + status)
                            .build());
                    return resultsList;
                }
                JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

                for (int i = 0; i < predsJsonArray.length(); i++) {
                    String title = "";
                    String subTitle = "";
                    String description = predsJsonArray.getJSONObject(i).getString("description");
                    String reference = predsJsonArray.getJSONObject(i).getString("reference");
                    // Splits at commas. The first piece, trimmed, is the title, and the rest are
                    // rejoined with ", " as the subtitle, keeping their leading spaces: "Berlin,
                    // Germany" gives title "Berlin" and subtitle " Germany". Text without a comma
                    // is all title.
                    if (description.contains(",")) {
                        String[] tempStringArray = description.split(",");
                        title = tempStringArray[0].trim();
                        for (int j = 1; j < tempStringArray.length; j++) {
                            subTitle += tempStringArray[j];
                            if (j != tempStringArray.length - 1)
                                subTitle += ", ";
                        }
                    } else {
                        title = description;
                    }
                    // The reference is the value that detailSearchRequest sends as its reference
                    // parameter. Predictions carry no coordinates.
                    resultsList.add(new Place(title, subTitle, reference, true, null, null));
                }
            } catch (JSONException e) {
                // A parse error, such as a prediction missing its description or reference, ends
                // the loop but keeps the places already added, so a partial list can be delivered.
                Log.e(LOG_TAG, "Cannot process JSON results", e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot process JSON results", e);
            }
            return resultsList;
        }

        @Override
        protected void onPostExecute(List<Place> result) {
            onAutoCompleteRequestFinished(result);
        }
    }

    private class DoNearbySearch extends AsyncTask<String, Integer, List<Place>> {
        /**
         * Same fetch and error handling as the autocomplete task, but the results array is parsed
         * into places with coordinates.
         */
        protected List<Place> doInBackground(String... input) {

            List<Place> resultsList = new ArrayList<Place>();
            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {
                StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_NEARBY_SEARCH + OUT_JSON);
                // Builds .../nearbysearch/json with the name, a location given as
                // latitude,longitude, and a fixed radius of 50000, which the Places API reads as
                // metres. The comma between the two coordinates is appended unencoded.
                sb.append("?sensor=true&key=" + API_KEY);
                sb.append("&name=" + URLEncoder.encode(input[0], "utf8"));
                sb.append("&location=" + URLEncoder.encode(input[1], "utf8"));
                sb.append("," + URLEncoder.encode(input[2], "utf8"));
                sb.append("&radius=" + 50000);

                // Keep the API key out of the log
                Log.d(LOG_TAG, sb.toString().replace(API_KEY, "<key>"));

                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            } catch (MalformedURLException e) {
                Log.e(LOG_TAG, "Error processing Places API URL", e);
                return resultsList;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error connecting to Places API", e);
                return resultsList;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            try {
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                String status = jsonObj.getString("status");
                if (!status.equalsIgnoreCase("ok")) {
                    Log.e(LOG_TAG, "Bad JSON status: " + status);
                    myTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UI_action")
                            .setAction("Error_DoNearbySearch")
                            .setLabel("Bad JSON result: " + status)
                            .build());
                    return resultsList;
                }
                JSONArray jsonResultsArray = jsonObj.getJSONArray("results");

                for (int i = 0; i < jsonResultsArray.length(); i++) {
                    String title = "";
                    String subTitle = "";
                    title = jsonResultsArray.getJSONObject(i).getString("name");
                    // vicinity is optional and defaults to an empty subtitle. name and
                    // geometry.location are required: a missing one throws and ends the loop with
                    // the places parsed so far.
                    if (jsonResultsArray.getJSONObject(i).has("vicinity"))
                        subTitle = jsonResultsArray.getJSONObject(i).getString("vicinity");
                    JSONObject locationObject = jsonResultsArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
                    // getString turns the numeric coordinates into text, which is why Place holds
                    // them as strings.
                    String lat = locationObject.getString("lat");
                    String lng = locationObject.getString("lng");
                    resultsList.add(new Place(title, subTitle, null, false, lat, lng));// set not prediction
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Cannot process JSON results", e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot process JSON results", e);
            }
            return resultsList;
        }

        @Override
        protected void onPostExecute(List<Place> result) {
            onNearbySearchRequestFinished(result);
        }
    }

    /**
     * Returns null on any failure, and the listener is then not called.
     */
    private class GetPlaceDetails extends AsyncTask<String, Integer, Place> {
        protected Place doInBackground(String... input) {
            Place placeDetail = null;
            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {
                StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_PLACE_DETAIL + OUT_JSON);
                sb.append("?sensor=false&key=" + API_KEY);
                // Requests details for one reference, URL-encoded as UTF-8 like the other inputs.
                sb.append("&reference=" + URLEncoder.encode(input[0], "utf8"));

                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            } catch (MalformedURLException e) {
                Log.e(LOG_TAG, "Error processing Places API URL", e);
                return placeDetail;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error connecting to Places API", e);
                return placeDetail;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            try {
                JSONObject jsonObj = new JSONObject(jsonResults.toString());

                String status = jsonObj.getString("status");
                if (!status.equalsIgnoreCase("ok")) {
                    Log.e(LOG_TAG, "Bad JSON status: " + status);
                    myTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UI_action")
                            .setAction("Error_GetPlaceDetails")
                            .setLabel("Bad JSON result: " + status)
                            .build());
                    return placeDetail;
                }

                // Details are read with the same field layout as nearby results (name, optional
                // vicinity and geometry.location) and produce a Place without a reference.
                JSONObject jsonResultObj = jsonObj.getJSONObject("result");

                String title = "";
                String subTitle = "";
                title = jsonResultObj.getString("name");
                if (jsonResultObj.has("vicinity"))
                    subTitle = jsonResultObj.getString("vicinity");
                JSONObject locationObject = jsonResultObj.getJSONObject("geometry").getJSONObject("location");
                String lat = locationObject.getString("lat");
                String lng = locationObject.getString("lng");

                placeDetail = new Place(title, subTitle, null, false, lat, lng);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Cannot process JSON results", e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot process JSON results", e);
            }
            return placeDetail;
        }

        @Override
        protected void onPostExecute(Place placeDetail) {
            onAutoDetailSearchRequestFinished(placeDetail);
        }
    }
}
