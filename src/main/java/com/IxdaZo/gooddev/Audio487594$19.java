package com.IxdaZo.gooddev;

import android.widget.Toast;

final class Audio487594$19
        implements Runnable {
    final Audio487594 audio;

    Audio487594$19(Audio487594 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Closes dialog 3 first; the 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }

}
