/*
 * Exercises the audio cache end to end under Robolectric. A LocalServer on port 8080 serves a feed
 * and a 30000-byte file, a Device runs the services the app starts, and the Audio486954 screen is
 * driven through its rows' context menus by group id. Before each test, the maps for the three
 * cache file names are set to null and a receiver records the last segment of each cache broadcast
 * in events, so tests can assert the order of downloaded, already-cached and deleted notices.
 * After each test the screen, the cache service and the server are shut down, in that order.
 */
package com.IxdaZo.gooddev;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio cache: downloads, its files, and the screen's cache entries. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * Only /remote.wav is registered with the server in open; the file for OTHER is written to disk
   * by hand in the test that uses it.
   */
  static final String REMOTE = "http://localhost:8080/remote.wav";
  static final String OTHER = "http://localhost:8080/other.wav";
  /**
   * The body served at /remote.wav and /page.wav; downloaded files and the progress maximum are
   * compared against it.
   */
  static final byte[] WAV = new byte[30000];
  LocalServer server;
  Device device;
  ActivityController<Audio486954> controller;
  Audio486954 screen;
  final List<String> events = new ArrayList<>();

  @Before public void open() throws Exception {
    // Puts null for each cache file name before a test runs, so maps set by an earlier test are
    // not reused.
    for (String file : new String[] {"audio_cache.dat", "Audio486954_cache.dat", "other.dat"}) AudioCacheService.putCacheMap(file, null);
    // /page.wav holds the same bytes but is served as text/html, and the foreground test expects
    // its download to end in ERROR.
    server = new LocalServer().serve("/feed.xml", "application/rss+xml", "<rss><channel/></rss>".getBytes())
        .serve("/remote.wav", "audio/wav", WAV).serve("/page.wav", "text/html", WAV);
    device = new Device();
    listen(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // The greedy pattern drops everything up to the last dot, so an action ending in
        // .DOWNLOADED is stored as DOWNLOADED, the form the assertions compare.
        events.add(intent.getAction().replaceAll(".*\\.", ""));
      }
    }, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED);
  }

  @After public void close() {
    // controller stays null in the tests that never launch the screen, such as the foreground and
    // merge tests.
    if (controller != null) controller.pause().stop().destroy();
    // The cache service exists in every test, since the Device constructor makes it bindable, so
    // it is always destroyed here.
    device.service(AudioCacheService.class).destroy();
    server.close();
  }

  void launch() {
    controller = device.launch(Audio486954.class);
    screen = controller.get();
    // Launch counts as done only once the list shows more than one row, which needs the feed
    // fetched off the main thread.
    waitFor(() -> screen.recyclerView.getChildCount() > 1);
  }

  void listen(BroadcastReceiver receiver, String... actions) {
    IntentFilter filter = new IntentFilter();
    // An intent filter that lists categories still matches intents without any, so this filter
    // also accepts broadcasts sent with CATEGORY_DEFAULT.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action : actions) filter.addAction(action);
    // getInstance returns the process-wide manager, which each new Device resets, so receivers
    // from earlier tests do not hear these broadcasts.
    LocalBroadcastManager.getInstance(device.app).registerReceiver(receiver, filter);
  }

  /** The row's context menu, built as a long press builds it. */
  Menu menu(int row) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // The row view builds the menu itself, as on a long press, so the menu holds only the entries
    // the screen offers for that row's current state.
    screen.recyclerView.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
    return menu;
  }

  List<Integer> groups(int row) {
    List<Integer> groups = new ArrayList<>();
    Menu menu = menu(row);
    // Entries are told apart by group id; the tests never match on title or position.
    for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
    return groups;
  }

  void select(int row, int group) {
    Menu menu = menu(row);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        // Only the first entry of the group is selected, and the search stops there.
        screen.onContextItemSelected(menu.getItem(i));
        return;
      }
    }
    fail("no entry of group " + group + " in " + groups(row));
  }

  /** Waits for work on other threads (AsyncTasks), running the device meanwhile. */
  void waitFor(BooleanSupplier condition) {
    // At most 200 rounds of a 10 ms sleep, about two seconds, before the final assertion fails.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      // Between checks, settle runs the main looper and any started services, so results posted
      // back from background threads take effect.
      device.settle();
    }
    assertTrue(condition.getAsBoolean());
  }

  static AudioCacheMap map() {
    // Looked up on each call, so assertions see whatever map the service currently holds for that
    // file.
    return AudioCacheService.getCacheMap("audio_cache.dat");
  }

  @Test public void downloadsIntoTheCacheAndPlaysFromIt() throws Exception {
    launch();
    NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // A one-element array lets the anonymous receiver store the notification shown at the most
    // recent progress broadcast.
    Notification[] progress = new Notification[1];
    listen(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        progress[0] = shadowOf(manager).getNotification(R.id.audio_download_notification);
      }
    }, "com.example.gooddev.FileDownloader.broadcast.PROGRESS");

    select(1, 11);
    // Media info for the cached file's path is added before settle runs the download, so the
    // player can prepare that file once playback starts.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(map().getPath(REMOTE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    device.settle();
    AudioService player = device.get(AudioService.class);
    // Playing without streaming shows that playback reads the cached file rather than the URL.
    assertTrue(player.isPlaying() && !player.isStreaming());
    assertEquals(REMOTE, player.getCurrentItem().uri);
    // The progress maximum is expected to equal the 30000 bytes served.
    assertEquals(WAV.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertTrue(map().isCached(REMOTE));
    assertArrayEquals(WAV, Files.readAllBytes(new File(map().getPath(REMOTE)).toPath()));

    // The request the screen sends while the service is not bound.
    device.app.startService(new Intent("com.demoapps.gooddev.AudioCache.action.DOWNLOAD", null, device.app, AudioCacheService.class)
        .putExtra("com.demoapps.gooddev.extra.FROM_URI", REMOTE));
    device.settle();
    // The second request for an already cached URL adds ALREADY_IN_CACHE after the first
    // DOWNLOADED, instead of a second download.
    assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE"), events);
    assertTrue(shadowOf(device.get(AudioCacheService.class)).isForegroundStopped());
  }

  @Test public void keepsTheMapInItsFileMergesTheScreensFileAndUpdatesAnother() throws Exception {
    // Builds a screen-side map naming OTHER as a persistent entry whose file exists, and writes it
    // to Audio486954_cache.dat so the launch has something to merge.
    AudioCacheMap screenMap = new AudioCacheMap(null);
    File other = new File(screenMap.createPath(OTHER));
    other.getParentFile().mkdirs();
    Files.write(other.toPath(), WAV);
    screenMap.setPath(OTHER, other.getPath());
    screenMap.setPersistent(OTHER, true);
    screenMap.write(device.app, "Audio486954_cache.dat");
    launch();
    // The screen's file is expected to be removed once its entries are merged into the service's
    // map.
    waitFor(() -> !device.app.getFileStreamPath("Audio486954_cache.dat").exists());
    assertTrue(map().isCached(OTHER));

    select(1, 12);
    device.settle();
    // Everything is torn down and the held map cleared, so the new Device and launch must read
    // both entries back from audio_cache.dat on disk.
    controller.pause().stop().destroy();
    device.service(AudioCacheService.class).destroy();
    AudioCacheService.putCacheMap("audio_cache.dat", null);
    device = new Device();
    launch();
    assertTrue(map().isCached(REMOTE));
    assertTrue(map().isCached(OTHER));

    // A download that ends after its cache file was closed is recorded in that file.
    String late = "http://localhost:8080/late.wav";
    server.serve("/late.wav", "audio/wav", WAV);
    AudioCacheService service = device.get(AudioCacheService.class);
    service.download(late);
    // The switch to other.dat comes before settle runs the queued download, so the download ends
    // after audio_cache.dat is no longer the open file.
    service.switchFile("other.dat");
    device.settle();
    assertTrue(AudioCacheMap.read(device.app, "audio_cache.dat").isCached(late));
    assertFalse(service.hasEntry(late));
    assertTrue(shadowOf(service).isForegroundStopped());

    // A load of a file that is not open can be asked for again once it ended.
    Intent load = new Intent(AudioCacheService.ACTION_LOAD, null, device.app, AudioCacheService.class)
        .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
    // Each of the two rounds expects a fresh AudioCacheLoader start, and runs that loader to its
    // end before the next round.
    for (int i = 0; i < 2; i++) {
      service.onStartCommand(load, 0, 1);
      Intent loader = shadowOf(device.app).getNextStartedService();
      assertEquals(AudioCacheLoader.class.getName(), loader.getComponent().getClassName());
      // The intent was already taken off the started-services queue above, so it is started again
      // by hand for settle to run.
      device.app.startService(loader);
      device.settle();
    }
  }

  @Test public void screenReconcilesAndOffersTheEntriesThatApply() {
    AudioCacheMap stale = new AudioCacheMap(null);
    // /gone.wav does not exist, so the launch's reconciliation is expected to mark this persistent
    // entry as no longer cached.
    stale.setPath(REMOTE, "/gone.wav");
    stale.setPersistent(REMOTE, true);
    AudioCacheService.putCacheMap("audio_cache.dat", stale);
    launch();
    waitFor(() -> !stale.isCached(REMOTE));
    assertFalse(groups(0).contains(12));
    assertFalse(groups(2).contains(12));
    // After reconciliation, group 12 is offered only on row 1, together with groups 11 and 15.
    assertTrue(groups(1).containsAll(List.of(11, 12, 15)));

    // The download waits in the queue while the cancel is handled, as a device notes a cancel at once.
    select(1, 12);
    // Taking the download off the queue now keeps the next settle from running it before the
    // cancel.
    Intent queued = shadowOf(device.app).getNextStartedService();
    assertEquals(List.of(6, 13, 15), groups(1).subList(0, 3));
    select(1, 13);
    device.settle();
    // The held download runs only after the cancel was handled, and it is expected to leave the
    // entry CANCELLED with no file.
    device.app.startService(queued);
    device.settle();
    assertEquals(CacheItem.CacheStatus.CANCELLED, map().getStatus(REMOTE));
    assertFalse(new File(map().getPath(REMOTE)).exists());

    select(1, 12);
    device.settle();
    assertTrue(groups(1).containsAll(List.of(14, 19)));
    assertFalse(groups(1).contains(12));
    select(1, 19);
    // Deletion finishes off the main thread, so the test waits for the DELETED broadcast rather
    // than settling once.
    waitFor(() -> events.contains("DELETED"));
    assertFalse(map().isCached(REMOTE));
    assertFalse(new File(map().getPath(REMOTE)).exists());
  }

  @Test public void foregroundLastsUntilTheLastPendingDownloadEnds() throws Exception {
    // No screen is launched here; the service is driven directly.
    AudioCacheService service = device.get(AudioCacheService.class);
    String page = "http://localhost:8080/page.wav";
    // The empty URL is refused. The repeated REMOTE request is accepted, yet three accepted
    // requests queue only two intents, as the checks below show.
    assertFalse(service.download(""));
    assertTrue(service.download(REMOTE));
    assertTrue(service.download(REMOTE));
    assertTrue(service.download(page));
    Intent first = shadowOf(device.app).getNextStartedService();
    Intent second = shadowOf(device.app).getNextStartedService();
    assertNull(shadowOf(device.app).getNextStartedService());

    device.app.startService(first);
    device.settle();
    assertTrue(service.isCached(REMOTE));
    // After the first download the service stays in the foreground, because the page download is
    // still pending.
    assertFalse(shadowOf(service).isForegroundStopped());
    device.app.startService(second);
    device.settle();
    assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(page).status);
    // The failed page download leaves no file at its cache path.
    assertFalse(new File(service.getCachePath(page)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());

    // A change made while the save ran is still to be saved.
    Intent save = new Intent(AudioCacheService.ACTION_SAVE, null, device.app, AudioCacheService.class)
        .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
    service.onStartCommand(save, 0, 1);
    // The 5 ms sleeps separate the status change from the save's start and from the settle that
    // follows.
    Thread.sleep(5);
    service.setStatus(page, CacheItem.CacheStatus.READY);
    Thread.sleep(5);
    device.settle();
    service.onStartCommand(save, 0, 1);
    // A second only-if-changed save is expected to start a service, which shows the change was not
    // counted as saved.
    assertNotNull(shadowOf(device.app).getNextStartedService());
  }

  @Test public void mergeKeepsKnownFilesAndTakesNewerStates() throws Exception {
    AudioCacheMap loaded = new AudioCacheMap(null);
    loaded.setPath(REMOTE, "/cache/a.wav");
    loaded.setPersistent(REMOTE, true);
    loaded.setProgress(REMOTE, 5);
    AudioCacheMap memory = new AudioCacheMap(null);
    memory.setStatus(REMOTE, CacheItem.CacheStatus.PLAYING);
    memory.setPath(OTHER, "/cache/b.wav");
    // Merging memory into loaded keeps loaded's file name, persistence and progress of 5, takes
    // memory's PLAYING status, and adds memory's OTHER entry.
    loaded.mergeFrom(memory);
    CacheItem item = loaded.getItem(REMOTE);
    assertTrue(item.persistent);
    assertEquals("a.wav", item.fileName);
    assertEquals(5, item.progress);
    assertEquals(CacheItem.CacheStatus.PLAYING, item.status);
    // The path for OTHER is expected to equal the path the map gives for the bare name b.wav.
    assertEquals(loaded.getPath(OTHER), loaded.getPath("b.wav"));

    // A kept file that is given up is deleted.
    File kept = new File(loaded.getPath(REMOTE));
    kept.getParentFile().mkdirs();
    assertTrue(kept.createNewFile());
    List<String> deleted = new ArrayList<>();
    // Records each delete as the key followed by its success flag.
    loaded.deleteListener = (key, path, success) -> deleted.add(key + " " + success);
    loaded.setPersistent(REMOTE, false);
    // Clearing persistence is expected to delete the file off the main thread, hence the wait.
    waitFor(() -> !deleted.isEmpty());
    assertEquals(List.of(REMOTE + " true"), deleted);
    assertFalse(kept.exists());
  }
}
