/*
 * An ImageView that tints vector drawables with a stored tint list and clears tinting for every
 * other drawable. setImageTintListTorviRia stores the tint and applies it to the current drawable.
 * setImageDrawable applies the same rule to each new drawable before handing it to the superclass.
 */
package com.torviria.widget.popup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VListPopupWindowImageView extends ImageView {
    private ColorStateList originTintList;

    public VListPopupWindowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyTint(Drawable drawable) {
        if (!(drawable instanceof VectorDrawable)) {
            setImageTintList(null);
            return;
        }
        // The stored tint may itself be null if setImageTintListTorviRia was never called.
        setImageTintList(originTintList);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        applyTint(drawable);
        super.setImageDrawable(drawable);
    }

    public void setImageTintListTorviRia(ColorStateList tint) {
        this.originTintList = tint;
        Drawable drawable = getDrawable();
        applyTint(drawable);
    }
}
