/*
 * Runs the playlist manager services through their intents and checks the order of broadcasts and
 * statuses they report, the files they write and the playlists the screens show. record()
 * subscribes to one manager's five broadcasts and turns each into a "NAME STATUS" line, so whole
 * runs are compared as lists. Podcast feeds are served locally and built from FEED, which is left
 * unclosed so that feed() can append items before closing it. Receivers and screens are collected
 * in fields so that @After can release them; the broadcast manager and the managers' statics are
 * shared across runs. expandSaveLoad runs the same EXPAND, SAVE and LOAD sequence against each of
 * the three managers by their own action and extra names.
 */
package com.IxdaZo.gooddev;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Jobs 10 and 11: the playlist managers load, expand (podcast feeds served here), save and cancel,
 * and Audio486954's Refresh expands again.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
  private static final String RSS = "application/rss+xml";
  private static final String FILE = "Audio486954_playlist.json";
  /**
   * Left open after the channel header; feed() appends the items and the closing tags.
   */
  private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Tones</title>"
      + "<description>Two tones</description><image><url>http://localhost:8080/art.png</url></image>";
  /**
   * Two episodes, so a full expand yields the three tracks from the arrays and then Episode 1 and
   * Episode 2.
   */
  private static final String EPISODES = episode(1) + episode(2);

  /**
   * Each test gets its own device, and every helper that starts a service or screen uses it.
   */
  private final Device device = new Device();
  private final List<BroadcastReceiver> receivers = new ArrayList<>();
  private final List<ActivityController<Audio486954>> screens = new ArrayList<>();

  /**
   * Builds the item for episode n, whose enclosure points at epN.wav on the local server.
   */
  private static String episode(int n) {
    return "<item><title>Episode " + n + "</title><description>Part " + n + "</description>"
        + "<enclosure url=\"http://localhost:8080/ep" + n + ".wav\" type=\"audio/wav\" length=\"1\"/></item>";
  }

  private static byte[] feed(String items) {
    return (FEED + items + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
  }

  /** The broadcast manager outlives a test: its receivers go, and each screen stops. */
  @After public void unregister() {
    for (BroadcastReceiver r : receivers) LocalBroadcastManager.getInstance(device.app).unregisterReceiver(r);
    for (ActivityController<Audio486954> screen : screens) screen.pause().stop();
  }

  private ActivityController<Audio486954> launch(Device on) {
    ActivityController<Audio486954> screen = on.launch(Audio486954.class);
    screens.add(screen);
    return screen;
  }

  @Test public void firstStartExpandsAndSavesThenNextStartLoadsTheFile() throws Exception {
    // Each line is a broadcast name followed by the status it carried or, without one, the stored
    // status when the receiver runs, so it can already show a later step.
    List<String> events = record(Audio486954_PlaylistManager.getActionPrefix(), Audio486954_PlaylistManager::getStatus);
    List<String> tracks = asList("Tone", "Remote tone", "Live radio", "Episode 1", "Episode 2");
    try (LocalServer server = new LocalServer().serve("/feed.xml", RSS, feed(EPISODES))) {
      ActivityController<Audio486954> first = launch(device);
      assertEquals(tracks, titles(first.get()));
      // Removed from the list because it is stopped here, and @After would otherwise stop it a
      // second time.
      screens.remove(first);
      first.pause().stop();
      device.settle();
    }
    // With no file yet the load finds nothing, so the manager expands from the arrays and the feed
    // and saves.
    assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED", "PLAYLIST_SAVED SAVED"), events);
    assertTrue(new File(device.app.getFilesDir(), FILE).exists());

    events.clear();
    // Clearing the held playlist makes the next launch read the saved file instead of reusing
    // memory; this works with the server closed.
    Audio486954_PlaylistManager.setCurrentPlaylist(null);
    assertEquals(tracks, titles(launch(device).get()));
    assertEquals(asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), events);
    // The artwork came from the feed's image URL and must survive the save and load.
    assertEquals("http://localhost:8080/art.png", Audio486954_PlaylistManager.getCurrentPlaylist().artwork);
  }

  @Test public void refreshExpandsAgainWithTheSpinner() throws Exception {
    try (LocalServer server = new LocalServer().serve("/feed.xml", RSS, feed(EPISODES))) {
      ActivityController<Audio486954> screen = launch(device);
      MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
      // The feed now has a third episode, so only a fresh expand can show it.
      server.serve("/feed.xml", RSS, feed(EPISODES + episode(3)));
      assertTrue(screen.get().onOptionsItemSelected(refresh));
      // While the refresh runs, the menu item carries a spinner as its action view, which is
      // cleared once the work settles.
      assertNotNull(refresh.getActionView());
      device.settle();
      assertNull(refresh.getActionView());
      // Index 5 is the sixth row: three tracks from the arrays, then episodes 1, 2 and 3.
      assertEquals("Episode 3", titles(screen.get()).get(5));

      // Recreated while the manager is busy, the screen shows the playlist that the manager holds.
      device.app.getSharedPreferences("com.example.player.Audio486954.PlaylistManager", Context.MODE_PRIVATE).edit()
          .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
      // The stored status now says LOADING, so the recreated screen has to show the playlist the
      // manager holds rather than start a new load.
      screen.recreate();
      assertEquals("Episode 3", titles(screen.get()).get(5));
    }
  }

  @Test public void loadEndsStaleNotFoundOrFailed() throws Exception {
    List<String> events = record(Audio486954_PlaylistManager.getActionPrefix(), Audio486954_PlaylistManager::getStatus);
    Audio486954_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
    run(new Intent(Audio486954_PlaylistManager.ACTION_SAVE, null, device.app, Audio486954_PlaylistManager.class)
        .putExtra(Audio486954_PlaylistManager.EXTRA_FILENAME, FILE));
    // The 5 ms wait makes the saved file older than the 1 ms maximum age used by the next load, so
    // that load reports STALE.
    Thread.sleep(5);
    run(load(FILE).putExtra(Audio486954_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
    run(load("missing.json"));
    try (FileOutputStream out = device.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
      // An unterminated JSON array makes the existing file unreadable as a playlist, giving
      // ERROR_LOADING rather than NOT_FOUND.
      out.write("{\"id\": [".getBytes(StandardCharsets.UTF_8));
    }
    run(load(FILE));
    assertEquals(asList("PLAYLIST_SAVED SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
        "PLAYLIST_NOT_LOADED ERROR_LOADING"), events);
  }

  @Test public void expandEndsInErrorWithoutTheFeedAndCancelStopsTheWork() throws Exception {
    List<String> events = record(Audio486954_PlaylistManager.getActionPrefix(), Audio486954_PlaylistManager::getStatus);
    Audio486954_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
    Intent expand = expand(Audio486954_PlaylistManager.class, Audio486954_PlaylistManager.getActionPrefix(),
        Audio486954_PlaylistManager.EXTRA_FILENAME, "Audio486954");
    // The server serves no paths, so fetching the feed fails and the expand ends in
    // ERROR_EXPANDING.
    try (LocalServer server = new LocalServer()) {
      run(expand);
    }
    Audio486954_PlaylistManager manager = Robolectric.buildIntentService(Audio486954_PlaylistManager.class).create().get();
    // CANCEL goes through onStartCommand while the next two requests are handed straight to
    // onHandleIntent, so both run after the cancel and report a cancelled load and a cancelled
    // expand.
    manager.onStartCommand(new Intent(Audio486954_PlaylistManager.ACTION_CANCEL), 0, 1);
    manager.onHandleIntent(load(FILE));
    manager.onHandleIntent(expand);
    // Broadcasts sent from these direct calls are delivered only once the main looper is idled.
    shadowOf(Looper.getMainLooper()).idle();
    // Only the first three events are compared.
    assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), events.subList(0, 3));
  }

  @Test public void managersExpandSaveAndLoadThroughTheirOwnActions() throws Exception {
    // Each track lasts 1000 ms with no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    List<String> expected = asList("PLAYLIST_EXPANDED EXPANDED", "PLAYLIST_SAVED SAVED", "PLAYLIST_LOADED FRESH", "PLAYLIST_NOT_LOADED ERROR_LOADING");
    // Serves the feed path of each of the three screens with the same two episodes.
    try (LocalServer server = new LocalServer().serve("/radio_feed.xml", RSS, feed(EPISODES)).serve("/podcast.xml", RSS, feed(EPISODES))
        .serve("/feed.xml", RSS, feed(EPISODES))) {
      assertEquals(expected, expandSaveLoad(Audio486954_PlaylistManager.class, Audio486954_PlaylistManager.getActionPrefix(),
          Audio486954_PlaylistManager.EXTRA_FILENAME, "Audio486954", Audio486954_PlaylistManager::getStatus,
          Audio486954_PlaylistManager::setCurrentPlaylist));

      assertEquals(expected,
          expandSaveLoad(Audio487594_PlaylistManager.class, Audio487594_PlaylistManager.getActionPrefix(),
              Audio487594_PlaylistManager.EXTRA_FILENAME, "Audio487594", Audio487594_PlaylistManager::getStatus,
              Audio487594_PlaylistManager::setCurrentPlaylist));
      // The fifth item of the loaded playlist is the second feed episode.
      assertEquals("Episode 2", Audio487594_PlaylistManager.getCurrentPlaylist().getItem(4).title);

      assertEquals(expected,
          expandSaveLoad(Audio500873_PlaylistManager.class, Audio500873_PlaylistManager.getActionPrefix(),
              Audio500873_PlaylistManager.EXTRA_FILENAME, "Audio500873", Audio500873_PlaylistManager::getStatus,
              Audio500873_PlaylistManager::setCurrentPlaylist));
      assertEquals("Episode 2", Audio500873_PlaylistManager.getCurrentPlaylist().getItem(4).title);
    }
  }

  /**
   * EXPAND from the screen's arrays, while a download's PLAY of the first episode waits for the
   * playlist, then SAVE, LOAD, and LOAD of a file that is no playlist, with the manager's own names.
   */
  private List<String> expandSaveLoad(Class<? extends IntentService> cls, String prefix, String extraFilename, String screen,
      Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent) throws Exception {
    List<String> events = record(prefix, status);
    // Starts from an empty playlist carrying the screen's id, so the PLAY below cannot find track
    // 3 yet and has to wait for the expand.
    setCurrent.accept(new Playlist.PlaylistExpander(screen, screen).build());
    AudioService player = device.get(AudioService.class);
    // Index 3 is the first item after the arrays, checked below to be Episode 1.
    player.onStartCommand(new Intent(player.getPlayAction(), null, device.app, AudioService.class)
        .putExtra("com.demoapps.gooddev.extra.PLAYLIST_ID", screen).putExtra("com.demoapps.gooddev.extra.TRACK_INDEX", 3), 0, 1);
    // The empty file name replaces FILE from expand(), and the expected events show no save right
    // after this expand; the SAVED comes from the explicit SAVE.
    run(expand(cls, prefix, extraFilename, screen).putExtra(extraFilename, ""));
    assertEquals("Episode 1", player.getCurrentItem().title);
    run(new Intent(prefix + "action.SAVE", null, device.app, cls).putExtra(extraFilename, "other.json"));
    // Clearing the held playlist makes the next LOAD read the file written just before.
    setCurrent.accept(null);
    run(new Intent(prefix + "action.LOAD", null, device.app, cls).putExtra(extraFilename, "other.json"));
    // A lone brace overwrites the saved playlist, so the last LOAD must end in ERROR_LOADING.
    try (FileOutputStream out = device.app.openFileOutput("other.json", Context.MODE_PRIVATE)) {
      out.write("{".getBytes(StandardCharsets.UTF_8));
    }
    run(new Intent(prefix + "action.LOAD", null, device.app, cls).putExtra(extraFilename, "other.json"));
    return events;
  }

  /** An EXPAND of the screen's four arrays that saves to FILE afterwards. */
  private Intent expand(Class<? extends IntentService> cls, String prefix, String extraFilename, String screen) {
    // Strips FILENAME from the manager's filename extra to get the prefix shared by its other
    // extras.
    String extra = extraFilename.replace("FILENAME", "");
    Intent intent = new Intent(prefix + "action.EXPAND", null, device.app, cls)
        .putExtra(extraFilename, FILE).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
      // Example: screen Audio486954 and TRACK_TYPES give "track_types", then "types", and so the
      // array Audio486954_track_types; FILES gives Audio486954_track_files.
      String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
      // getIdentifier looks the array up by name and gives 0 when there is none.
      intent.putExtra(extra + array + "_RES_ID", device.app.getResources().getIdentifier(name, "array", device.app.getPackageName()));
    }
    return intent;
  }

  private Intent load(String fileName) {
    return new Intent(Audio486954_PlaylistManager.ACTION_LOAD, null, device.app, Audio486954_PlaylistManager.class)
        .putExtra(Audio486954_PlaylistManager.EXTRA_FILENAME, fileName);
  }

  /**
   * Starts the service through the application, then settles so the work and its broadcasts finish
   * before the next step.
   */
  private void run(Intent intent) {
    device.app.startService(intent);
    device.settle();
  }

  /** Each broadcast of a manager as its name and the status it carries, else the stored status. */
  private List<String> record(String prefix, Function<ContextWrapper, PlaylistStatus> status) {
    List<String> events = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    // The five broadcast names, each under the manager's prefix plus "broadcast.".
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + b);
    }
    // Adds the default category so broadcasts sent with it still match this filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        String carried = null;
        // The status extra is found by suffix because each manager puts its own prefix in front of
        // its extra names.
        for (String key : intent.getExtras().keySet()) {
          if (key.endsWith("extra.STATUS")) carried = intent.getStringExtra(key);
        }
        // Example: an action of prefix + "broadcast.PLAYLIST_SAVED" with a carried SAVED is
        // recorded as "PLAYLIST_SAVED SAVED".
        events.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + " "
            + (carried != null ? carried : status.apply(device.app).name()));
      }
    };
    LocalBroadcastManager.getInstance(device.app).registerReceiver(receiver, filter);
    receivers.add(receiver);
    return events;
  }

  /**
   * Reads titles from the adapter, so rows scrolled out of view are included.
   */
  private static List<String> titles(Audio486954 screen) {
    AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < adapter.getItemCount(); i++) titles.add(((AudioItem) adapter.getItem(i)).title);
    return titles;
  }
}
