package com.peltanix.yelyelpramukaoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: ads are a service that is not rebuilt here. No banner is loaded; the screen's ad
 * layout stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }
}
