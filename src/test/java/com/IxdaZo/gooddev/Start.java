package com.IxdaZo.gooddev;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start: mvn -q test -Dtest=Start -Dscreen=Audio486954 (not one of the tests). It serves
 * src/test/resources/localhost on localhost:8080, opens the screen through its launcher entry, with
 * Device doing the device's part, prints what it shows and, where the native graphics library
 * loads, draws it to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
  @Test public void start() throws Exception {
    String screen = System.getProperty("screen", "Audio486954");
    Device device = new Device();
    Class<? extends Activity> cls = Class.forName("com.IxdaZo.gooddev." + screen).asSubclass(Activity.class);
    Activity activity;
    // This machine serves the remote tracks, feeds and stream status page that the arrays name.
    try (LocalServer server = new LocalServer()) {
      for (File file : new File("src/test/resources/localhost").listFiles()) {
        String name = file.getName();
        String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".xml") ? "application/rss+xml" : "text/html";
        server.serve("/" + name, type, java.nio.file.Files.readAllBytes(file.toPath()));
      }
      activity = device.launch(cls).get();
      device.idleFor(1000);
    }
    View decor = activity.getWindow().getDecorView();
    System.out.println("screen " + screen + ": title \"" + activity.getTitle() + "\"");
    print(decor, "  ");
    try {
      Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(bitmap));
      File out = new File("target/" + screen + ".png");
      try (FileOutputStream os = new FileOutputStream(out)) {
        assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
      }
      System.out.println("drew " + out.getAbsolutePath());
    } catch (UnsatisfiedLinkError | RuntimeException e) {
      System.out.println("no PNG: native graphics unavailable here (" + e + ")");
    }
  }

  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof RecyclerView) System.out.println(indent + "list:");
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
    } else if (view.getContentDescription() != null) {
      System.out.println(indent + "[" + view.getContentDescription() + "]");
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
    }
  }
}
