package com.weldemex.gpsarrowlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Spinner adapter that shows an icon next to each category name. categories and categoryIcons are
 * indexed by the same position, so both must have at least as many entries as the spinner shows.
 */
public class CategorySpinnerAdapter extends ArrayAdapter<String>
{
	private String[] categories;
	private TypedArray categoryIcons;
	private LayoutInflater inflater;

	// Constructor.
	public CategorySpinnerAdapter(Context context, int textViewResourceId, String[] objects, TypedArray icons)
	{
		super(context, textViewResourceId, objects);
		// Set class members from contructer parameters.
		categories = objects;
		categoryIcons = icons;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// Override the default getDropDownView().
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// Return this view with included icon.
		return getCustomView(position, convertView, parent);
	}

	@Override
	// Override the default getView().
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Return this view with included icon.
		return getCustomView(position, convertView, parent);
	}

	/**
	 * Used for both the closed spinner and its drop-down rows, so both show the same
	 * icon-plus-text row.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// Check if we need to add a new view.
		if (convertView == null)
		{
			// Add a new view to the spinner whith custom view.
			convertView = inflater.inflate(R.layout.category_spinner_item, null);
			holder = new ViewHolder();
			holder.categoryName = (TextView) convertView
					.findViewById(R.id.textView_categoryText);
			holder.categoryIcon = (ImageView) convertView
					.findViewById(R.id.imageView_categoryIcon);
			// The holder is stored on the view so a recycled row skips the findViewById lookups.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// Set the spinner_item's with the list of categories.
		holder.categoryName.setText(categories[position]);
		// Set the icon.
		holder.categoryIcon.setImageResource(categoryIcons.getResourceId(position, -1));
		// Hardcoded the text color for pre honeycomb devices.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			holder.categoryName.setTextColor(0xff000000); // set color to black

		// Returns the recycled view when one was passed in, so the spinner reuses rows.
		return convertView;
	}

	// ViewHolder class for ListView performance improvement.
	static class ViewHolder
	{
		public ImageView categoryIcon;
		public TextView categoryName;
	}
}
