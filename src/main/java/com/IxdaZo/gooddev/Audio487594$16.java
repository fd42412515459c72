package com.IxdaZo.gooddev;

/**
 * Forwards metadata results for one item to the activity that created this listener.
 */
final class Audio487594$16 implements MetadataFetchTask.PlaylistListener {
    final Audio487594 audio;
    final AudioItem item;

    Audio487594$16(Audio487594 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPlaylistLoaded(ShoutcastInfo loadedPlaylist) {
        audio.onMetadataLoaded(item, loadedPlaylist);
    }

    @Override
    public final void onPlaylistError(String htmlContent, int responseCode) {
        // Only codes -3 and -1 keep the HTML body; any other error code is ignored.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = htmlContent;
        }
    }
}
