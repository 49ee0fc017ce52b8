/*
 * An ImageView that, on platforms older than Ice Cream Sandwich, skips the layout pass caused by
 * swapping in a drawable with the same intrinsic size. setImageDrawable sets a one-shot flag
 * before calling the superclass, and the requestLayout call that follows consumes that flag.
 */
package com.cylario.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OptimisedImageView extends ImageView {
	private boolean mIgnoreNextRequestLayout = false;
	
	public OptimisedImageView (Context context, AttributeSet attrs) {super(context, attrs);}

	@Override
	public void setImageDrawable (Drawable drawable) {
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Do not perform a layout pass when the new drawable has the same size as the current one.
			Drawable current = getDrawable();
			if (current!= null&&current!= drawable) {
				int currentWidth = current.getIntrinsicWidth();
				int currentHeight = current.getIntrinsicHeight();
				mIgnoreNextRequestLayout = drawable != null&&currentHeight == drawable.getIntrinsicHeight()&&currentWidth == drawable.getIntrinsicWidth();
			}
		}
		super.setImageDrawable(drawable);
	}

	@Override
	public void requestLayout() {
		if (!mIgnoreNextRequestLayout)
			super.requestLayout();
		// The flag is cleared on every call, so at most one request is skipped per drawable
		// change.
		mIgnoreNextRequestLayout = false;
	}
}
