package com.IxdaZo.gooddev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to the aspect ratio of its drawable.
 * Flag bit 1 derives the height from the width, flag bit 2 derives the width from the height,
 * and both together fit the drawable into the available space.
 * The available space can be limited to a ratio of the size of an ancestor view with a given id.
 * @see ImageView
 */
public class AspectRatioImageView extends ImageView
{
	private final int referenceViewId;
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		matchWidth	= (0 != (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1));
		matchHeight	= (0 != (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2));
		referenceViewId	=  a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1);
		widthRatio	=  a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio	=  a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Get the width measurement
		int widthMode	= View.MeasureSpec.getMode(widthMeasureSpec);
		// Get the height measurement
		int heightMode	= View.MeasureSpec.getMode(heightMeasureSpec);
		int w			= View.MeasureSpec.getSize(widthMeasureSpec);
		int h			= View.MeasureSpec.getSize(heightMeasureSpec);

		int paddingH = this.getPaddingLeft() + this.getPaddingRight();
		int paddingV = this.getPaddingTop() + this.getPaddingBottom();
		double maxWidth		= (double)(View.MeasureSpec.getSize(widthMeasureSpec) - paddingH);
		double maxHeight	= (double)(View.MeasureSpec.getSize(heightMeasureSpec) - paddingV);

		// With both ratios at 1.0 the ancestor is never looked up, and the bounds come from the
		// measure specs alone.
		if(referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Walks up the ancestors. Only the first one whose id matches is used, and the search
			// stops there even when that view has no layout params. The root's parent is no View,
			// so the walk ends at the root.
			View parent = (this.getParent() instanceof View) ? (View)(this.getParent()) : null;
			while(parent != null)
			{
				if(parent.getId() == referenceViewId)
				{
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if(lp != null)
					{
						// A positive layout width wins. MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the measured width. Example: ratio 0.5,
						// width 800 and padding 20 gives 380.
						double widthFromParent	= (lp.width > 0) ?  (widthRatio * (double)(lp.width) - (double)(paddingH)) :
																(widthRatio * (double)(parent.getMeasuredWidth()) - (double)(paddingH));
						double heightFromParent	= (lp.height > 0) ? (heightRatio * (double)(lp.height) - (double)(paddingV)) :
																(heightRatio * (double)(parent.getMeasuredHeight()) - (double)(paddingV));
						// An ancestor bound can only narrow the space, never widen it, and a
						// result of zero or less is ignored.
						if(widthFromParent > 0.0 && maxWidth > widthFromParent)
							maxWidth = widthFromParent;
						if(heightFromParent > 0.0 && maxHeight > heightFromParent)
							maxHeight = heightFromParent;
					}
					break;
				}
				parent = (parent.getParent() instanceof View) ? (View)(parent.getParent()) : null;
			}
		}

		final Drawable d = this.getDrawable();
		if(d != null)
		{
			if(matchWidth && matchHeight)
			{
				double nativeWidth	= (double)(d.getIntrinsicWidth());
				double nativeHeight	= (double)(d.getIntrinsicHeight());
				// A drawable with no intrinsic size reports -1, which falls through to normal
				// measuring.
				if(nativeWidth > 0.0 && nativeHeight > 0.0)
				{
					// Example: space 400x300 and drawable 200x100 give scale min(2, 3) = 2, so the
					// content is 400x200 plus padding.
					double scale = Math.min(Math.abs(maxWidth / nativeWidth), Math.abs(maxHeight / nativeHeight));
					w = (int)(scale * nativeWidth + 0.5) + paddingH;
					h = (int)(scale * nativeHeight + 0.5) + paddingV;
					super.onMeasure(
						View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(matchWidth)
			{
				double nativeWidth	= (double)(d.getIntrinsicWidth());
				if(nativeWidth > 0.0)
				{
					double nativeHeight	= (double)(d.getIntrinsicHeight());
					// Adding 0.5 rounds to the nearest pixel. Example: maxWidth 300 and drawable
					// 200x100 give h = 150 + paddingV. The width keeps to maxWidth, which an
					// ancestor may have narrowed.
					h = (int)(0.5 + maxWidth * nativeHeight / nativeWidth) + paddingV;
					super.onMeasure(
						View.MeasureSpec.makeMeasureSpec((int)maxWidth + paddingH, widthMode),
						View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(matchHeight)
			{
				double nativeHeight	= (double)(d.getIntrinsicHeight());
				if(nativeHeight > 0.0)
				{
					double nativeWidth	= (double)(d.getIntrinsicWidth());
					w = (int)(0.5 + maxHeight * nativeWidth / nativeHeight) + paddingH;
					super.onMeasure(
						View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec((int)maxHeight + paddingV, heightMode));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
