/*
 * Receives clicks on the know-more and continue views, plus some of their visibility changes.
 */
package com.vivo.tipssdk.callback;

import android.view.View;

public interface TipsViewListener {
    void knowMoreClick(View v);
    void continueClick(View v);
    void knowMoreShow();
    void knowMoreGone();
    void continueShow();
}
