/*
 * Removes DIALOG_GETTING_TRACK_INFO from an Audio281153 screen and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.fennelio.musik1;

import android.widget.Toast;

final class Audio281153_TrackInfoUnavailable implements Runnable {

    Audio281153_TrackInfoUnavailable (Audio281153 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio281153.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio281153 activity;
}
