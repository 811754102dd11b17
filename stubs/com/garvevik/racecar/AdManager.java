package com.garvevik.racecar;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad, so the ad layout
 * stays empty.
 */
final class AdManager {
    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
