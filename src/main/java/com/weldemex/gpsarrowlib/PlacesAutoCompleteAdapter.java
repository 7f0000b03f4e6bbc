/*
 * Shows a list of Place objects as two-line rows, with the title above the subtitle. It keeps the
 * exact list it is given, so a caller that changes that list and then calls notifyDataSetChanged
 * sees the rows update.
 */
package com.weldemex.gpsarrowlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.List;

class PlacesAutoCompleteAdapter extends ArrayAdapter<Place> implements Filterable {
	
	private LayoutInflater inflater = null;
	private List<Place> resultsList = null;
	
	public PlacesAutoCompleteAdapter(Context context, List<Place> predictionsList) {
		super(context, R.layout.search_list_item, predictionsList);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resultsList = predictionsList;
	}

	public int getCount() {
		// Count and items come from the list passed to the constructor, so any change the caller
		// makes to that list appears here.
		return resultsList.size();
	}

	public Place getItem(int index) {
        return resultsList.get(index);
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final View rowView = inflater.inflate(R.layout.search_list_item, null);
				
		TextView resultTitle = (TextView) rowView.findViewById(R.id.textview_search_entry);
		TextView resultSubtitle = (TextView) rowView.findViewById(R.id.textview_entry_subtitle);

		// The position indexes that list directly, so it must be below getCount.
		resultTitle.setText(resultsList.get(position).title);
		resultSubtitle.setText(resultsList.get(position).subTitle);

		return rowView;
	}	
}
