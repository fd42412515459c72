/*
 * Opens each of the three audio screens on a fresh Robolectric device and checks what it shows,
 * which tracks its playlist holds, that a first start writes the playlist file and that a tapped
 * row plays. Feeds come from a local server with items built by feed(). The shared helpers
 * expandsThenLoads and playsAndShowsTrackInfo are each run for two screens, told apart only by
 * class, feed path, file name and expected titles. Text on screen is read through rowTexts, which
 * sees only the rows laid out, while titles reads the adapter and sees them all.
 */
package com.IxdaZo.gooddev;

import static org.junit.Assert.*;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Jobs 1 to 3: each screen opens from its launcher entry and shows its playlist. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  static String feed(String... episodes) {
    StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Shows</title>");
    for (String episode : episodes) {
      rss.append("<item><title>").append(episode).append("</title><description>About ").append(episode)
          .append("</description><enclosure url=\"http://localhost:8080/").append(episode.replace(' ', '_'))
          .append(".mp3\" type=\"audio/mpeg\"/></item>");
    }
    return rss.append("</channel></rss>").toString();
  }

  /**
   * Only rows that are laid out are children of the list, so rows off screen are missed; titles()
   * covers those.
   */
  static List<String> rowTexts(Activity activity) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), texts);
    return texts;
  }

  /** The titles of the list's rows, whether on screen or scrolled away. */
  static List<String> titles(Activity activity) {
    AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < adapter.getItemCount(); i++) titles.add(((AudioItem) adapter.getItem(i)).title);
    return titles;
  }

  /**
   * Walks the view tree depth first and collects the text of every TextView found, subclasses
   * included.
   */
  private static void collect(View view, List<String> texts) {
    if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
  }

  @Test public void audio486954OpensWithItsTracksAndControls() throws Exception {
    try (LocalServer server = new LocalServer()) {
      server.serve("/feed.xml", "application/rss+xml", feed("Episode one").getBytes(StandardCharsets.UTF_8));
      Activity activity = new Device().launch(Audio486954.class).get();
      assertEquals("Audio", activity.getTitle().toString());
      List<String> rows = rowTexts(activity);
      // Row texts include the second line of a row as well as the titles.
      assertTrue(rows.toString(), rows.containsAll(List.of("Tone", "A short tone from the app", "Remote tone", "Live radio")));
      assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
      assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
      assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
      for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
        assertNotNull(activity.findViewById(id));
      }
      // The ad container must stay empty.
      assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }
  }

  /** First start expands the arrays and the feed and saves them; the next start loads the file. */
  private void expandsThenLoads(Class<? extends Activity> screen, String title, String feedPath, String file, String asset) throws Exception {
    Device device = new Device();
    try (LocalServer server = new LocalServer()) {
      server.serve(feedPath, "application/rss+xml", feed("Show one", "Show two").getBytes(StandardCharsets.UTF_8));
      // The first launch has no saved file, so the playlist is expanded from the screen's arrays
      // and the served feed.
      ActivityController<? extends Activity> first = device.launch(screen);
      assertEquals(title, first.get().getTitle().toString());
      assertTrue(titles(first.get()).toString(), titles(first.get()).containsAll(List.of(asset, "Show one", "Show two")));
      // The screen is torn down and the device settled while the server still runs, so pending
      // work finishes before the file is checked.
      first.pause().stop().destroy();
      device.settle();
    }
    assertTrue(new File(device.app.getFilesDir(), file).exists());
    // The server is closed by now, so the feed episodes can only come from the saved file.
    Activity second = device.launch(screen).get();
    assertTrue(titles(second).toString(), titles(second).containsAll(List.of(asset, "Show one", "Show two")));
  }

  /** A tap plays the row's track; Track info shows a stream's status and a file's tags. */
  private void playsAndShowsTrackInfo(Class<? extends AudioPlaylistActivity> screen, String feedPath, String fileUri, String fileTitle) throws Exception {
    // AsyncTask work is queued on this executor and runs only at runAll(), which fixes when the
    // track info is fetched.
    PausedExecutorService background = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(background);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fileUri), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
    Device device = new Device();
    try (LocalServer server = new LocalServer()) {
      server.serve(feedPath, "application/rss+xml", feed("Show one").getBytes(StandardCharsets.UTF_8));
      // The page served at /7.html carries the 96 that the stream's info is expected to report as
      // its bitrate.
      server.serve("/7.html", "text/html", "<html><body>7,1,9,50,6,96,On Air</body></html>".getBytes(StandardCharsets.UTF_8));
      AudioPlaylistActivity activity = device.launch(screen).get();
      RecyclerView list = activity.findViewById(R.id.recycler);
      // Clicks the first laid-out row; with no preparation delay, 100 ms is enough for it to be
      // playing.
      list.getChildAt(0).performClick();
      device.idleFor(100);
      AudioService service = device.get(AudioService.class);
      assertTrue(service.isPlaying());
      assertEquals(titles(activity).get(0), service.getCurrentItem().title);

      // Opens track info for row 2 and then row 1, so the title and artist checked after the loop
      // belong to row 1, the file.
      for (int row : new int[] {2, 1}) {
        RoboMenuItem item = new RoboMenuItem(activity);
        // The group and item ids set here are the ones onContextItemSelected reads to pick the
        // action and the row.
        item.setGroupId(6);
        item.setItemId(row);
        activity.onContextItemSelected(item);
        // Runs the queued background fetch before settling, so the dialog and its fields are
        // filled when checked.
        background.runAll();
        device.settle();
        assertTrue(activity.showingTrackInfo);
        if (row == 2) assertTrue(activity.trackInfoShoutcast, activity.trackInfoShoutcast.endsWith("Bitrate: 96 kbps"));
        // Closes each dialog so the next row opens its own.
        ShadowDialog.getLatestDialog().dismiss();
      }
      // The artist comes from the metadata registered above for fileUri, showing that the file's
      // tags were read.
      assertEquals(fileTitle, activity.trackInfoTitle);
      assertEquals("Some Artist", activity.trackInfoArtist);
    }
  }

  @Test public void audio487594PlaysAndShowsTrackInfo() throws Exception {
    playsAndShowsTrackInfo(Audio487594.class, "/radio_feed.xml", "http://localhost:8080/radio_clip.wav", "Radio clip");
  }

  @Test public void audio500873PlaysAndShowsTrackInfo() throws Exception {
    playsAndShowsTrackInfo(Audio500873.class, "/podcast.xml", "http://localhost:8080/episode.wav", "Pilot episode");
  }

  @Test public void audio487594ExpandsThenLoadsItsPlaylist() throws Exception {
    expandsThenLoads(Audio487594.class, "Radio", "/radio_feed.xml", "Audio487594_playlist.json", "Chime");
  }

  @Test public void audio500873ExpandsThenLoadsItsPlaylist() throws Exception {
    expandsThenLoads(Audio500873.class, "Podcasts", "/podcast.xml", "Audio500873_playlist.json", "Intro");
  }
}
