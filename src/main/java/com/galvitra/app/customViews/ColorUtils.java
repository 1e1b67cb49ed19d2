package com.galvitra.app.customViews;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * Chart colours after the theme preference "tem" (dark theme).
 */
public class ColorUtils {

	/** Background colour: black in the dark theme, white in the light one. */
	public static int applyBlackColor(Context context) {
		return isDarkTheme(context) ? Color.BLACK : Color.WHITE;
	}

	/** Text colour drawn over the background: white in the dark theme, black in the light one. */
	public static int applyWhiteColor(Context context) {
		return isDarkTheme(context) ? Color.WHITE : Color.BLACK;
	}

	private static boolean isDarkTheme(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tem", false);
	}
}
