/*
 * Exercises the place search screen against a local PlacesServer that serves stub data read from a
 * TSV file. The server is started once for the class, and its address reaches the app through the
 * places.api.base system property. Each test resets the phone through Phone and starts
 * MainActivity as a returning user. openSearch then launches the search from the Destinations tab
 * menu and builds the activity from the intent MainActivity asked to start. The helpers type text,
 * advance the main looper by the autocomplete delay and poll with Phone.waitFor while network work
 * runs off the main thread.
 */
package com.weldemex.gpsarrowlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weldemex.gpsarrowlite.MainActivity;
import com.weldemex.gpsarrowlite.Phone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import places.PlacesServer;

@RunWith(RobolectricTestRunner.class)
public class PlacesSearchActivityTest {

	private static PlacesServer server;

	private MainActivity main;
	private Intent opened;
	private ActivityController<PlacesSearchActivity> controller;
	private PlacesSearchActivity search;

	@BeforeClass
	public static void startServer() throws Exception {
		// The port is passed as 0 and the real one is read back with server.port(). The timeout
		// test reuses that port to restart the server.
		server = new PlacesServer(Paths.get("stubs/places/places.tsv"), 0);
		server.start();
		// Points the app's places base address at the stub server. It is set in class setup so it
		// is in place before any test opens the search.
		System.setProperty("places.api.base", "http://127.0.0.1:" + server.port());
	}

	@AfterClass
	public static void stopServer() {
		// The timeout test replaces the field with a restarted server, so this stops whichever
		// instance the field holds last.
		server.stop();
	}

	@Before
	public void setUp() {
		Phone.setUp();
		// Stores units and hides the run-once popup, so ShadowAlertDialog.getLatestAlertDialog
		// later reflects only dialogs that the search opens.
		Phone.usedBefore(0);
		main = Phone.start(null);
	}

	@After
	public void tearDown() {
		// controller stays null when a test fails before openSearch. The search activity is closed
		// here, before Phone.tearDown closes MainActivity.
		if (controller != null) controller.pause().stop().destroy();
		Phone.tearDown();
	}

	/** Opens the search as the destination list's Search menu does. */
	private void openSearch() {
		// Index 1 is the Destinations tab, whose menu holds the search item; idling lets the tab
		// switch finish before the click.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper();
		shadowOf(main).clickMenuItem(R.id.menu_search);
		// The search is built from the very intent MainActivity started for a result, so it gets
		// the same extras; the navigate test hands the result back with this intent.
		opened = shadowOf(main).getNextStartedActivityForResult().intent;
		controller = Robolectric.buildActivity(PlacesSearchActivity.class, opened).setup();
		search = controller.get();
	}

	private EditText searchField() {
		return (EditText) search.findViewById(R.id.autoCompleteTextView_search);
	}

	private ListView results() {
		return (ListView) search.findViewById(R.id.listView_search_results);
	}

	/** Number of places listed, without the footer. */
	private int listed() {
		// The adapter always ends with one footer row, so an adapter count of 3 means 2 places and
		// an empty list gives 0.
		return results().getAdapter().getCount() - 1;
	}

	/** Types the text and lets the autocomplete delay pass. */
	private void type(String text) {
		searchField().setText(text);
		// Advances the paused main looper clock by exactly AUTOCOMPLETE_TIMEOUT, so the delayed
		// autocomplete request fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlacesSearchActivity.AUTOCOMPLETE_TIMEOUT));
	}

	/** Types the text, waits for the predictions and taps the first one. */
	private AlertDialog typeAndTapFirst(String text) throws Exception {
		type(text);
		Phone.waitFor(() -> listed() > 0);
		// Remembers the current dialog so the wait below can tell by identity when the tap has
		// opened a new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		results().performItemClick(null, 0, 0);
		// waitFor gives up silently after 500 rounds of 10 ms, about five seconds; the caller then
		// gets the old dialog and its checks fail.
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void predictionDetailsAreSaved() throws Exception {
		openSearch();
		type("bridge");
		Phone.waitFor(() -> listed() > 0);
		assertEquals(1, listed());
		assertEquals("Tower Bridge", ((Place) results().getItemAtPosition(0)).title);

		// Typing again replaces the list with predictions for the new text; tapping the first
		// prediction opens the popup with its fetched details.
		AlertDialog popup = typeAndTapFirst("Tower Bri");
		assertEquals("Tower Bridge", ((TextView) popup.findViewById(R.id.textView_title)).getText().toString());
		assertEquals("Tower Bridge Road, London", ((TextView) popup.findViewById(R.id.textView_subTitle)).getText().toString());
		popup.findViewById(R.id.imageButton_save).performClick();

		// Saving writes a .locx file named after the title, adds the place to Storage.destinations
		// and finishes the search with RESULT_OK.
		assertTrue(new File(Phone.FOLDER, "Tower Bridge.locx").exists());
		assertEquals("Tower Bridge", Storage.destinations.get(0).getName());
		assertEquals("51.5055", Storage.destinations.get(0).getLatitude());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertTrue(search.isFinishing());
	}

	@Test
	public void navigateMakesTheSavedPlaceTheDestination() throws Exception {
		// The list then holds another entry besides Dam Square, so the destination shown below
		// must come from the search result.
		Storage.Save("Aardvark", 5.0, 52.0, 0, "", false);
		openSearch();
		typeAndTapFirst("Dam Sq").findViewById(R.id.imageButton_navigate).performClick();

		// Robolectric does not pass results between activities by itself, so the search's result
		// intent is delivered to MainActivity by hand.
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals("Dam Square", ((TextView) main.findViewById(R.id.text_actualDestination)).getText().toString());
		assertEquals("Dam Square", new MySharedPreferences(main).getPrefLastDestination());
	}

	@Test
	public void keyboardSearchListsPlacesNearTheFix() throws Exception {
		openSearch();
		searchField().setText("museum");
		searchField().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// With no fix, the keyboard search only shows a toast; after the fix the same action lists
		// the nearby places in the server's order.
		assertEquals(search.getString(R.string.no_location_fix), ShadowToast.getTextOfLatestToast());

		Phone.fix(52.3731, 4.8926);
		searchField().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Phone.waitFor(() -> listed() > 0);
		assertEquals(2, listed());
		assertEquals("Rijksmuseum", ((Place) results().getItemAtPosition(0)).title);
		assertEquals("Van Gogh Museum", ((Place) results().getItemAtPosition(1)).title);
	}

	@Test
	public void typingDuringANearbySearchLeavesItsResultsAlone() {
		List<Runnable> background = new ArrayList<>();
		// Background AsyncTask work is queued in this list instead of running, so the test decides
		// the order in which it runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		openSearch();
		Phone.fix(52.3731, 4.8926);
		searchField().setText("museum");
		searchField().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// This also fires the autocomplete for "museum", so the nearby search and an autocomplete
		// task are both queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlacesSearchActivity.AUTOCOMPLETE_TIMEOUT));
		// The background thread finishes the nearby search, then the autocomplete, before the main
		// thread takes the first result
		for (Runnable task : new ArrayList<>(background)) task.run();
		// Runs main looper tasks one at a time, at most 10, stopping at the first that fills the
		// list; the checks then show the nearby results, not predictions.
		for (int i = 0; i < 10 && listed() == 0; i++) shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(2, listed());
		assertFalse(((Place) results().getItemAtPosition(0)).isPrediction);
	}

	@Test
	public void withoutNetworkADialogShows() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null network info means no active network, so the search shows its not-connected dialog
		// as it opens.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		openSearch();
		assertEquals(search.getString(R.string.network_not_connected),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aServerThatNeverAnswersTimesOut() throws Exception {
		openSearch();
		int port = server.port();
		server.stop();
		// A bare ServerSocket bound to the freed port takes connections into its backlog but never
		// reads or answers, so the request hangs.
		try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			type("Dam");
			// The real sleep gives the background request time to connect before the looper clock
			// is advanced by NETWORK_TIMEOUT.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlacesSearchActivity.NETWORK_TIMEOUT));
			assertEquals(search.getString(R.string.network_timeout),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		} finally {
			// Restarts on the same port, which the system property already names, so later tests
			// reach the server again.
			server = new PlacesServer(Paths.get("stubs/places/places.tsv"), port);
			server.start();
		}
	}
}
