/*
 * Drives the Audio486954 screen's context and options menus under Robolectric to check setting a
 * track as ringtone, notification or alarm, sharing, jumping to the current track, and the
 * permission steps that come first. Each test launches the screen on a fresh Device against a
 * LocalServer feed and records each SetRingtoneService answer broadcast in answers. Menu entries
 * are picked by group id, and the device is settled after each pick, so started services and their
 * broadcasts finish before the assertions. Write-settings access is set through the AppOpsManager
 * shadow, and storage permission through the application shadow.
 */
package com.IxdaZo.gooddev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 to 17: set as a sound, share, go to current track, and the permission steps before a sound is set. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  private static final String SET = "com.demoapps.gooddev.SetRingtoneService.RINGTONE_SET";
  private static final String ERROR = "com.demoapps.gooddev.SetRingtoneService.ERROR";
  /**
   * Each new Device resets local broadcasts, so the receiver registered in open hears only this
   * test's answers.
   */
  private final Device device = new Device();
  private final List<String> answers = new ArrayList<>();
  private LocalServer server;
  private Audio486954 activity;

  @Before public void open() throws Exception {
    // Storage starts mounted; one refusal test unmounts it for a single step and then mounts it
    // again.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The playlist's feed entry is expanded from the server: an empty feed leaves the three plain rows.
    server = new LocalServer().serve("/feed.xml", "application/rss+xml", "<rss><channel><title>Feed</title></channel></rss>".getBytes());
    // The server is created first because launching the screen fetches the feed from it.
    activity = device.launch(Audio486954.class).get();
    IntentFilter filter = new IntentFilter(SET);
    filter.addAction(ERROR);
    LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        answers.add(intent.getAction());
      }
    }, filter);
  }

  @After public void close() {
    if (server != null) server.close();
  }

  /** The context menu that a long press on the row opens. */
  private ContextMenuBuilder menu(int row) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    // The row view builds the menu as a long press would, so the menu reflects the row's current
    // state and the device's capabilities.
    activity.recyclerView.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
    return menu;
  }

  /** Picks the entry of the row's context menu in the given group, as the user would. */
  private void pick(int row, int group) {
    ContextMenuBuilder menu = menu(row);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        activity.onContextItemSelected(item);
        // Settling after the selection lets the services it starts run before the caller checks
        // results.
        device.settle();
        return;
      }
    }
    throw new AssertionError("no entry of group " + group + " on row " + row);
  }

  private void writeSettings(int mode) {
    AppOpsManager appOps = device.app.getSystemService(AppOpsManager.class);
    // Sets the WRITE_SETTINGS app-op for this app's uid: the tests use MODE_ERRORED to deny access
    // and MODE_ALLOWED to grant it.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), mode);
  }

  private void click(int button) {
    // Only the latest dialog is used, so each click acts on the dialog the last pick opened.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(dialog);
    dialog.getButton(button).performClick();
    device.settle();
  }

  /** The default of the type is a media store entry of that type holding the track's bytes. */
  private void assertDefault(int type, String typeColumn, String title, byte[] body) throws Exception {
    Uri set = RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
    assertNotNull(set);
    ContentResolver resolver = device.app.getContentResolver();
    // The default's media store row must carry the title, and a 1 in the flag column of the type
    // being checked.
    try (Cursor row = resolver.query(set, new String[] {MediaStore.MediaColumns.TITLE, typeColumn}, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals(title, row.getString(0));
      assertEquals(1, row.getInt(1));
    }
    // The stored content must be byte-for-byte the track's body.
    try (InputStream in = resolver.openInputStream(set)) {
      assertArrayEquals(body, in.readAllBytes());
    }
  }

  private byte[] asset() throws Exception {
    // The bundled tone behind row 0, which is the expected content when a sound is set from that
    // row.
    return device.app.getAssets().open("Audio486954/playlist_919225_653135_486954/tone.wav").readAllBytes();
  }

  @Test public void setAsRingtoneNotificationAndAlarm() throws Exception {
    shadowOf(device.app).grantPermissions(STORAGE);
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    // The two arrays pair groups 1, 2 and 3 with ringtone, notification and alarm at index group -
    // 1, and answers grows by one SET per pick.
    for (int group = 1; group <= 3; group++) {
      pick(0, group);
      assertDefault(types[group - 1], columns[group - 1], "Tone", asset());
      assertEquals(group, answers.size());
      assertEquals(SET, answers.get(group - 1));
    }
  }

  @Test public void shareRowAndOptionsMenu() {
    pick(1, 4);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    // Row 1's share text names its title and its URL.
    assertEquals("Listening to Remote tone http://localhost:8080/remote.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    shadowOf(activity).clickMenuItem(R.id.share);
    sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    // The options menu share carries a plain-text line that names no track.
    assertEquals("Listening to Good Dev Audio", sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void gotoCurrentTrack() {
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    // With nothing playing, the jump only shows a toast.
    assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

    // Twenty episodes push the first row out of view once the list is scrolled to its end.
    server.serve("/feed.xml", "application/rss+xml", ("<rss><channel>" + "<item><title>Episode</title><enclosure url=\"http://localhost:8080/e.wav\"/></item>".repeat(20) + "</channel></rss>").getBytes());
    // Refreshing fetches the feed again, now with 20 episodes, so the list grows.
    shadowOf(activity).clickMenuItem(R.id.refresh);
    device.settle();
    // Every data source gets 3000 ms of media info, so whichever row is played can be prepared.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    RecyclerView list = activity.recyclerView;
    list.findViewHolderForAdapterPosition(0).itemView.performClick();
    device.settle();
    // Scrolling to position 22 moves row 0 out of view, which the null from findViewByPosition
    // confirms.
    list.scrollToPosition(22);
    device.settle();
    assertNull(list.getLayoutManager().findViewByPosition(0));
    // Toasts are reset so that the count below proves the jump showed none.
    ShadowToast.reset();
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    device.settle();
    assertNotNull(list.getLayoutManager().findViewByPosition(0));
    assertEquals(0, ShadowToast.shownToastCount());
  }

  @Test public void writeSettingsScreenThenStoragePermissionGranted() throws Exception {
    writeSettings(AppOpsManager.MODE_ERRORED);
    // With both accesses missing, the write-settings dialog comes first.
    shadowOf(device.app).denyPermissions(STORAGE);
    pick(0, 2);
    click(DialogInterface.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    assertEquals(Uri.parse("package:com.IxdaZo.gooddev"), settings.intent.getData());
    // The settings screen is started for a result under request code 50, and that result is fed
    // back below.
    assertEquals(50, settings.requestCode);

    // Access is granted before the result arrives, and the screen is then expected to ask for
    // storage under request code 2.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(2, request.requestCode);
    assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);

    shadowOf(device.app).grantPermissions(STORAGE);
    // The grant is applied both in the application shadow and in the result array handed to the
    // screen.
    activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    device.settle();
    assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Tone", asset());
  }

  @Test public void refusedWriteSettingsOrStorageSetsNothing() {
    writeSettings(AppOpsManager.MODE_ERRORED);
    pick(0, 3);
    // The negative button starts no settings screen.
    click(DialogInterface.BUTTON_NEGATIVE);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(device.app).denyPermissions(STORAGE);
    // With a rationale flagged, a dialog is expected before the permission request, so the
    // positive button must be clicked.
    shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    pick(0, 3);
    click(DialogInterface.BUTTON_POSITIVE);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(3, request.requestCode);
    activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    device.settle();
    // The denial leaves no answer broadcast and no alarm default.
    assertTrue(answers.isEmpty());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
  }

  @Test public void liveStreamNoStorageAndNoTelephonyAreRefused() {
    shadowOf(device.app).grantPermissions(STORAGE);
    pick(2, 1);
    // Row 2 is refused with a toast before any permission step.
    assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    pick(0, 2);
    // Unmounted storage is refused with a toast before any sound is set.
    assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    TelephonyManager phone = device.app.getSystemService(TelephonyManager.class);
    shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    ContextMenuBuilder menu = menu(0);
    // Without a phone, the menu offers no entry in group 1.
    for (int i = 0; i < menu.size(); i++) assertTrue(menu.getItem(i).getGroupId() != 1);
    // The phone went away while the menu was open.
    activity.onContextItemSelected(menu.add(1, 0, 0, "ringtone"));
    assertEquals("This device has no phone to set a ringtone for", ShadowToast.getTextOfLatestToast());
    device.settle();
    assertTrue(answers.isEmpty());
  }

  @Test public void remoteFileIsDownloadedAndAMissingOneIsAnError() throws Exception {
    shadowOf(device.app).grantPermissions(STORAGE);
    // A seven-byte body, served only after the first attempt.
    byte[] body = {'R', 'I', 'F', 'F', 1, 2, 3};
    pick(1, 3);
    // Before /remote.wav is registered the server answers 404, and the first answer is expected to
    // be ERROR.
    assertEquals(ERROR, answers.get(0));
    server.serve("/remote.wav", "audio/wav", body);
    pick(1, 3);
    assertEquals(SET, answers.get(1));
    // Once the file is served, the same pick sets the alarm default to exactly the downloaded
    // bytes.
    assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Remote tone", body);
  }
}
