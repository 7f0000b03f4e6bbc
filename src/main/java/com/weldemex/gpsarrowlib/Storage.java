package com.weldemex.gpsarrowlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Storage {

	/**
	 * FileLocation is fixed when the class loads, so every path built from it shares one folder.
	 * Names are joined straight onto it, so a name must not change which folder it lands in.
	 */
	private static final String FileExtensionOLD = ".loc", FileExtensionJSON = ".locx", FileLocation = Environment.getExternalStorageDirectory().getPath() +"/" +"GPSarrow" +"/";
	private static Context mContext;
	/**
	 * These stay "?" if the package lookup fails, and they are written into every file this class
	 * creates.
	 */
	private static String AppName = "?", AppVersion = "?";
	StringBuilder fileContents = new StringBuilder();
	static boolean mExternalStorageAvailable = false; // Used to check if SD card is available for writing
	static boolean mExternalStorageWriteable = false; // Used to check if SD card is NOT ONLY available for reading
	/**
	 * This is shared and static. Each new Storage replaces it with an empty list, so no static
	 * method may use it before a Storage has been built.
	 */
	public static ArrayList<Destination> destinations = null;
	Tracker myTracker;

	// Constructor - checks if external storage is available and read only
	public Storage( Context aContext ) {
		
		// Kept as a static so the static Save can format dates. The last constructed Storage sets
		// it.
		mContext = aContext;
		
		// Get Google Analytics tracker
		myTracker = trackerHolder.getMyTracker();

		// Get app details to store in file
		try {
			AppName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).packageName;
			AppVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The list is created before the storage check, so it exists but stays empty when the card
		// is unmounted or read-only.
		destinations = new ArrayList<Destination>();
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
			
			// Check if folder exists - if not then create it else load locations
			File folder = new File(FileLocation);
			// A new folder holds no files yet, so loading runs only when the folder already
			// existed.
			if (!folder.exists()){
				try{
					folder.mkdir();				
				}
				catch (Exception e)	{
					Log.e("APP ERROR", "Could not create directory! "+ e.getMessage());
				}
			}
			else{
				// Folder already exists - so read all the files
				loadLocations();
			}

		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can not write it
			mExternalStorageWriteable = mExternalStorageAvailable = false;
		}
	}


	// Loads all stored locations from file
	private void loadLocations() {
		// Get the directory
		File folder = new File(FileLocation);

		//Simple filter to convert old format from *.loc to *.locx (JSON)
		FileFilter filter = new FileFilter(){
			@Override
			public boolean accept(File file) {
				// The dot is escaped so ".loc" matches literally. The regex is anchored at the
				// end, so "x.locx" is not picked up here.
				return file.getAbsolutePath().matches(".*\\" +FileExtensionOLD);
			}
		};

		File[] listOfFiles = folder.listFiles(filter);
		// Old files are converted first so the JSON load below sees the new .locx copies as well.
		// listFiles returns null when the folder cannot be listed, and nothing is converted then.
		if (listOfFiles != null && listOfFiles.length > 0) convertToLocX(listOfFiles);
		// Now load the rest of the files
		loadJSONlocations();
	}


	// Loads all stored locations from file ending in *.locx and initializes the list
	public void loadJSONlocations() {

		// Get a list of all the files in the folder
		File folder = new File(FileLocation);
		// The file is matched on the whole path ending in ".locx", so other extensions are
		// ignored.
		FileFilter filter = new FileFilter(){
			@Override
			public boolean accept(File file) {return file.getAbsolutePath().matches(".*\\" +FileExtensionJSON);}
		};
		File[] listOfFiles = folder.listFiles(filter);
		// A folder that cannot be listed (null) holds no destinations that can be read
		if (listOfFiles == null) listOfFiles = new File[0];

		// Log number of destinations
		myTracker.send(new HitBuilders.EventBuilder() // Analytics
				.setCategory("DestinationList")
				.setAction("Number of destinations")
				.setValue(listOfFiles.length)
				.build());
        
 		// Clearing the list makes repeated calls rebuild it instead of adding duplicates.
 		destinations.clear(); // Clear the destinations array

        // Read the content of each file and add as JSON Object
		for( int i=0; i<listOfFiles.length; i++ )
		{
			// A bad file is logged and skipped, so one corrupt file does not stop the others from
			// loading.
			try
			{
				// Parse fetched data
				BufferedReader streamReader = new BufferedReader(
						new FileReader( listOfFiles[i]) );
				StringBuilder responseStrBuilder = new StringBuilder();

				String inputStr;
				// readLine drops the line breaks. This is harmless for JSON, but it joins lines
				// inside string values.
				while ((inputStr = streamReader.readLine()) != null)
					responseStrBuilder.append(inputStr);

				streamReader.close();

				JSONObject jsonObject = new JSONObject( responseStrBuilder.toString() );
				
				// Create new destination object and add to the array
				destinations.add(new Destination(jsonObject, listOfFiles[i].toString()));
			}
			catch (Exception e)
			{
				Log.e("APP ERROR", "Could not load file "+ listOfFiles[i].toString() +" E.Message: "+ e.getMessage());
			}
		} // end for(int i)

		// The list is kept sorted because Delete and Save look entries up with binarySearch.
		Collections.sort(destinations);
	}
	
	
	/**
	 * This imports a JSON destination file. It returns true only when Save stored it under a new
	 * name.
	 */
	public static boolean openFile(String aFilePath) {
		
		boolean done = false;
		File file = new File(aFilePath);
		
		try{
			// Read data from file
			BufferedReader streamReader = new BufferedReader(new FileReader(file));
			StringBuilder responseStrBuilder = new StringBuilder();
	
			String inputStr;
			while ((inputStr = streamReader.readLine()) != null)
				responseStrBuilder.append(inputStr);
			streamReader.close();
			
			JSONObject mJsonObj = new JSONObject( responseStrBuilder.toString() );
			
			if ( Save( mJsonObj ) ) done = true;
			
		}
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
		
		return done;
	}

	
	/**
	 * Same as openFile, but the input is decoded as UTF-8. The stream is not closed here, so the
	 * caller owns it.
	 */
	public static boolean openContent(InputStream aInputStream) {
		
		boolean done = false;
		
		try{

			// Read data from stream
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(aInputStream, "UTF-8"));
			StringBuilder responseStrBuilder = new StringBuilder();

			String inputStr;
			while ((inputStr = streamReader.readLine()) != null)
				responseStrBuilder.append(inputStr);

			JSONObject mJsonObj = new JSONObject( responseStrBuilder.toString() );
			if ( Save( mJsonObj ) ) done = true;
		}
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
		
		return done;
	}
	
	
	
	// Converts old *.loc files to *.locx
	private void convertToLocX(File[] aFileList) {
		// The old format is one value per line: name, longitude, latitude, then a line whose text
		// from index 29 on is the time.
		String line, name, time, latitude, longitude;
		
		int toRead = aFileList.length;
		for(int i=0; i<toRead; i++)
		{
			try
			{
				// Read the four lines of the old file
				BufferedReader fileInput = new BufferedReader( new FileReader( aFileList[i] ));
				
				name = fileInput.readLine();
				longitude = fileInput.readLine();
				latitude = fileInput.readLine();
				line = fileInput.readLine();
				
				fileInput.close();
			
				// Extract the time from the fourth line
				time = line.substring( 29 );
				time = time.trim();

				// Create new file and store data to JSON Object
				File myFile = new File(FileLocation + name +FileExtensionJSON);
				// The name comes from file contents. A name with "../" could escape the folder, so
				// it is rejected.
				if (!isInsideFolder(myFile)) throw new IOException("Invalid destination name " +name);
				myFile.createNewFile();

				JSONObject mJsonObj = new JSONObject();

				mJsonObj.put("File created by " + AppName, "version " + AppVersion);
				mJsonObj.put("name", name);
				mJsonObj.put("latitude", latitude);
				mJsonObj.put("longitude", longitude);
				// Converted entries always get category 1 and empty comments.
				mJsonObj.put("category", 1);
				mJsonObj.put("comments", "");
				mJsonObj.put("time", time);

				try {
					FileWriter file = new FileWriter( myFile );
					file.write(mJsonObj.toString(2));
					file.flush();
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
					// The old file is kept, so the conversion is tried again at the next start
					continue;
				}

				// Try to delete *.loc file
				aFileList[i].delete();
			}
			catch (Exception e)
			{
				Log.e("APP ERROR", "Could not load file "+ aFileList[i].toString() +" E.Message: "+ e.getMessage());
			}
		}
		
	}

	
	// Deletes a location from ArrayList and from s-card
	public static boolean Delete(int aIndex, boolean aUpdate) {
		// The name is read before deleting, since the lookup in the other Delete works by name.
		String destinationName = destinations.get(aIndex).getName();
		
		return Delete(destinationName, aUpdate);
	}
	
	
	// Deletes a location from ArrayList and from s-card
	public static boolean Delete(String aDestination, boolean aUpdate) {
		// Make sure file exists
		int tPos = Collections.binarySearch(destinations, new Destination(aDestination, "0", "0", "" ));
		if (tPos < 0) {
			Log.e("APP ERROR", "Object not found! " +aDestination);
			return false;
		}
		
		// Get file path from destinations array
		String filePath = destinations.get(tPos).getFilePath();
		
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			try {
				File mFile = new File(filePath);
				if (mFile.exists()) {
					mFile.delete();
					// When aUpdate is true the entry stays in the list, so Update can read its
					// data back by the same index.
					if (!aUpdate) {
						destinations.remove(tPos);
						Collections.sort(destinations);
					}
					return true;
				}
				else {
					Log.e("APP ERROR", "Could not delete file. ERROR: File does not exists");
					return false;
				}	
			}
			catch(Exception e) {
				Log.e("APP ERROR", "Could not read/write file. ERROR: " +e.getMessage());
				return false;
			}
		}
		else {
			// If can't access media then tell the user and return
			Log.e("APP ERROR", "Could not delete file. ERROR: SD not available or not writable");
			return false;
		}		
	}
	

	// Saves new location to ArrayList and s-card. Returns true if successful
	private static boolean Save(JSONObject jsonObject) {
		// A file without "name" is not saved, as it would become just ".locx" in the folder.
		String name = "";
		try {
			name = jsonObject.getString("name").trim();
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		if (!Storage.mExternalStorageAvailable || !Storage.mExternalStorageWriteable) {
			// Exit if can't access media
			Log.e("APP ERROR", "Could not delete file. ERROR: SD not available or not writable");
			return false;
		}
		try {
			File myFile = new File(FileLocation + name +FileExtensionJSON);
			if (!isInsideFolder(myFile)) {
				Log.e("APP ERROR", "Could not write file. ERROR: Invalid destination name " +name);
				return false;
			}
			
			// Change name of destination if name already exists
			int i = 1;
			// Duplicates get " (1)", " (2)", and so on. The JSON name is rewritten to match the
			// file name.
			while (myFile.exists()) {
				String aName = name +" (" +i +")";
				jsonObject.put("name", aName);
				
				myFile = new File(FileLocation + aName +FileExtensionJSON);
				i++;
			}
			
			myFile.createNewFile();
			
			FileWriter file = new FileWriter( myFile );
			file.write(jsonObject.toString(2));
			file.flush();
			file.close();
			
			// If we got so far then add it to destinations array
			Destination mDestination = new Destination(jsonObject, myFile.getPath());
			destinations.add(mDestination);
			Collections.sort(destinations);
			
			// At this point we know that object has been added beacuase the file exists
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;		
	}
	
	
	// Saves new location to ArrayList and s-card. Returns true if successful
	public static boolean Save(String aName, double aLongitude, double aLatitude, int aCategory, String aComments, boolean aUpdate) {
		int i;
		boolean nameIsChanged = false;
		String tempName = "";
		
		String name = aName.trim();

		// Both flags come from the last constructor's check of the storage state.
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			try {
				// Create new file
				File myFile = new File(FileLocation + name +FileExtensionJSON);
				if (!isInsideFolder(myFile)) {
					Log.e("APP ERROR", "Could not read/write file. ERROR: Invalid destination name " +name);
					return false;
				}
				
				// Change name of destination if name already exists
				if (!aUpdate) {
					i = 1;
					while (myFile.exists()) {
						tempName = name +" (" +i +")";
						myFile = new File(FileLocation + tempName +FileExtensionJSON);
						nameIsChanged = true;
						i++;
					}
					if (nameIsChanged) name = tempName;
				}
				myFile.createNewFile();
				
				// Create date
				Calendar cal = new GregorianCalendar();
				// The time is stored as localized display text, not as a timestamp.
				String date = DateUtils.formatDateTime(mContext, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |  DateUtils.FORMAT_ABBREV_MONTH);

				// Create JSON Object
				JSONObject mJsonObj = new JSONObject();
			
				mJsonObj.put("File created by " +Storage.AppName, "version " +Storage.AppVersion);
				mJsonObj.put("name", name);
				mJsonObj.put("latitude", String.valueOf( aLatitude ));
				mJsonObj.put("longitude", String.valueOf( aLongitude ));
				mJsonObj.put("category", aCategory);
				mJsonObj.put("comments", aComments);
				mJsonObj.put("time", date);

					
				// Create a file writer and write the location to the data. A failed write leaves no
				// empty file behind and reports the failure.
				try {
					FileWriter file = new FileWriter( myFile );
					file.write(mJsonObj.toString(2));
					file.flush();
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
					myFile.delete();
					return false;
				}
						
				// If we got so far then add it to destinations array and sort the array
				if (!aUpdate) {
					Destination mDestination = new Destination(mJsonObj, myFile.toString());
					destinations.add(mDestination);
					Collections.sort(destinations);
				}
				
				// At this point we know that object has been added because the file exists
				int tPos = Collections.binarySearch(destinations, new Destination(name, "0", "0", "" ));
				return tPos >= 0;
			}
			catch(Exception e)
			{
				Log.e("APP ERROR", "Could not read/write file: " +e.getMessage());
				return false;
			}
		}
		else {
    		// If can't access media then tell the user and return
			Log.e("APP ERROR", "Could not read/write file ERROR: SD not available or not writable");
    		return false;
		}
	}
	
	// Checks that a file lies within the destinations folder
	private static boolean isInsideFolder(File aFile) throws IOException {
		// The trailing separator stops a sibling folder such as "GPSarrow2" from passing the
		// prefix check.
		String base = new File(FileLocation).getCanonicalPath() + File.separator;
		return aFile.getCanonicalPath().startsWith(base);
	}

	// Used when editing destinations
	// Deletes old file and saves new file with same data and new paramaters (if any)
	public static boolean Update(int aIndex) {

		if (Delete(aIndex, true)) {
			// This reads the entry after its file is deleted. It works only because Delete with
			// aUpdate true leaves the list untouched.
			Destination temp = destinations.get(aIndex);
			if (Save(temp.getName(), temp.getLatLng().longitude, temp.getLatLng().latitude, temp.getCategory(), temp.getComments(), true)) return true;
			else return false;
		}
		else return false;
	}

}
