/*
 * A single test with no assertions that serves as a manual look at the app. No usedBefore call
 * comes first, so the latest dialog is the first-run units dialog; it is drawn, dismissed, and
 * then the main screen is drawn. NATIVE graphics mode makes drawing produce real pixels.
 */
package com.weldemex.gpsarrowlite;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app on Robolectric's phone: mvn -q test -Dtest=StartApp. It saves a picture of the
 * first-run units dialog and of the main screen under target/ and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		Phone.setUp();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		Dialog units = ShadowDialog.getLatestDialog();
		System.out.println("Units dialog: " + save(units.getWindow().getDecorView(), "start-units-dialog.png"));
		units.dismiss();
		ShadowLooper.idleMainLooper();

		System.out.println("Main screen:  " + save(activity.getWindow().getDecorView(), "start-main-screen.png"));
		StringBuilder tabs = new StringBuilder();
		// Joins the tab titles with " | ", with no separator before the first.
		for (int i = 0; i < activity.getSupportActionBar().getTabCount(); i++)
			tabs.append(i > 0 ? " | " : "").append(activity.getSupportActionBar().getTabAt(i).getText());
		System.out.println("Tabs:         " + tabs);
		System.out.println("GPS status:   " + ((TextView) activity.findViewById(R.id.text_GPSstatus_value)).getText());
	}

	private static String save(View view, String name) throws IOException {
		// The bitmap takes the view's laid-out size; createBitmap throws if either side is zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", name).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}
}
