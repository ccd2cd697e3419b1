/*
 * A RelativeLayout list row that keeps its selection highlight clear of a divider child and passes
 * configuration changes to a Handler it is given. onFinishInflate finds the divider once the
 * children exist, and adjustListItemSelectionBounds reads the divider's size and margins whenever
 * the list asks for selection bounds. Until setHandler is called, sendDelayedMessage drops every
 * message.
 */
package com.torviria.widget.popup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.evmerel.updater.R;

public class VListItemView extends RelativeLayout implements AbsListView.SelectionBoundsAdjuster {
    private View itemDivider;
    private Handler handler;

    public VListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Posts message `what` after delayMillis. When delay is true, any pending message with the
     * same `what` is removed first, so only the newest one stays queued.
     */
    public void sendDelayedMessage(int what, boolean delay, long delayMillis) {
        if (null == handler) {
            return;
        }

        Message message = handler.obtainMessage(what);
        if (delay) {
            handler.removeMessages(message.what);
        }
        handler.sendMessageDelayed(message, delayMillis);
    }

    @Override
    public void adjustListItemSelectionBounds(Rect bounds) {
        // The top edge moves down by the divider height plus both vertical margins. For example, a
        // 2px divider with an 8px top margin and a 4px bottom margin moves it 14px. A missing,
        // invisible or gone divider leaves bounds unchanged.
        if (itemDivider != null && itemDivider.getVisibility() == VISIBLE) {
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) itemDivider.getLayoutParams();
            bounds.top += itemDivider.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change replaces any pending message 100 with a new one due in 100 ms.
        sendDelayedMessage(100, true, 100);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation finishes, so the lookup must happen here. It yields
        // null when the layout has no such id.
        itemDivider = findViewById(R.id.item_divider);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
