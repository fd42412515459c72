package com.IxdaZo.gooddev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the device's part that Robolectric leaves undone: it runs each service that the app starts
 * (one living instance per plain service, IntentServices handled at once) and hands each bound
 * service its binder. It replaces no class of the app.
 */
final class Device {
  final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  private final java.util.Set<Intent.FilterComparison> bindOnly = new java.util.HashSet<>();
  private int startId;

  Device() {
    forgetLocalBroadcasts();
    bindable(AudioService.class, "com.demoapps.gooddev.audio.action.START", "com.demoapps.gooddev.audio.action.PLAY");
    bindable(AudioCacheService.class, (String) null);
  }

  /**
   * The support library keeps one LocalBroadcastManager per process; a new device starts with none,
   * so that receivers of an earlier run's screens don't hear this run's broadcasts.
   */
  private static void forgetLocalBroadcasts() {
    org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
  }

  /** Robolectric matches a bind by its intent's action and component: each action the app binds with. */
  private <T extends Service> void bindable(Class<T> cls, String... actions) {
    ServiceController<? extends Service> controller = service(cls);
    for (String action : actions) {
      Intent bind = new Intent(action, null, app, cls);
      shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls), controller.get().onBind(bind));
      // Robolectric lists a bound intent among the started ones; the app starts none with these.
      if (action == null || action.endsWith(".START")) bindOnly.add(new Intent.FilterComparison(bind));
    }
  }

  /** The living instance of a plain service, created on first use as the system would. */
  @SuppressWarnings("unchecked")
  <T extends Service> ServiceController<T> service(Class<T> cls) {
    ServiceController<? extends Service> controller = running.get(cls);
    if (controller == null) {
      controller = Robolectric.buildService(cls).create();
      running.put(cls, controller);
    }
    return (ServiceController<T>) controller;
  }

  <T extends Service> T get(Class<T> cls) {
    return service(cls).get();
  }

  /** Opens a screen through its launcher entry in the manifest. */
  <T extends Activity> ActivityController<T> launch(Class<T> cls) {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
      if (info.activityInfo.name.equals(cls.getName())) {
        Intent launch = new Intent(main).setClassName(app, info.activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(cls, launch).setup();
        settle();
        return controller;
      }
    }
    throw new AssertionError("no launcher entry for " + cls.getName());
  }

  /** Runs started services and main-looper work until nothing more is started. */
  void settle() {
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowApp.getNextStartedService();
      if (intent == null) {
        return;
      }
      run(intent);
    }
  }

  /** Lets time pass on the main looper, running what the services start meanwhile. */
  void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    settle();
  }

  @SuppressWarnings("unchecked")
  private void run(Intent intent) {
    if (bindOnly.contains(new Intent.FilterComparison(intent))) return;
    try {
      Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      if (IntentService.class.isAssignableFrom(cls)) {
        Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().startCommand(0, ++startId).destroy();
      } else {
        Service service = service(cls).get();
        service.onStartCommand(intent, 0, ++startId);
      }
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }
}
