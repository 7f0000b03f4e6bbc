/*
 * Shows the shared Storage.destinations list below a header row and lets the user pick, share,
 * edit, delete, add or search destinations. onActivityCreated builds the header, adapter and
 * context-menu registration; because the header takes list position 0, the click and context-menu
 * handlers subtract one before asking the adapter for an item. Edit, add and search start
 * activities through the host activity with MainActivity request codes, so their results return to
 * MainActivity. Each of these actions first sends an analytics event through the application's
 * tracker.
 */
package com.weldemex.gpsarrowlite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.weldemex.gpsarrowlib.Destination;
import com.weldemex.gpsarrowlib.DestinationListViewAdapter;
import com.weldemex.gpsarrowlib.ManualInputActivity;
import com.weldemex.gpsarrowlib.PlacesSearchActivity;
import com.weldemex.gpsarrowlib.Storage;
import com.weldemex.gpsarrowlite.GPSarrowLiteApplication.TrackerName;

import java.io.File;
import java.util.Collections;

public class FragmentDestinationList extends ListFragment implements OnItemLongClickListener{
	/**
	 * Static and public, and replaced each time onActivityCreated runs; the delete dialog calls
	 * notifyDataSetChanged on it after a successful delete.
	 */
	public static DestinationListViewAdapter mAdapter = null;
	/**
	 * These ids equal the positions in R.array.list_context_menu_lite, because onCreateContextMenu
	 * uses each array index as the item id, so reordering that array changes which action runs.
	 */
	private final static int MENU_ITEM_SHARE = 0;
	private final static int MENU_ITEM_EDIT = 1;
	private final static int MENU_ITEM_DELETE = 2;
	private Tracker myTracker;
	
	@SuppressLint("Recycle")	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		//Get the tracker
		myTracker = ((GPSarrowLiteApplication)getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
		setHasOptionsMenu(true);//activate the options menu
		View header=View.inflate(getActivity().getBaseContext(),R.layout.destinationlist_header, null);//inflate header for listview
		ListView listView = getListView();
		// The header is added before any adapter is set, the order ListView requires on older
		// platform versions.
		listView.addHeaderView(header);
		listView.setBackgroundColor(Color.BLACK);
		setListAdapter(null);

		TypedArray iconArray = getResources().obtainTypedArray(R.array.category_large_iconArray);
		// The adapter receives Storage.destinations itself, so edits to that list show once
		// notifyDataSetChanged is called.
		mAdapter = new DestinationListViewAdapter(getActivity(), Storage.destinations, iconArray);
		setListAdapter(mAdapter);
		registerForContextMenu(listView); // register context menu
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the list's own long-press builds this menu.
		if (v.getId() != getListView().getId()) return;
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		if (info.position <= 0) return; //prevent context menu on header, as -1 is not a item index

		// Item ids and order both come from the array index, matching the MENU_ITEM_ constants.
		String[] menuItems = getResources().getStringArray(R.array.list_context_menu_lite); 
		for (int i = 0; i<menuItems.length; i++) {
			menu.add(Menu.NONE, i, i, menuItems[i]);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuItem.getMenuInfo();
		int menuItemIndex = menuItem.getItemId();
		// List position 3 maps to adapter item 2, because the header occupies position 0.
		int index = info.position-1; // take into account offset of header
		Destination destination = (Destination) getListAdapter().getItem(index);
		final String name = destination.getName();
		// The index is found by a binary search on the name, so Storage.destinations must be
		// sorted in the order Destination's comparison uses; this index is what
		// ManualInputActivity receives when editing.
		final int destinationIndex = Collections.binarySearch(Storage.destinations, new Destination(name,"0","0",""));
		// A negative search result means the name was not found; returning true consumes the
		// selection without running any action.
		if (destinationIndex < 0) return true;//item not in list

		switch (menuItemIndex) {
		case MENU_ITEM_SHARE: // Share
			myTracker.send(new HitBuilders.EventBuilder()
				.setCategory("UI_action")
				.setAction("Button_press")
				.setLabel("Share_destination")
				.build());
			createShareIntent(destination.getFilePath());
			break;

		case MENU_ITEM_EDIT: // Edit
			myTracker.send(new HitBuilders.EventBuilder()
				.setCategory("UI_action")
				.setAction("Button_press")
				.setLabel("Edit_destination")
				.build());
			Intent editintent = new Intent(getActivity(), ManualInputActivity.class);
			editintent.putExtra(getActivity().getString(R.string.key_isEdit), true);
			editintent.putExtra(getActivity().getString(R.string.key_DestinationIndex), destinationIndex);
			((MainActivity) getActivity()).startActivityForResult(editintent, MainActivity.REQUEST_CODE_MANUALINPUT);
			break;

		case MENU_ITEM_DELETE: // Delete
			myTracker.send(new HitBuilders.EventBuilder()
				.setCategory("UI_action")
				.setAction("Button_press")
				.setLabel("Delete_destination")
				.build());
			AlertDialog.Builder aDialog = new AlertDialog.Builder(getActivity());
			aDialog.setMessage(getResources().getString(R.string.Delete_loc) + " " + name + "?")
			.setCancelable(true)
			.setPositiveButton(R.string.Delete_button,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The list is refreshed only when Storage.Delete reports success; otherwise a
					// toast names the destination that could not be deleted.
					if (Storage.Delete(name, false))//delete from database
						mAdapter.notifyDataSetChanged();  //update listview content
					else
						Toast.makeText(getActivity(), getResources().getString(R.string.NotSaved_err_delete) + " " + name, Toast.LENGTH_SHORT).show();//can't delete from database
				}
			})
			.setNegativeButton(R.string.Save_current_Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			aDialog.show();
			break;
		default:
			break;
		}
		// Runs after every handled choice, including right after the delete dialog is shown and
		// before the user answers it.
		MainActivity.mKeyboard.hideKeyboard();
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// Position 0 is the header, so destinations start at position 1.
		if (position <=0) return; //ignore clicks on the header
		myTracker.send(new HitBuilders.EventBuilder()
				.setCategory("UI_action")
				.setAction("List_press")
				.setLabel("Set_destination")
				.build());
		Destination destination = (Destination) getListAdapter().getItem(position-1); // take into account offset of header
		// The destination is chosen by name through MainActivity rather than by list position.
		MainActivity.setDestination(destination.getName(), getActivity());
	}	

	/**Create and go to the sharing interface
	 * 
	 * @param filePath path of the file to share
	 */
	private void createShareIntent(String filePath) {
		//Intent for sending list by applications, like dropbox, google drive, bluetooth ...
		Intent shareIntent = new Intent(Intent.ACTION_SEND); //create send intent
		shareIntent.setType("text/plain");//set type
		File shared = new File(filePath);// Create URI
		// The stored file is sent as a file URI in EXTRA_STREAM, with subject and body text for
		// mail apps.
		Uri shared_uri = Uri.fromFile(shared);
		shareIntent.putExtra(Intent.EXTRA_STREAM, shared_uri);
		//SETTINGS FOR EMAIL INTERFACE
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.Share_subject));
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.Share_message));
		// A chooser is shown so the user picks the receiving app each time.
		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.Share_title))); //go to system sharing interface
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,long id) {
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_add) {
			myTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("UI_action")
			    .setAction("Button_press")
			    .setLabel("Add_destination")
			    .build());
			Intent intent = new Intent(getActivity(), ManualInputActivity.class);
			// The false flag makes ManualInputActivity treat this as a new destination rather than
			// an edit.
			intent.putExtra(getString(R.string.key_isEdit), false);//tells manualinputactivity it is an new destination add (should not be edit)
			getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_MANUALINPUT);
			// The transition is applied right after starting the activity so it animates that
			// launch.
			getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.abc_fade_out);
			return true;
		}else if (id == R.id.menu_search) {
			myTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("UI_action")
			    .setAction("Button_press")
			    .setLabel("Search")
			    .build());
			Intent intent = new Intent(getActivity(), PlacesSearchActivity.class);
			intent.putExtra(getString(R.string.key_isEdit), false);
			getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_PLACESSEARCH);
			getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_fade_out);
			return true;
		}
		// Any other menu id is left to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
