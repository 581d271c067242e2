package com.fennelio.musik1;

import android.widget.Toast;

final class Audio281153_TrackInfoUnavailable implements Runnable {

    Audio281153_TrackInfoUnavailable (Audio281153 audio) {
        super();
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio281153 outer;
}
