/*
 * Applies system window insets to a view as extra padding on top of the padding the view had when
 * the listener was built. It also passes the same insets to an optional FastScroller. The top
 * inset is dropped in both places, so only left, right and bottom padding grow.
 */
package com.torviria.widget.scrollbar;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import fastscroll.FastScroller;

public class ScrollingViewOnApplyWindowInsetsListener implements OnApplyWindowInsetsListener {

	/**
	 * Snapshot of the starting padding; it stays all zero when no view is given, so the insets
	 * alone then become the padding.
	 */
	private final Rect padding = new Rect();
	private final FastScroller insetsListener;

	public ScrollingViewOnApplyWindowInsetsListener(View view, FastScroller listener) {
		if (view != null) {
			padding.set(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
		}
		insetsListener = listener;
	}

	public ScrollingViewOnApplyWindowInsetsListener() {
		this(null, null);
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
		// Each call starts from the snapshot rather than the current padding, so repeated
		// dispatches do not stack: base left 16 plus a left inset of 24 gives 40 every time.
		v.setPadding(padding.left + insets.getSystemWindowInsetLeft(), padding.top, padding.right + insets.getSystemWindowInsetRight(), padding.bottom + insets.getSystemWindowInsetBottom());
		if (insetsListener  != null) {
			insetsListener.setSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
		}
		// The insets are returned unchanged rather than consumed.
		return insets;
	}
}
