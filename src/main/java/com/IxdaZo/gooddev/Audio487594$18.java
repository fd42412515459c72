package com.IxdaZo.gooddev;

final class Audio487594$18 implements Runnable {
    final Audio487594 audio;
    final AudioItem item;

    Audio487594$18(Audio487594 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the track-info dialog with only title and description; every other field is cleared so
     * values from an earlier track never remain.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.backgroundTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

}
