/*
 * Screen helpers. hideKeyboardIfNeeded and showKeyboard work as a pair through the static
 * keyboardVisible flag. Hiding records whether the soft keyboard looked open, and showing reopens
 * it only in that case and then clears the flag.
 */
package com.mibetia.dict.text;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ScreenUtils {
	private static boolean keyboardVisible;
	
	/**
	 * Compares only the size bits of the system configuration, so both large and xlarge screens
	 * count.
	 */
	public static final boolean isLargeScreen() {
		return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Truncates toward zero; e.g. 160 dp at density 1.5 gives 240 px.
	 */
	public static int dpToPx(int dp, Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	/**
	 * Skipped while the flag is already set, so a second hide before showKeyboard keeps the first
	 * measurement.
	 */
	public static void hideKeyboardIfNeeded(Activity activity, View activityRootView, EditText queryText) {
		// remember whether the keyboard was visible, then hide it
		if (queryText != null && !keyboardVisible) {
			int heightDiff = activity.getWindowManager().getDefaultDisplay().getHeight() - activityRootView.getHeight();
			keyboardVisible = (heightDiff > ScreenUtils.dpToPx(160, activity) // keyboard probably visible
			);

			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(queryText.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(Activity activity, EditText queryText) {
		if (keyboardVisible && queryText != null) {
			// Selecting the whole query lets the next typed text replace it.
			queryText.setSelection(0, queryText.getText().length());
			queryText.requestFocus();

			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		keyboardVisible = false; // might have changed, but we don't know
	}

	public static int getOrientation() {
		return Resources.getSystem().getConfiguration().orientation;
	}
}
