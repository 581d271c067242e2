/*
 * Removes dialog 3 from an Audio280491 screen and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.fennelio.musik1;

import android.widget.Toast;

    final class Audio280491_TrackInfoUnavailable implements Runnable {
        final Audio280491 activity;

        Audio280491_TrackInfoUnavailable(Audio280491 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
