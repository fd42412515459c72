package com.IxdaZo.gooddev;

import android.widget.Toast;

final class Audio500873$19
        implements Runnable {
    final Audio500873 audio;

    Audio500873$19(Audio500873 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Closes dialog 3 first; the 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }

}
