package com.weldemex.gpsarrowlib;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * About screen. The text, and an extra 'upgrade' button, depend on whether the package name
 * contains "lite". Star ratings link to the matching store page.
 */
public class AboutActivity extends ActionBarActivity
{
	private Tracker myTracker;
	String packageName;
	private MySharedPreferences mPrefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		myTracker = trackerHolder.getMyTracker();

		mPrefs = new MySharedPreferences(this);

		// Requests the orientation before the layout is set. This way the first layout is built
		// for the final orientation.
		setOrientation();

		//Show the ActionBar
		final ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable());
		bar.setDisplayHomeAsUpEnabled(true);

		// Set the view.
		setContentView(R.layout.about);

		try
		{
			// Get app package name for GooglePlay link.
			packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;

			// Get app version name to display on version TextView.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			TextView textView_version = (TextView) findViewById(R.id.textView_version);
			textView_version.setText(version);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Only thrown when the package name is not found.
			e.printStackTrace();
		}

		// Get title and message views.
		// These are different for the lite- and pro version.
		final TextView textHeader = (TextView) findViewById(R.id.textView_AboutTitle);
		final TextView textAbout = (TextView) findViewById(R.id.textView_AboutText);

		// Check if this is the lite version.
		if (packageName.contains("lite"))
		{
			// About text for the lite version.
			textHeader.setText(R.string.About_title_lite);
			textAbout.setText(R.string.About_message_lite);

			// Find the Layout to add the button to.
			final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);

			// Create a new button for 'upgrade'.
			final Button upgradeButton = new Button(this);
			upgradeButton.setText(R.string.ButtonUpgrade);
			// Set the button layout.
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The button is placed relative to button_rate, so button_rate must be a child of
			// relativeLayout1 in the about layout.
			params.addRule(RelativeLayout.BELOW, R.id.button_rate);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			params.bottomMargin = 10;

			// Add the button to the layout.
			// Place the button below the 'Rate' button.
			relativeLayout.addView(upgradeButton, params);

			upgradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Link to the GooglePlay page of the GpsArrowPro version of the app.
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.weldemex.gpsarrowpro"));
					// startActivity throws when no installed app handles the market: scheme.
					// Catching it means the click just does nothing on such devices.
					try
					{
						startActivity(intent);
					}
					catch (final Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		else
		{
			// Display an about text for the Pro version.
			textHeader.setText(R.string.About_title_pro);
			textAbout.setText(R.string.About_message_pro);
		}

		// Onclick listener for the 'Rate' button.
		final Button buttonRate = (Button) findViewById(R.id.button_rate);
		buttonRate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Send a tracking event when this button is clicked.
				myTracker.send(new HitBuilders.EventBuilder().setCategory("UI_action").setAction("Button_press")
						.setLabel("Rate app").build());

				// The store listing is picked at click time from the same package-name test that
				// chose the about text.
				Intent intent;

				// If this is the lite version, send a link to the lite page in GooglePlay.
				if (packageName.contains("lite"))
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.weldemex.gpsarrowlite"));
				}
				// Pro version.
				else
				{
					// Link to the GooglePlay page of the GpsArrowPro version of the app.
					intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.weldemex.gpsarrowpro"));
				}

				try
				{
					startActivity(intent);
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Only tablets whose stored orientation preference is 1 get landscape. Phones, and tablets
	 * with any other value, are locked to portrait.
	 */
	private void setOrientation()
	{
		final boolean tabletSize = getResources().getBoolean(R.bool.isTablet);

		// Only tablets switch orientation, smartphones stays in portrait mode.
		if ((tabletSize) && (mPrefs.getOrientation() == MySharedPreferences.LANDSCAPE))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onBackPressed()
	{
		// overridePendingTransition must follow finish() so the slide-out applies to this closing
		// activity.
		finish();

		//Slide back to MainActivity.
		overridePendingTransition(R.anim.abc_fade_in, R.anim.right_slide_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// true tells the framework the item was handled. Other items fall through to the
		// superclass result.
		boolean retval = true;
		switch (item.getItemId())
		{
			//Slide back to MainActivity on ActionBar Home button press.
			case android.R.id.home:
				// Goes to the parent activity declared for this activity, then applies the same
				// slide-out as the back button.
				NavUtils.navigateUpFromSameTask(this);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.right_slide_out);
				break;
			default:
				retval = super.onOptionsItemSelected(item);
				break;
		}
		return retval;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reapplied on every resume, since the orientation preference may have changed while this
		// screen was paused.
		setOrientation();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with reportActivityStop in onStop so analytics sees matched start/stop calls for
		// this activity.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
