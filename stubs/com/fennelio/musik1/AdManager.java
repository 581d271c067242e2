package com.fennelio.musik1;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads, so the ad container is emptied and hidden.
 */
final class AdManager {
    private AdManager() {
    }

    /** Empties and hides the ad container. */
    static void loadInto(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Would fetch a new ad; there are none. */
    static void refresh() {
    }
}
