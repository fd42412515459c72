/*
 * Measures AspectRatioImageView under Robolectric in two ways: inflated from a layout, and built
 * in code inside an 800x600 FrameLayout that acts as its reference view. The helper gives each
 * built view attributes that name that frame as reference and ask for half of its size on each
 * side, so the flags decide which bounded side drives the other. The last step clears the frame's
 * id and checks that the view then measures as if it had no reference.
 */
package com.IxdaZo.gooddev;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 21: AspectRatioImageView sizes itself to its drawable's aspect ratio (placeholder_wide is 160x90).
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  /**
   * The Robolectric application context, used both for inflating the layout and for the views
   * built in code.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Test public void layoutDerivesHeightFromWidth() {
    View layout = LayoutInflater.from(context).inflate(R.layout.aspect_ratio_example, null);
    View image = layout.findViewById(R.id.aspect_image);
    // With an exact width of 320 and no height limit, the height follows the drawable's 160x90
    // ratio: 320 * 90 / 160 = 180.
    image.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    assertEquals(320, image.getMeasuredWidth());
    assertEquals(180, image.getMeasuredHeight());
  }

  /** Half the reference ancestor's 800x600 layout size, 400x300, bounds the drawable: 400x225. */
  @Test public void referenceAncestorRatioBoundsTheSpace() {
    // 1000 on both sides is more than any bound the reference gives, so the measured sizes come
    // from the reference and the drawable alone.
    int space = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
    AspectRatioImageView both = inFrame("matchWidth|matchHeight");
    both.measure(space, space);
    assertEquals(400, both.getMeasuredWidth());
    assertEquals(225, both.getMeasuredHeight());
    // With one flag, the other side keeps to the bound as well.
    AspectRatioImageView width = inFrame("matchWidth");
    width.measure(space, space);
    assertEquals(400, width.getMeasuredWidth());
    assertEquals(225, width.getMeasuredHeight());
    AspectRatioImageView height = inFrame("matchHeight");
    height.measure(space, space);
    // With only matchHeight, the height is 300 and the width follows the 160:90 ratio: 300 * 160 /
    // 90 = 533.3, which is expected as 533.
    assertEquals(533, height.getMeasuredWidth());
    assertEquals(300, height.getMeasuredHeight());

    // A reference that is no ancestor leaves the space alone, up to the window's root.
    View frame = (View) both.getParent();
    // Without its id, the frame no longer answers the lookup of @id/aspect_frame among the view's
    // ancestors.
    frame.setId(View.NO_ID);
    // As an activity's content, the frame gives the view an ancestor chain up to the window root,
    // so the search runs to its end without a match and the full 1000 is expected.
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(frame);
    both.measure(space, space);
    assertEquals(1000, both.getMeasuredWidth());
  }

  /**
   * The flags string is passed as the aspectFlags attribute text, and the frame gets the id that
   * the referenceViewId attribute names.
   */
  private AspectRatioImageView inFrame(String flags) {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFlags, flags)
        .addAttribute(R.attr.referenceViewId, "@id/aspect_frame")
        .addAttribute(R.attr.widthRatio, "0.5")
        .addAttribute(R.attr.heightRatio, "0.5")
        .build();
    AspectRatioImageView image = new AspectRatioImageView(context, attrs);
    // The 160x90 placeholder fixes the ratio that every expected size above is derived from.
    image.setImageResource(R.drawable.placeholder_wide);
    FrameLayout frame = new FrameLayout(context);
    frame.setId(R.id.aspect_frame);
    // The 800x600 reference size is set only through layout params, and half of it gives the
    // 400x300 bound.
    frame.setLayoutParams(new FrameLayout.LayoutParams(800, 600));
    frame.addView(image);
    return image;
  }
}
