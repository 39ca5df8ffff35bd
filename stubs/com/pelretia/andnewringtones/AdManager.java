package com.pelretia.andnewringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that the screens call. It shows no ad and loads nothing: the ad container stays
 * empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void showAd(Activity activity, LinearLayout container) {
    }

    static void onActivityRestart() {
    }
}
