/*
 * Span that keeps UnderlineSpan's drawing but turns the underline off after the superclass enables
 * it.
 */
package com.evmerel.trialversion;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

public class NoUnderlineSpan extends UnderlineSpan {
    /**
     * 取消下划线
     *
     * @param tp
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        super.updateDrawState(tp);
        tp.setUnderlineText(false);
    }
}
