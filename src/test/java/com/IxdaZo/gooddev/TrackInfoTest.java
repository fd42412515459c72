package com.IxdaZo.gooddev;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info from a row's context menu on Audio486954: stream status, file tags, the progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private static final int ASSET = 0, REMOTE = 1, LIVE = 2;
  private static final String REMOTE_URI = "http://localhost:8080/remote.wav";
  private static final String STREAM = "http://localhost:8080/stream";
  private static final String PAGE = "<html><head><title>x</title></head><body>5,1,10,100,4,128,Song, Title</body></html>";
  /** The fetch's background work runs when the test lets it, on the executor's own thread. */
  private final PausedExecutorService background = new PausedExecutorService();
  private LocalServer server;
  private ActivityController<Audio486954> controller;
  private Audio486954 activity;

  /** Opens the screen with its podcast feed served, as the playlist expands it on launch. */
  @Before public void open() throws Exception {
    server = new LocalServer();
    try (InputStream feed = getClass().getResourceAsStream("/localhost/feed.xml")) {
      server.serve("/feed.xml", "application/rss+xml", feed.readAllBytes());
    }
    ShadowPausedAsyncTask.overrideExecutor(background);
    controller = new Device().launch(Audio486954.class);
    activity = controller.get();
  }

  @After public void close() {
    server.close();
  }

  private void statusPage(int code, String page) {
    server.serve("/7.html", "text/html", code, page.getBytes(UTF_8));
  }

  /** Selects Track info in the row's context menu and returns the progress dialog. */
  private Dialog select(int row) {
    RoboMenuItem item = new RoboMenuItem(activity);
    item.setGroupId(6);
    item.setItemId(row);
    activity.onContextItemSelected(item);
    return ShadowDialog.getLatestDialog();
  }

  /**
   * Lets the fetch run, then the main looper, and returns the info dialog. Robolectric prepares a
   * dialog on its first showing only: a second one in a test is read from the screen's fields.
   */
  private Dialog info() {
    background.runAll();
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof AlertDialog && dialog.isShowing() && activity.showingTrackInfo);
    return dialog;
  }

  /** The text of a dialog section, or null when the section is hidden. */
  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test public void streamInfoShowsSongStatusListenersAndBitrate() {
    statusPage(200, PAGE);
    select(LIVE);
    Dialog dialog = info();
    assertEquals("Live radio\n\nSong, Title", text(dialog, R.id.title_text));
    String status = text(dialog, R.id.shoutcast_text);
    assertTrue(status, status.startsWith("Stream is online\nListeners: 5 (4 unique)\n"));
    assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
    assertEquals("A live stream", text(dialog, R.id.description_text));
    assertNull(activity.lastBadHtml);
  }

  @Test public void badStatusPageIsRememberedAndNotAskedAgain() {
    statusPage(200, "<html><body>busy</body></html>");
    select(LIVE);
    Dialog dialog = info();
    assertEquals("Live radio", text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    assertEquals(STREAM, activity.lastBadHtml);

    dialog.dismiss();
    statusPage(200, PAGE);
    select(LIVE);
    assertFalse(background.hasQueuedTasks());
    info();
    assertEquals("", activity.trackInfoShoutcast);
  }

  @Test public void fileTagsShowArtistAlbumAndYear() throws Exception {
    ShadowMediaMetadataRetriever.addMetadata(asset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
    ShadowMediaMetadataRetriever.addMetadata(asset(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
    ShadowMediaMetadataRetriever.addMetadata(asset(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    select(ASSET);
    Dialog dialog = info();
    assertEquals("Tone", text(dialog, R.id.title_text));
    assertEquals("The Artist", text(dialog, R.id.artist_text));
    assertEquals("The Album", text(dialog, R.id.album_text));
    assertEquals("1999", text(dialog, R.id.year_text));

    dialog.dismiss();
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE_URI), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Artist");
    select(REMOTE);
    info();
    assertEquals("Far Artist", activity.trackInfoArtist);
    assertEquals("", activity.trackInfoAlbum);
  }

  @Test public void unreadableAssetShowsTitleAndDescription() throws Exception {
    ShadowMediaMetadataRetriever.addException(asset(), new IllegalArgumentException("not audio"));
    select(ASSET);
    Dialog dialog = info();
    assertEquals("Tone", text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.artist_text));
    assertEquals("A short tone from the app", text(dialog, R.id.description_text));
  }

  /** A rotation just as the result came: the progress dialog comes back with nothing to fetch. */
  @Test public void progressRestoredWithNothingToFetchShowsTheToast() {
    Dialog progress = select(LIVE);
    background.runAll();
    while (activity.pendingTrack != null) shadowOf(Looper.getMainLooper()).runOneTask();
    recreateWith(progress);
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
  }

  /** A rotation during an asset's fetch, before the playlist is loaded again: the info still shows. */
  @Test public void assetFetchRestoredBeforeThePlaylistShowsItsTitle() {
    Audio486954 restored = recreateWith(select(ASSET));
    assertTrue(restored.showingTrackInfo);
    assertEquals("Tone", restored.trackInfoTitle);
  }

  /** Recreates the screen with the progress dialog open, as after a rotation. */
  private Audio486954 recreateWith(Dialog progress) {
    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    // The open dialog's part, as Activity.saveManagedDialogs writes it (Robolectric's showDialog keeps its own list).
    Bundle dialogs = new Bundle();
    dialogs.putIntArray("android:savedDialogIds", new int[] {3});
    dialogs.putBundle("android:dialog_3", progress.onSaveInstanceState());
    state.putBundle("android:savedDialogs", dialogs);
    Audio486954 restored = Robolectric.buildActivity(Audio486954.class, activity.getIntent()).setup(state).get();
    shadowOf(Looper.getMainLooper()).idle();
    return restored;
  }

  @Test public void cancellingTheProgressDialogCancelsTheFetch() {
    Dialog progress = select(LIVE);
    BackgroundTask<?, ?> task = activity.backgroundTask;
    progress.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(task.isCancelled());
    assertNull(activity.backgroundTask);
    assertNull(activity.pendingTrack);
    background.runAll();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.showingTrackInfo);
    assertFalse(progress.isShowing());
  }

  @Test public void statusPageParsing() {
    ShoutcastInfo info = ShoutcastInfo.parse("5, 0,10,100,4,64,A,B\n");
    assertEquals(5, info.currentListeners);
    assertEquals(0, info.status);
    assertEquals(100, info.maxListeners);
    assertEquals(64, info.bitrate);
    assertEquals("A,B", info.getSongTitle());
    assertNull(ShoutcastInfo.parse("<body>5,1,10,100,4,128</body>"));
    assertNull(ShoutcastInfo.parse("<body>5,1,ten,100,4,128,Song</body>"));
  }

  /** HTTP errors (-3) and pages that are no status (-1) are remembered; an unreached server (-2) is not. */
  @Test public void badPageMemoryByErrorCode() {
    statusPage(503, PAGE);
    select(LIVE);
    assertNull(text(info(), R.id.shoutcast_text));
    assertEquals(STREAM, activity.lastBadHtml);

    List<Object> calls = new ArrayList<>();
    new MetadataFetchTask(new MetadataFetchTask.StreamInfoListener() {
      @Override public void onStreamInfoLoaded(ShoutcastInfo info) { calls.add(info); }
      @Override public void onStreamInfoError(String uri, int code) { calls.add(uri + " " + code); }
    }).execute("http://localhost:1/stream");
    background.runAll();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("http://localhost:1/stream -2", null), calls);

    activity.lastBadHtml = null;
    new TrackInfoResultListener(activity, new AudioItem(STREAM, "Live radio", "", AudioItem.Source.LIVE)).onStreamInfoError(STREAM, -2);
    assertNull(activity.lastBadHtml);
  }

  /** The asset's data source as the retriever sees it: the app's descriptor, told apart by its offset. */
  private DataSource asset() throws Exception {
    DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav@" + offset);
    try (AssetFileDescriptor fd = activity.getAssets().openFd("Audio486954/playlist_919225_653135_486954/tone.wav")) {
      return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }
  }
}
