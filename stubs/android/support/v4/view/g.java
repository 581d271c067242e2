package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu item helper under the short name that the screens call: it shows and
 * hides the refresh progress in a menu item's action view.
 */
public final class g {
    private g() {
    }

    /** Stops the refresh progress. */
    public static void a(MenuItem item) {
        if (item != null) {
            item.setActionView(null);
        }
    }

    /** Starts the refresh progress. */
    public static void b(MenuItem item) {
        if (item != null) {
            item.setActionView(com.fennelio.musik1.R.layout.refresh_progress);
        }
    }
}
