/*
 * Removes dialog 3 from an Audio280952 screen and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.fennelio.musik1;

import android.widget.Toast;

    final class Audio280952_TrackInfoUnavailable implements Runnable {
        final Audio280952 activity;

        Audio280952_TrackInfoUnavailable(Audio280952 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
