/*
 * Extends ScrollView so that it snaps to one of two positions once scrolling settles. Releasing a
 * touch, or any scroll change with no finger down, posts a stop message 32 ms ahead. Each new
 * scroll change first removes every pending message, so onScrollStop runs only after movement has
 * paused. Depending on how far the view has scrolled relative to setMaxScrollY, it then snaps to
 * that maximum or back to the top. Touch and stop states are exposed through two getters.
 */
package com.evmerel.updater.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.PathInterpolator;
import android.widget.ScrollView;

import com.evmerel.updater.utils.LogUtils;

/**
 * Handle simulated scrolling of logs
 */
public class LogScrollView extends ScrollView {
    private static final String TAG = "Updater/LogScrollView";
    private boolean mActionDown;
    private boolean mScrollStop;
    private int mCurrentY;
    /**
     * Both this value and its half stay 0 until setMaxScrollY is called. With both at 0, neither
     * branch of onScrollStop can match, so no snapping happens.
     */
    private float mMaxScrollY;
    private float mAutoScrollTempY;
    private static final int STOP_MESSAGE = 0;
    PathInterpolator pathInterpolator = new PathInterpolator(0.3f, 0.3f, 0.5f, 1f);

    public LogScrollView(Context context) {
        this(context,null);
    }

    public LogScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogScrollView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public LogScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isTouch = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            mActionDown = false;
            // The delay lets the fling's first scroll changes arrive and cancel this check.
            mHandler.sendEmptyMessageDelayed(STOP_MESSAGE, 32);
        } else if (action == MotionEvent.ACTION_DOWN) {
            mScrollStop = false;
            mActionDown = true;
        }
        return isTouch;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        mCurrentY = t;
        super.onScrollChanged(l, t, oldl, oldt);
        // Passing null removes every pending message on this handler, so only the latest stop
        // check survives.
        mHandler.removeCallbacksAndMessages(null);
        // While a finger is down, the ACTION_UP branch posts the check instead.
        if (!mActionDown) {
            mHandler.sendEmptyMessageDelayed(STOP_MESSAGE, 32);
        }
    }

    private void onScrollStop() {
        mScrollStop = true;
        // For example, a max of 800 gives a threshold of 400. Stopping at 500 snaps to 800,
        // stopping at 200 returns to the top, and stopping at 0 or at 800 and beyond does nothing.
        // The snap fires further scroll changes, and the final check lands outside both ranges.
        if (mCurrentY >= mAutoScrollTempY && mCurrentY < mMaxScrollY) {
            smoothScrollTo(0, (int) mMaxScrollY);
            LogUtils.i(TAG, "onScrollStop up");
        } else if (mCurrentY > 0 && mCurrentY < mAutoScrollTempY) {
            // ScrollView clamps the scroll target, so the negative value lands at 0.
            smoothScrollTo(0, -mCurrentY);
            LogUtils.i(TAG, "onScrollStop down");
        }
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
    }

    public void setMaxScrollY(float maxScrollY) {
        mMaxScrollY = maxScrollY;
        mAutoScrollTempY = maxScrollY / 2;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes pending stop checks so that onScrollStop does not run on a detached view.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == STOP_MESSAGE) {
                onScrollStop();
            }
        }
    };

    public boolean isTouching() {
        return mActionDown;
    }

    /**
     * This becomes false on each ACTION_DOWN and true on every stop check, including checks that
     * do not snap.
     */
    public boolean isScrollStopping() {
        return mScrollStop;
    }

}
