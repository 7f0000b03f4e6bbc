package com.weldemex.gpsarrowlib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.List;

/**
 * One row with a checkbox per import entry. mCheckStates holds the checked state of each entry,
 * by the same index as the list.
 */
public class ImportListViewAdapter extends ArrayAdapter<ImportEntry> {

	public boolean[] mCheckStates;

	public ImportListViewAdapter(Activity context, List<ImportEntry> entries) {
		super(context, R.layout.importlist_item, entries);
		// One slot per entry, sized once here. The list must not grow after construction, or later
		// positions overrun the array.
		mCheckStates = new boolean[entries.size()];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CheckBox checkBox = (CheckBox) convertView;
		// The row layout's root must be a CheckBox, both here and for recycled views.
		if (checkBox == null)
			checkBox = (CheckBox) View.inflate(getContext(), R.layout.importlist_item, null);
		// The listener is cleared first, so setting the state of a recycled row changes no entry.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setText(getItem(position).title);
		checkBox.setChecked(mCheckStates[position]);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// position is captured per bind, so a recycled row writes only to the entry it
				// currently shows.
				mCheckStates[position] = isChecked;
			}
		});
		return checkBox;
	}
}
