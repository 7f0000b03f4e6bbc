package com.weldemex.gpsarrowlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for an activity. The view gives the window to hide it from.
 */
public class KeyboardManager {

	private InputMethodManager mInputMethodManager;
	private View mView;

	public KeyboardManager(Activity activity, View view) {
		mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mView = view;
	}

	public void hideKeyboard() {
		// The keyboard is hidden from the window that mView belongs to.
		mInputMethodManager.hideSoftInputFromWindow(mView.getWindowToken(), 0);
	}

	public void showKeyboard() {
		// This toggles, so calling it while the keyboard is already shown hides it.
		mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
