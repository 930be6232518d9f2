/*
 * Fixed theme answers: the index is always 0, and every index gets the app_name string as its
 * title.
 */
package com.peltanix.yelyelpramukaoffline;

import android.content.Context;

/**
 * The app's themes: it has one, with the app's name as its title.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    public static int getThemeIndex(Context context) {
        return 0;
    }

    public static String getTitle(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }
}
