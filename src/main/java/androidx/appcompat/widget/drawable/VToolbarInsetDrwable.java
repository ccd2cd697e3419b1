/*
 * Wraps a background drawable so it is drawn as a box sized to the host view's text and placed
 * inside that view by gravity. The host view is read from the drawable callback;
 * refreshInsetPaddingInternal measures the text, adjusts it by insetPadding, positions it with
 * mGravity plus the x/y offsets, clips it to the view and stores it with setBounds. tintViewModeBg
 * recolors the wrapped shape by UI mode, and getPadding reports horizontal padding built from the
 * origin padding and the insets.
 */
package androidx.appcompat.widget.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RestrictTo;

import com.torviria.core.utils.VLogUtils;

import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class VToolbarInsetDrwable extends InsetDrawable {
    private static final String TAG = "VToolbarInsetDrwable";
    /**
     * Copied from the constructor argument and from setInsetPadding, so later changes to the
     * caller's Rect do not reach it.
     */
    private final Rect insetPadding;
    private final int itemViewUIMode;
    private int mGravity;
    private int bgOfsetDy;
    private int bOfsetDx;
    private final Rect viewGropOriginPadding;

    public static void tintViewModeBg(VToolbarInsetDrwable vToolbarInsetDrwable, ColorStateList colorStateList) {
        if (vToolbarInsetDrwable == null) {
            return;
        }
        vToolbarInsetDrwable.tintViewModeBg(colorStateList);
    }

    public void tintViewModeBg(ColorStateList colorStateList) {
        if (!(getDrawable() instanceof GradientDrawable)) {
            return;
        }
        GradientDrawable gradientDrawable = (GradientDrawable) getDrawable();
        // mutate keeps the tint and color changes from reaching other drawables that share this
        // shape's constant state.
        gradientDrawable.mutate();
        gradientDrawable.setTintList(colorStateList);
        gradientDrawable.setTintMode(PorterDuff.Mode.SRC_IN);
        // Mode 3 drops the stroke by setting its width to 0; mode 2 sets the fill to color 0,
        // which is fully transparent; other modes keep both.
        if (this.itemViewUIMode == 3) {
            gradientDrawable.setStroke(0, 0);
        } else if (this.itemViewUIMode == 2) {
            gradientDrawable.setColor(0);
        }
    }

    public VToolbarInsetDrwable(Drawable drawable, Rect insetPadding, int itemViewUIMode) {
        // A zero inset is passed to InsetDrawable; placement is handled by onBoundsChange here
        // instead.
        super(drawable, 0);
        this.insetPadding = new Rect();
        this.mGravity = 17;
        this.bgOfsetDy = 0;
        this.bOfsetDx = 0;
        this.viewGropOriginPadding = new Rect();
        this.insetPadding.set(insetPadding);
        this.itemViewUIMode = itemViewUIMode;
    }

    private void refreshInsetPaddingInternal() {
        Rect rect1ViewBounds = getViewBounds();
        Rect rect1TextBounds = getTextBounds();
        Rect rect1CopyBounds = getBounds();
        // Without a View callback there is nothing to measure, so the current bounds stay.
        if (rect1ViewBounds == null || rect1TextBounds == null) {
            return;
        }
        // Each inset side is added to the matching edge, and only the resulting size feeds
        // Gravity.apply; e.g. text (0,0,100,40) with insets (10,5,10,5) becomes (10,5,110,45),
        // still 100 by 40.
        rect1TextBounds.left += this.insetPadding.left;
        rect1TextBounds.top += this.insetPadding.top;
        rect1TextBounds.right += this.insetPadding.right;
        rect1TextBounds.bottom += this.insetPadding.bottom;
        Rect rect = new Rect();
        // Places a box of that size in the view bounds using mGravity and the locale-based layout
        // direction.
        Gravity.apply(this.mGravity, rect1TextBounds.width(), rect1TextBounds.height(), rect1ViewBounds, rect, getLayoutDirection());
        rect.offset(this.bOfsetDx, this.bgOfsetDy);
        Rect rect3 = new Rect();
        // The offset box is clipped to the view when they overlap; if they do not, the unclipped
        // box is kept.
        if (rect3.setIntersect(rect1ViewBounds, rect)) {
            rect = rect3;
        }
        Rect rect2 = new Rect(rect);
        // setBounds runs only on a change, because it calls onBoundsChange, which reruns this
        // method; the repeat pass finds equal bounds and stops.
        if (rect1CopyBounds.left != rect2.left || rect1CopyBounds.top != rect2.top || rect1CopyBounds.right != rect2.right || rect1CopyBounds.bottom != rect2.bottom) {
            setBounds(rect2);
            if (!rect1CopyBounds.isEmpty()) {
                invalidateSelf();
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }
        try {
            // Any exception from restore, such as one for an unmatched save, is swallowed so the
            // wrapped drawable is still drawn.
            canvas.restore();
        } catch (Exception unused) {
        }
        getDrawable().draw(canvas);
    }

    @Override
    public ConstantState getConstantState() {
        return super.getConstantState();
    }

    @Override
    public int getIntrinsicHeight() {
        return getDrawable().getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return getDrawable().getIntrinsicWidth();
    }

    @Override
    public int getLayoutDirection() {
        // Direction comes from the default locale, not from the host view.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Example: origin padding 16 on both sides and insets 8 on both sides give left 8 and
        // right 24; top and bottom are always 0.
        padding.left = this.viewGropOriginPadding.left - this.insetPadding.left;
        padding.right = this.viewGropOriginPadding.right + this.insetPadding.right;
        padding.top = 0;
        padding.bottom = 0;
        VLogUtils.d(TAG, "getPadding: viewGropOriginPadding = " + this.viewGropOriginPadding + ";insetPadding = " + this.insetPadding + ";padding = " + padding);
        // Returns true when any inset side is non-zero.
        return ((this.insetPadding.left | this.insetPadding.right) | this.insetPadding.top | this.insetPadding.bottom) != 0;
    }

    public Rect getTextBounds() {
        Drawable.Callback callback = getCallback();
        int width = 0;
        int height = 0;
        if (!(callback instanceof View)) {
            return null;
        }
        View view = (View) callback;
        int right = view.getRight() - view.getLeft();
        int bottom = view.getBottom() - view.getTop();
        if (!(view instanceof TextView)) {
            return new Rect(0, 0, right, bottom);
        }
        TextView textView = (TextView) view;
        Rect rect = new Rect();
        int lineCount = ((TextView) view).getLineCount();
        int lineHeight = textView.getLineHeight();
        for (int i = 0; i < lineCount; i++) {
            textView.getLineBounds(0, rect);
            width = Math.max(rect.width(), width);
            height += lineHeight;
        }
        return new Rect(0, 0, Math.min(width, right), Math.min(height, bottom));
    }

    public Rect getViewBounds() {
        Drawable.Callback callback = getCallback();
        if (!(callback instanceof View)) {
            return null;
        }
        View view = (View) callback;
        return new Rect(0, 0, view.getRight() - view.getLeft(), view.getBottom() - view.getTop());
    }

    @Override
    protected void onBoundsChange(Rect rect0) {
        VLogUtils.i(TAG, "onBoundsChange: rect0 = " + rect0 + ";rect1 = " + getBounds());
        // The refresh runs before the wrapped drawable is given rect0, and InsetDrawable's own
        // bounds handling is not called.
        refreshInsetPaddingInternal();
        if (getDrawable() != null) {
            getDrawable().setBounds(rect0);
        }
    }

    /**
     * No refresh here; the offsets apply on the next refresh pass, such as one from setGravity or
     * a bounds change.
     */
    public void setBgOfsetDxy(int bOfsetDx, int bgOfsetDy) {
        this.bOfsetDx = bOfsetDx;
        this.bgOfsetDy = bgOfsetDy;
    }

    public void setGravity(int gravity) {
        this.mGravity = gravity;
        refreshInsetPaddingInternal();
    }

    public void setInsetPadding(Rect padding) {
        if (this.insetPadding.equals(padding)) {
            return;
        }
        this.insetPadding.set(padding);
        refreshInsetPaddingInternal();
    }

    public void setViewGropOriginPadding(Rect padding) {
        // A null padding is stored as all zeros, and the refresh still runs.
        if (padding == null) {
            padding = new Rect();
        }
        this.viewGropOriginPadding.set(padding);
        refreshInsetPaddingInternal();
    }
}
