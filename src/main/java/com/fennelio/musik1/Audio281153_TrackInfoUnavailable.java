package com.fennelio.musik1;

import android.widget.Toast;

final class Audio281153_TrackInfoUnavailable implements Runnable {

    Audio281153_TrackInfoUnavailable (Audio281153 audio) {
        super();
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio281153.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio281153 outer;
}
