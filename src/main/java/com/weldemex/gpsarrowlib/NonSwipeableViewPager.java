package com.weldemex.gpsarrowlib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes until paging is enabled. Pages can always be changed from code.
 */
public class NonSwipeableViewPager extends ViewPager {

	/**
	 * Swiping is off until setPagingEnabled(true) is called.
	 */
	private boolean pagingEnabled = false;

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While paging is disabled, super never sees the event, so no drag begins and the event is
		// left unconsumed.
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While paging is disabled, touches are never intercepted and always reach the page's
		// children.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	public boolean getPagingEnabled() {
		return pagingEnabled;
	}
}
