/*
 * Drives the audio screen and its playback service through taps, menu picks and service intents
 * under Robolectric, and checks that both agree on state, current track and controls. Each test
 * starts from open(), which serves a one-episode feed, gives every source a fixed length with a
 * 100 ms preparation delay, launches the screen and fetches the running service. The helpers
 * click, settle the device, then idle 200 ms, so a started track has passed its preparation before
 * an assertion runs. Timed checks count on those lengths: 3 s for the tone and the episode, 4 s
 * for REMOTE and 5 s for STREAM.
 */
package com.IxdaZo.gooddev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 9: playback on Audio486954 through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * The media info provider in open() compares sources against these two URIs to give them their
   * own lengths.
   */
  static final String REMOTE = "http://localhost:8080/remote.wav";
  static final String STREAM = "http://localhost:8080/stream";
  /**
   * Served as /feed.xml in open(); its single item becomes the last row of the list and, not being
   * REMOTE or STREAM, plays 3 s.
   */
  static final String FEED = "<rss><channel><title>Cast</title><item><title>Episode</title>"
      + "<enclosure url=\"http://localhost:8080/episode.wav\" type=\"audio/wav\"/></item></channel></rss>";
  private LocalServer server;
  private Device device;
  private ActivityController<Audio486954> controller;
  private Audio486954 screen;
  private AudioService service;

  @Before public void open() throws Exception {
    server = new LocalServer().serve("/feed.xml", "application/rss+xml", FEED.getBytes("UTF-8"));
    // The tone and the episode play 3 s, the remote file 4 s, the stream 5 s; each is ready 100 ms after it is asked.
    ShadowMediaPlayer.setMediaInfoProvider(ds ->
        new MediaInfo(ds.equals(toDataSource(REMOTE)) ? 4000 : ds.equals(toDataSource(STREAM)) ? 5000 : 3000, 100));
    device = new Device();
    controller = device.launch(Audio486954.class);
    screen = controller.get();
    service = device.get(AudioService.class);
    // Lets the launch finish, including any track preparation, which takes 100 ms under the
    // provider above.
    device.idleFor(100);
  }

  @After public void close() {
    server.close();
  }

  private RecyclerView list() {
    return screen.findViewById(R.id.recycler);
  }

  /**
   * Scrolling first matters: findViewHolderForAdapterPosition returns null for a position that has
   * not been laid out, so the click would fail for rows off screen.
   */
  private void tapRow(int index) {
    list().scrollToPosition(index);
    device.idleFor(50);
    list().findViewHolderForAdapterPosition(index).itemView.performClick();
    device.settle();
    // 200 ms covers the 100 ms preparation delay, so the tapped track is already playing when this
    // returns.
    device.idleFor(200);
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    device.settle();
    device.idleFor(200);
  }

  /**
   * The menu is driven by calling onOptionsItemSelected with a fake item; unlike click(), no extra
   * time passes afterwards.
   */
  private void menu(int id) {
    screen.onOptionsItemSelected(new RoboMenuItem(id));
    device.settle();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private boolean shown(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /**
   * Checks the service and the screen together: service state and current item, the title shown,
   * and that pause has replaced play.
   */
  private void assertPlaying(String title) {
    assertEquals(AudioService.State.Playing, service.getState());
    assertEquals(title, service.getCurrentItem().title);
    assertEquals(title, text(R.id.track_title));
    assertTrue(shown(R.id.pause));
    assertTrue(!shown(R.id.play));
  }

  /**
   * Compares by value against an SRC_IN filter built from the colour resource, so a tint with any
   * other mode or colour fails.
   */
  private void assertTint(int id, int colorRes) {
    int color = screen.getResources().getColor(colorRes);
    assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(id)).getColorFilter());
  }

  @Test public void tapOnRowPlaysTrack() {
    tapRow(0);
    assertPlaying("Tone");
    // The tone lasts 3000 ms under the provider, shown as 0:03; the playing row's title turns
    // bold.
    assertEquals("0:03", text(R.id.time_total));
    assertEquals(Typeface.BOLD, ((TextView) list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getTypeface().getStyle());
  }

  @Test public void pauseBlinksTimeAndPlayResumes() {
    tapRow(0);
    click(R.id.pause);
    assertEquals(AudioService.State.Paused, service.getState());
    assertTrue(shown(R.id.play));
    // The elapsed time blinks while paused, so its visibility must differ after 500 ms; once
    // resumed it has to stay shown.
    int visibility = screen.findViewById(R.id.time_current).getVisibility();
    device.idleFor(500);
    assertNotEquals(visibility, screen.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertPlaying("Tone");
    assertTrue(shown(R.id.time_current));
  }

  @Test public void nextAndPreviousMoveTheService() {
    tapRow(0);
    // From row 0, next gives row 1, the remote tone, whose URI confirms the service moved rather
    // than only the label.
    click(R.id.next);
    assertPlaying("Remote tone");
    assertEquals(REMOTE, service.getCurrentItem().uri);
    click(R.id.prev);
    assertPlaying("Tone");
  }

  @Test public void seekBarDragSeeks() {
    tapRow(0);
    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // Simulates a user drag (fromUser true) to 2000 ms; the position is checked with >= because
    // playback may have moved past it by the time it is read.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    device.settle();
    assertTrue(service.getCurrentPosition() >= 2000);
    assertEquals("0:02", text(R.id.time_current));
  }

  @Test public void stopInMenuStops() {
    tapRow(0);
    menu(R.id.stop);
    assertEquals(AudioService.State.Stopped, service.getState());
    assertTrue(shown(R.id.play));
    assertEquals("0:00", text(R.id.time_current));
  }

  /**
   * Mode changes must reach the service, show a toast, retint the indicators and survive a restart
   * of the screen, and the repeat mode decides what follows a track's end.
   */
  @Test public void shuffleAndRepeatAreKeptAndFollowed() {
    click(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertTint(R.id.indicator_shuffle, R.color.control);
    assertEquals(Playlist.Mode.SHUFFLE, service.getPlaylistMode());
    click(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertTint(R.id.indicator_repeat, R.color.control);
    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.Mode.SEQUENTIAL, service.getPlaylistMode());
    assertTint(R.id.indicator_shuffle, R.color.control_off);

    // A new start of the screen reads both modes back.
    controller.pause().stop().destroy();
    // A fresh screen on the same device must read back shuffle off and repeat one from where they
    // were kept.
    screen = device.launch(Audio486954.class).get();
    device.idleFor(100);
    assertTint(R.id.indicator_shuffle, R.color.control_off);
    assertTint(R.id.indicator_repeat, R.color.control);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

    int last = list().getAdapter().getItemCount() - 1;
    tapRow(0);
    // 3100 ms passes the tone's 3000 ms end; with repeat one it plays the tone again.
    device.idleFor(3100);
    assertPlaying("Tone");
    menu(R.id.repeat_mode_all);
    // The last row lasts 3 s, so after 3100 ms repeat all wraps to the first row, the tone.
    tapRow(last);
    device.idleFor(3100);
    assertPlaying("Tone");
    menu(R.id.repeat_mode_off);
    tapRow(last);
    device.idleFor(3100);
    // With repeat off, the end of the last row leaves nothing to play.
    assertEquals(AudioService.State.Stopped, service.getState());
  }

  @Test public void failedTracksAreSkippedAndLoadsPlayLater() {
    // A track that cannot be played is reported and skipped; when every track failed, it stops.
    ShadowMediaPlayer.addException(toDataSource(REMOTE), new IOException("gone"));
    // Row 1 is the remote tone, whose data source throws, so the service skips on to row 2.
    tapRow(1);
    assertPlaying("Live radio");
    // From here no source has media info, so next finds no playable track and the service stops
    // with an error title.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
    click(R.id.next);
    assertEquals(AudioService.State.Stopped, service.getState());
    assertTrue(text(R.id.track_title).startsWith("Unable to play"));

    // A download's PLAY for a playlist the service does not hold sends its load intent, plays
    // the track once that playlist is loaded, and stops at its end.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(4000, 100));
    // A playlist the service does not hold yet, built from the same resource arrays, so index 2 is
    // again the stream.
    Playlist other = new Playlist.PlaylistExpander("other", "Other").fromResources(device.app, R.array.Audio486954_track_files,
        R.array.Audio486954_track_titles, R.array.Audio486954_track_descriptions, R.array.Audio486954_track_types).build();
    Intent load = Audio486954_PlaylistManager.newLoadIntent(device.app, "other.json");
    service.onStartCommand(playIntent("other", load), 0, 1);
    // The PLAY extras carry a PendingIntent wrapping the load intent; the service must send it,
    // which shows up as the next started service.
    assertEquals(load.getAction(), shadowOf(device.app).getNextStartedService().getAction());
    // Until the playlist arrives, the title from the intent's TITLE extra is shown.
    assertEquals("Live radio", service.getNowPlayingText());
    AudioService.onPlaylistLoaded(other);
    device.idleFor(200);
    assertSame(other, service.getPlaylist());
    assertEquals(STREAM, service.getCurrentItem().uri);
    assertEquals(AudioService.State.Playing, service.getState());
    // Every source lasts 4000 ms now, so after 4000 ms the stream has ended and play does not
    // carry on.
    device.idleFor(4000);
    assertEquals(AudioService.State.Stopped, service.getState());

    // A load that fails ends the wait.
    service.onStartCommand(playIntent("missing", load), 0, 2);
    // The play intent names this manager's action prefix, so its not-loaded broadcast is the one
    // the waiting service reacts to.
    LocalBroadcastManager.getInstance(device.app).sendBroadcast(new Intent(Audio500873_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));
    device.idleFor(200);
    assertEquals(AudioService.State.Stopped, service.getState());
  }

  /**
   * Builds a PLAY for track index 2 of the given playlist, with the title to show meanwhile, the
   * prefix of the manager whose broadcasts to wait for and the load intent to send, wrapped with
   * request code 1.
   */
  private Intent playIntent(String playlistId, Intent load) {
    return new Intent(service.getPlayAction(), null, device.app, AudioService.class)
        .putExtra("com.demoapps.gooddev.extra.TRACK_INDEX", 2)
        .putExtra("com.demoapps.gooddev.extra.PLAYLIST_ID", playlistId)
        .putExtra("com.demoapps.gooddev.extra.TITLE", "Live radio")
        .putExtra("com.demoapps.gooddev.extra.PLAYLIST_MANAGER_PREFIX", Audio500873_PlaylistManager.getActionPrefix())
        .putExtra("com.demoapps.gooddev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
  }
}
