/*
 * Reads and writes the app's settings in the default shared preferences, taking each key from
 * string resources. Units and coordinate formats are stored as strings from resource arrays and
 * passed to callers as their array index. Orientation is stored as the text of an integer. Every
 * setter calls commit, so the value is written before the call returns.
 */
package com.weldemex.gpsarrowlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MySharedPreferences {

	private SharedPreferences mPrefs;
	private Context context = null;
	public static final int PORTRAIT = 0;
	public static final int LANDSCAPE = 1;
	//units
	String[] mUnitsArray;
	//formats
	String[] mFormatsArray;

	public MySharedPreferences(Context inContext){
		context = inContext;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(inContext);

		// The order of these resource arrays defines the indexes used by the units and format
		// methods: entries 0 to 2 of the units array and 0 to 3 of the formats array are read.
		mUnitsArray = context.getResources().getStringArray(R.array.settings_units_values);
		mFormatsArray = context.getResources().getStringArray(R.array.settings_gpsformats_values);
	}

	public void setPrefUnits(int units){
		// Only 0, 1 and 2 are stored; any other index leaves the saved value unchanged.
		if (units == 0)
			mPrefs.edit().putString(context.getResources().getString(R.string.key_units),
					mUnitsArray[0]).commit();
		else if (units == 1)
			mPrefs.edit().putString(context.getResources().getString(R.string.key_units),
					mUnitsArray[1]).commit();
		else if (units == 2)
			mPrefs.edit().putString(context.getResources().getString(R.string.key_units),
					mUnitsArray[2]).commit();
	}

	public int getPrefUnits(){
		int prefUnits = 0;
		// Falls back to the resource default when nothing is stored and compares ignoring case. A
		// value that matches none of the first three entries gives 0, the same result as the first
		// entry.
		if (mPrefs.getString(context.getResources().getString(R.string.key_units), context.getResources().getString(R.string.settings_units_default)).equalsIgnoreCase(mUnitsArray[0]))
			prefUnits = 0;
		else if (mPrefs.getString(context.getResources().getString(R.string.key_units), context.getResources().getString(R.string.settings_units_default)).equalsIgnoreCase(mUnitsArray[1]))
			prefUnits = 1;
		else if (mPrefs.getString(context.getResources().getString(R.string.key_units), context.getResources().getString(R.string.settings_units_default)).equalsIgnoreCase(mUnitsArray[2]))
			prefUnits = 2;
		return prefUnits;
	}

	public int getPrefFormats(){
		int prefUnits = 0;
		// Same lookup as for units but over four format entries; an unmatched value also gives 0.
		if (mPrefs.getString(context.getResources().getString(R.string.key_gpsformats), context.getResources().getString(R.string.settings_gpsformats_default)).equalsIgnoreCase(mFormatsArray[0]))
			prefUnits = 0;
		else if (mPrefs.getString(context.getResources().getString(R.string.key_gpsformats), context.getResources().getString(R.string.settings_gpsformats_default)).equalsIgnoreCase(mFormatsArray[1]))
			prefUnits = 1;
		else if (mPrefs.getString(context.getResources().getString(R.string.key_gpsformats), context.getResources().getString(R.string.settings_gpsformats_default)).equalsIgnoreCase(mFormatsArray[2]))
			prefUnits = 2;
		else if (mPrefs.getString(context.getResources().getString(R.string.key_gpsformats), context.getResources().getString(R.string.settings_gpsformats_default)).equalsIgnoreCase(mFormatsArray[3]))
			prefUnits = 3;
		return prefUnits;
	}

	public String getPrefLastDestination(){
		// Null when no destination has been saved.
		return mPrefs.getString(context.getResources().getString(R.string.key_lastdestination), null);
	}

	public int getprefLastSavedCategory(){
		return mPrefs.getInt(context.getResources().getString(R.string.key_lastcategory), 0);
	}

	public boolean isPrefPreloadMap() {
		// The flag is stored as text, so preloading is on only when the value equals "true",
		// ignoring case.
		return mPrefs.getString(context.getResources().getString(R.string.key_mappreload), context.getResources().getString(R.string.settings_map_preload_default)).equalsIgnoreCase("true");
	}

	public void setPrefLastDestination(String prefLastDestination){
		mPrefs.edit().putString(context.getResources().getString(R.string.key_lastdestination), prefLastDestination).commit();
	}

	public void setPrefLastSavedCategory(int prefLastSavedCategory){
		mPrefs.edit().putInt(context.getResources().getString(R.string.key_lastcategory),prefLastSavedCategory).commit();
	}

	public void setDefaultMapType(int mapType){
		mPrefs.edit().putInt(context.getResources().getString(R.string.key_defaultmaptype),mapType).commit();
	}
	public int getDefaultMapType(){
		// Defaults to 1 when no map type is saved.
		return mPrefs.getInt(context.getResources().getString(R.string.key_defaultmaptype), 1);
	}

	public void setDefaultMapTraffic(boolean traffic){
		mPrefs.edit().putBoolean(context.getResources().getString(R.string.key_defaultmaptraffic),traffic).commit();
	}
	public boolean getDefaultMapTraffic(){
		return mPrefs.getBoolean(context.getResources().getString(R.string.key_defaultmaptraffic), false);
	}

	public boolean isPrefUnitsSet(){
		// Checks only the stored value and ignores the resource default, so this is false until a
		// units string has been written.
		return (mPrefs.getString(context.getResources().getString(R.string.key_units), null)!=null);
	}

	// App orientation
	public void setOrientation(int orientation)
	{
		// Stored as text, so LANDSCAPE becomes "1", which getOrientation parses back.
		mPrefs.edit().putString(context.getResources().getString(R.string.key_orientation), String.valueOf(orientation)).commit();
	}

	public int getOrientation()
	{
		// A missing key falls back to "0", which is PORTRAIT. A stored string that is not an
		// integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(mPrefs.getString(context.getResources().getString(R.string.key_orientation), String.valueOf(PORTRAIT)));
	}

	//Run once info
	public boolean showRunOnceItemLiteLimit()
	{
		// True until setShowRunOnceItemLiteLimit stores something else.
		return mPrefs.getBoolean(context.getResources().getString(R.string.key_showRunOnceItemLiteLimit), true);
	}
	public void setShowRunOnceItemLiteLimit(boolean b)
	{
		mPrefs.edit().putBoolean(context.getResources().getString(R.string.key_showRunOnceItemLiteLimit), b).commit();
	}
}
