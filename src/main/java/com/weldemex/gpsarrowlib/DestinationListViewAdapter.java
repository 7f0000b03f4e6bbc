package com.weldemex.gpsarrowlib;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter showing one row per Destination, with its category icon taken from categoryIcons by
 * category index.
 */
public class DestinationListViewAdapter extends ArrayAdapter<Destination>
{
	private LayoutInflater inflater = null;
	private ArrayList<Destination> destinations;
	private TypedArray categoryIcons;

	public DestinationListViewAdapter(Activity context, ArrayList<Destination> destinations, TypedArray icons)
	{
		super(context, R.layout.destinationlist_item, destinations);
		inflater = context.getLayoutInflater();
		this.destinations = destinations;
		this.categoryIcons = icons;
	}

	@Override
	public int getCount()
	{
		return destinations.size();
	}

	@Override
	public Destination getItem(int position)
	{
		return destinations.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		ViewHolder holder;
		
		// Check if we need to instantiate a new ViewHolder.
		if (rowView == null)
		{
			// Inflate a new view.
			rowView = inflater.inflate(R.layout.destinationlist_item, null);
			// Add a new viewHolder the rowView.
			holder = new ViewHolder();
			// Assign UI elements to holder.
			holder.destinationName = (TextView) rowView.findViewById(R.id.destinationlist_item_name);
			holder.destinationComments = (TextView) rowView.findViewById(R.id.destinationlist_item_comment);
			holder.destinationTime = (TextView) rowView.findViewById(R.id.destinationlist_item_time);
			holder.destinationDistance = (TextView) rowView.findViewById(R.id.destinationlist_item_distance);
			holder.categoryIcon = (ImageView) rowView.findViewById(R.id.destinationlist_item_category_icon);

			// Store the holder with the view.
			rowView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) rowView.getTag();
		}
		
		// Set the TextViews with the destination data.
		holder.destinationName.setText(destinations.get(position).getName());
		holder.destinationComments.setText(destinations.get(position).getComments());
		holder.destinationTime.setText(destinations.get(position).getTime());
		holder.destinationDistance.setText(destinations.get(position).getDistance());

		// Get the index of the desination's category icon.
		int category = destinations.get(position).getCategory();
		// If this category is unset.
		if (category == 0)
			// Display category 1.
			category = 1;

		// Set the image with the destination category.
		holder.categoryIcon.setImageResource(categoryIcons.getResourceId(category, -1));

		return rowView;
	}

	// ViewHolder class for ListView performance improvement.
	static class ViewHolder
	{
		public TextView destinationName;
		public TextView destinationComments;
		public TextView destinationTime;
		public TextView destinationDistance;
		public ImageView categoryIcon;
	}
}
