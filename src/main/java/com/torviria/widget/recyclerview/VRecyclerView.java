/*
 * A RecyclerView subclass that forwards grid settings and configuration changes to a grid
 * container built in the constructor, keeps running totals of scroll deltas, highlights one item's
 * background with a fade-in then fade-out color, and gates each translation setter behind a
 * per-axis flag. Highlighting runs from highlightItemDelayed to highlightItem, which asks
 * prepareHighlightChildIndex for the child; if the item is not fully visible, that method starts a
 * smooth scroll and retries highlightItem once scrolling goes idle. The fields highlightChildView,
 * highlightDrawable, preHighlightBackground and highlightAnimatorSet are shared by all highlight
 * calls and their animator listeners.
 */
package com.torviria.widget.recyclerview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import grid.GridContainer;
import grid.GridContainerHost;
import grid.GridContainerImpl;

import translation.TranslationListenerUtils;

import com.torviria.core.utils.TorviRiaDebugUtils;
import com.torviria.core.utils.VCollectionUtils;
import com.torviria.core.utils.VGlobalThemeUtils;
import com.torviria.core.utils.VLogUtils;
import com.torviria.core.utils.VReflectionUtils;
import com.torviria.core.utils.VResUtils;
import com.torviria.core.utils.VRomVersionUtils;
import com.torviria.core.utils.VStringUtils;
import com.torviria.core.utils.VThemeIconUtils;
import com.torviria.core.utils.VViewUtils;

import java.util.HashSet;
import java.util.Set;

public class VRecyclerView extends RecyclerView implements GridContainerHost {
    private boolean springEffectEnabled;
    /**
     * Created once in the constructor; getGridContainer, isGridEnabled, setCardStyle,
     * setGridIndent and onConfigurationChanged all reach the grid container through this field.
     */
    private GridContainerImpl gridContainer;

    public VRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Passes 0 as defStyleAttr, so the super constructor and the grid container get no default
        // style attribute.
        this(context, attrs, 0);
    }

    public VRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TorviRiaDebugUtils.setTorviRiaDebugUtils(this, "5.1.0.0");
        // Read only once, at construction; getDefaultHightColor uses it to decide whether to look
        // up a system highlight color by name.
        globalThemeApplied = VGlobalThemeUtils.isApplyGlobalTheme(context);
        this.gridContainer = new GridContainerImpl(this, context, attrs, defStyleAttr, R.style.GridLayout);
    }

    @Override
    public GridContainer getGridContainer() {
        return this.gridContainer;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called after super so the grid container sees the configuration the view has already
        // taken on.
        gridContainer.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean isGridEnabled() {
        return getGridContainer().isGridEnabled();
    }

    @Override
    public void setCardStyle(final boolean cardStyle) {
        getGridContainer().setCardStyle(cardStyle);
    }

    @Override
    public void setGridIndent(final boolean isGridIndent) {
        getGridContainer().setGridIndent(isGridIndent);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

    public int getScrolledDx() {
        return scrolledDx;
    }

    public int getScrolledDy() {
        return scrolledDy;
    }

    /**
     * Running sums of every dx/dy passed to onScrolled, exposed by getScrolledDx and
     * getScrolledDy.
     */
    private int scrolledDy, scrolledDx;

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        this.scrolledDy += dy;
        this.scrolledDx += dx;
        // Snaps small remainders to zero: scrolling down 300 px and then up 299 px leaves 1, which
        // becomes 0, as does -1.
        if (this.scrolledDy >= -1 && this.scrolledDy <= 1) {
            this.scrolledDy = 0;
        }
        if (this.scrolledDx >= -1 && this.scrolledDx <= 1) {
            this.scrolledDx = 0;
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
    }

    public void setIsSpringEffect(boolean isSpringEffect) {
        this.springEffectEnabled = isSpringEffect;
    }
    /* -------------------------------------------------- 高亮 start-------------------------------------------------- */

    private long highlightDelayMillis = 600;//单位：ms;
    /**
     * Fade-in and fade-out each take 350 ms; when animations are off, their sum (700 ms) is how
     * long the plain highlight color stays before the old background comes back.
     */
    private long startDurationMillis = 350;// 单位：ms；高亮动画的时长
    private long endDurationMillis = 350;// 单位：ms,取消高亮动画的时长

    private final boolean globalThemeApplied;

    //高亮开始与结束颜色
    private int highlightColorStart = 0;
    /**
     * Recomputed by each highlightItem call: the start color is the highlight color at alpha 0 and
     * the end color is the same color at 15% alpha.
     */
    private int highlightColorEnd = 0;

    //高亮颜色
    private int highlightDefaultColor;

    /**
     * On the overseas branch the color is written into highlightDefaultColor by whichever callback
     * setSystemColorOS4 invokes, and the method returns whatever that field holds once the call
     * returns.
     */
    protected int getDefaultHightColor() {
        if (VReflectionUtils.isOverSeas()) {
            VThemeIconUtils.setSystemColorOS4(this.getContext(), true, new VThemeIconUtils.ISystemColorRom14() {
                @Override
                public void setMyDynamicColor() {
                    //高亮颜色
                    int color = VThemeIconUtils.getMyDynamicColorByType(getContext(), VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_40);
                    int alpha = Color.alpha(color);
                    // Scales the dynamic color's own alpha to 15% and keeps its RGB: an opaque
                    // color (alpha 255) gets (int) 38.25 = 38 in the top byte.
                    highlightDefaultColor = ((int) (alpha * 0.15f)) << 24 | (0xFFFFFF & color);
                }

                @Override
                public void setMyDynamicColorNightMode() {
                    //高亮颜色
                    int color = VThemeIconUtils.getMyDynamicColorByType(getContext(), VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_80);
                    int alpha = Color.alpha(color);
                    // Night mode uses 20% instead: alpha 255 becomes 51.
                    highlightDefaultColor = ((int) (alpha * 0.20f)) << 24 | (0xFFFFFF & color);
                }

                @Override
                public void setViewDefaultColor() {
                    highlightDefaultColor = VResUtils.getColor(getContext(), R.color.torviria_vrecyclerview_item_high_light_background_rom13_5);
                }
            });
            return highlightDefaultColor;
        }
        // Stays 0 unless the global theme is on and the named system color is found; either way an
        // unusable id falls through to the ROM-version choice below.
        int colorResId = 0;
        if (globalThemeApplied) {
            //透传系统的color字段，PackageName为vivo
            colorResId = VResUtils.getIdentifier(getContext(), "color_list_item_background_highlight", "color", "vivo");
        }
        // A merged ROM version of 15 or higher picks the rom15_0 color; anything lower picks
        // rom13_5.
        if (!VResUtils.isAvailableResId(colorResId)) {
            if (VRomVersionUtils.getMergedRomVersion(this.getContext()) >= 15f) {
                colorResId = R.color.torviria_vrecyclerview_item_high_light_background_rom15_0;
            } else {
                colorResId = R.color.torviria_vrecyclerview_item_high_light_background_rom13_5;
            }
        }
        return VResUtils.getColor(getContext(), colorResId);
    }


    /**
     * One ColorDrawable reused by every highlight; both animators recolor it each frame instead of
     * allocating a new one.
     */
    private ColorDrawable highlightDrawable = null;//高亮色Drawable
    private View highlightChildView = null;//需要进行高亮处理的Item
    private AnimatorSet highlightAnimatorSet;//高亮动画
    /**
     * The background the item had before highlighting, restored when the animation ends or is
     * cancelled.
     */
    private Drawable preHighlightBackground = null;//容器之前的背景
    /**
     * When false, an item that is not fully visible is simply not highlighted, because
     * prepareHighlightChildIndex returns -1 without scrolling.
     */
    private boolean autoScrollEnabled = true;//是否需要滚动到高亮位置的item，如果没有完全显示在当前屏幕

    /**
     * Passed to the smooth scroller so it knows which direction the list is laid out in; layout
     * managers of other types count as not reversed.
     */
    protected boolean getReverseLayout() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).getReverseLayout();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager) layoutManager).getReverseLayout();
        } else {
            return false;
        }
    }

    /**
     * Staggered grids report one position per span and only span 0's entry is used; any other
     * layout manager yields NO_POSITION, which makes prepareHighlightChildIndex give up.
     */
    protected int getFirstCompletelyVisiblePosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPositions(null);
            // Takes entry 0 of the array, with NO_POSITION as the fallback value.
            return VCollectionUtils.getItem(positions, 0, RecyclerView.NO_POSITION);
        }
        return RecyclerView.NO_POSITION;
    }

    protected int getFirstVisiblePosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
            return VCollectionUtils.getItem(positions, 0, NO_POSITION);
        }
        return RecyclerView.NO_POSITION;
    }

    protected int getLastCompletelyVisiblePosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findLastCompletelyVisibleItemPositions(null);
            return VCollectionUtils.getItem(positions, 0, NO_POSITION);
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Replaces the alpha byte and keeps the RGB: percent 0.15 gives 255 * 0.15 = 38.25, cut to 38;
     * values below 0 or above 1 are clamped to 0 or 255.
     */
    protected int withAlpha(float percent, int color) {
        int alpha = Math.min(255, Math.max(0, (int) (255 * percent)));
        return (alpha << 24) + (0xFFFFFF & color);
    }

    /**
     * Returns the item's child index when it is fully on screen, and -1 for a missing or empty
     * adapter, an out-of-range position, an unsupported layout manager, or an item that is not
     * fully visible.
     */
    private int prepareHighlightChildIndex(final int itemPosition, final int startColor) {
        if (getAdapter() == null || getAdapter().getItemCount() <= 0) {
            VLogUtils.w("VRecyclerView", "hidlightBackgroundInternal: your adapter itemCount is zero; or your adapter is null");
            return -1;
        }
        if (itemPosition < 0 || getAdapter().getItemCount() <= itemPosition) {
            VLogUtils.w("VRecyclerView", "hidlightBackgroundInternal: itemPosition is not avaliable; itemPosition = " + itemPosition);
            return -1;
        }
        final int firstVisiableItemPosition = getFirstCompletelyVisiblePosition();
        final int lastVisiableItemPosition = getLastCompletelyVisiblePosition();

        if (firstVisiableItemPosition >= 0 && lastVisiableItemPosition >= 0) {
            // The index is measured from the first partly visible item, because children are laid
            // out from there: with items 5 to 12 fully visible and item 4 partly visible, item 7
            // is child 7 - 4 = 3.
            if (itemPosition >= firstVisiableItemPosition && itemPosition <= lastVisiableItemPosition) {
                int firstVisiableItemPositionAll = getFirstVisiblePosition();
                VLogUtils.d("VRecyclerView", "getChildIndexOfLightItemPos: itemPosition : " + itemPosition + " , firstVisiableItemPosition : " + firstVisiableItemPositionAll);
                return itemPosition - firstVisiableItemPositionAll;
            } else {
                // The listener removes itself once the scroll goes idle and calls highlightItem
                // again, which checks visibility anew; the -1 below still ends the current call.
                if (autoScrollEnabled) {
                    smoothScrollWithOffset(itemPosition, 0);
                    addOnScrollListener(new OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            VLogUtils.i("VRecyclerView", "onScrollStateChanged: newState = " + newState);
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                removeOnScrollListener(this);
                                highlightItem(itemPosition, startColor);
                            }
                        }
                    });
                }
                return -1;
            }
        } else {
            VLogUtils.w("VRecyclerView", "hidlightBackgroundInternal: your layoutMananger【" + VStringUtils.getObjectSimpleName(getLayoutManager()) + "】 is not support;please Rewrite Method 【VRecyclerView#getFirstVisiblePosition】");
            return -1;
        }
    }

    /**
     * highlightItem is the only place that starts the highlight animation; it needs
     * highlightBackgroundEnabled to be on and returns early when the item cannot be resolved to a
     * child view.
     */
    protected void highlightItem(final int itemPosition, final int startColor) {
        if (!highlightBackgroundEnabled) {
            VLogUtils.i("VRecyclerView", "hidlightBackgroundInternal: itemPosition : " + itemPosition + " , highlightBackground : " + highlightBackgroundEnabled);
            return;
        }
        if (highlightAnimatorSet != null) {
            // Must run before highlightChildView and preHighlightBackground are reassigned: the
            // cancel listeners read those fields, so the earlier item gets its own background
            // back.
            highlightAnimatorSet.cancel();
        }
        final int childIndex = prepareHighlightChildIndex(itemPosition, startColor);
        if (childIndex < 0) {
            VLogUtils.w("VRecyclerView", "hidlightBackgroundInternal: cur posItemView is not  visiable， and scroll To  this position;");
            return;
        }
        // A LinearLayoutManager finds the view by adapter position directly; childIndex is only
        // used for other layout managers, and the first visible position here is just logged.
        if (getLayoutManager() instanceof LinearLayoutManager) {
            int firstVisibleItemPosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
            VLogUtils.d("VRecyclerView", "hidlightBackgroundInternal: firstVisibleItemPosition : " + firstVisibleItemPosition);
            highlightChildView = getLayoutManager().findViewByPosition(itemPosition);
        } else {
            highlightChildView = getChildAt(childIndex);
        }
        VLogUtils.i("VRecyclerView", "hidlightBackgroundInternal: childIndex : " + childIndex + " , mChildView : " + highlightChildView);
        if (highlightChildView == null) {
            VLogUtils.d("VRecyclerView", "hidlightBackgroundInternal can't get child, pls check childIndex.");
            return;
        }
        //颜色值为0时使用默认高亮色
        int finalHightlightColor = startColor == 0 ? getDefaultHightColor() : startColor;
        highlightColorStart = withAlpha(0f, finalHightlightColor);
        highlightColorEnd = withAlpha(0.15f, finalHightlightColor);
        Drawable currentBackground = highlightChildView.getBackground();
        // If the child's background is already the highlight drawable, as after the no-animation
        // path, the earlier saved background is kept so the highlight drawable is not later
        // restored as the original.
        if (currentBackground == null || currentBackground != highlightDrawable) {
            preHighlightBackground = currentBackground;
        }
        // Stops without changing anything when the saved background compares as the same as the
        // highlight drawable.
        if (preHighlightBackground != null && highlightDrawable != null) {
            boolean isSame = DrawableComparator.of(preHighlightBackground).isSameAs(highlightDrawable);
            if (isSame) {
                return;
            }
        }

        boolean animatorDurationScaleDisabled = isAnimatorDurationScaleDisabled();
        VLogUtils.i("VRecyclerView", "hidlightBackgroundInternal: animatorDurationScaleDisable = " + animatorDurationScaleDisabled + ";mHighlightColorStart = " + highlightColorStart + ";mHighlightColorEnd = " + highlightColorEnd + ";mPreHightlightBackground = " + preHighlightBackground);
        // When the animator duration scale setting is "0", the end color is shown at once and the
        // old background comes back after 700 ms; the view and background are copied into locals
        // so a later highlight does not change what gets restored.
        if (animatorDurationScaleDisabled) {
            highlightDrawable = new ColorDrawable(highlightColorEnd);
            VViewUtils.setBackground(highlightChildView, highlightDrawable);
            final View restoreView = highlightChildView;
            final Drawable restoreBackground = preHighlightBackground;
            highlightChildView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VViewUtils.setBackground(restoreView, restoreBackground);
                }
            }, startDurationMillis + endDurationMillis);
            return;
        }
        //渐变
        ValueAnimator highLightAnimator, withdrawAnimator;

        // Layer 0 keeps the original background under layer 1, the tint; the ids let
        // setDrawableByLayerId swap the tint layer on each frame.
        Drawable[] layers = new Drawable[]{preHighlightBackground, new ColorDrawable(highlightColorStart)};
        final LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setId(0, 0);
        layerDrawable.setId(1, 1);
        Interpolator interpolatorUpdated = new PathInterpolator(0.25f, 0.10f, 0.25f, 0.10f);
        // ofArgb interpolates each channel, so only alpha moves, from 0 to 15%, while the RGB
        // stays fixed.
        highLightAnimator = ValueAnimator.ofArgb(highlightColorStart, highlightColorEnd);
        highLightAnimator.setInterpolator(interpolatorUpdated);
        highLightAnimator.setDuration(startDurationMillis);
        highLightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                // The first frame of the first highlight creates the shared drawable; after that
                // it is only recolored.
                if (highlightDrawable == null) {
                    highlightDrawable = new ColorDrawable(((Integer) animation.getAnimatedValue()).intValue());
                } else {
                    highlightDrawable.setColor((Integer) animation.getAnimatedValue());
                }
                layerDrawable.setDrawableByLayerId(1, highlightDrawable);
                highlightChildView.setBackground(layerDrawable);
            }
        });
        highLightAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancelling during fade-in removes the layer drawable and puts back the saved
                // background.
                highlightChildView.setBackground(preHighlightBackground);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Fade-out runs from the 15% color back to alpha 0 with its own easing curve.
        Interpolator interpolator1Updated = new PathInterpolator(0.33f, 0f, 0.67f, 1f);
        withdrawAnimator = ValueAnimator.ofArgb(highlightColorEnd, highlightColorStart);
        withdrawAnimator.setInterpolator(interpolator1Updated);
        withdrawAnimator.setDuration(endDurationMillis);
        withdrawAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                if (highlightDrawable == null) {
                    highlightDrawable = new ColorDrawable(((Integer) animation.getAnimatedValue()).intValue());
                } else {
                    highlightDrawable.setColor((Integer) animation.getAnimatedValue());
                }
                layerDrawable.setDrawableByLayerId(1, highlightDrawable);
                highlightChildView.setBackground(layerDrawable);
            }
        });
        withdrawAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once fade-out finishes, the item's own background replaces the layer drawable.
                highlightChildView.setBackground(preHighlightBackground);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                highlightChildView.setBackground(preHighlightBackground);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Fade-in and fade-out run back to back, 350 + 350 = 700 ms in total; the set is kept so
        // the next highlightItem call can cancel it.
        highlightAnimatorSet = new AnimatorSet();
        highlightAnimatorSet.playSequentially(highLightAnimator, withdrawAnimator);
        highlightAnimatorSet.start();
    }

    /**
     * Turns highlighting on, then after highlightDelayMillis (600 ms) highlights the position with
     * the default color.
     */
    public void highlightItemDelayed(final int position) {
        highlightBackgroundEnabled = true;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightItem(position, 0);
            }
        }, highlightDelayMillis);
    }

    private boolean isAnimatorDurationScaleDisabled() {
        // Only the exact string "0" counts as disabled; an unset value or any other string means
        // animations run.
        return TextUtils.equals("0", Settings.Global.getString(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE));
    }

    /**
     * Checked first in highlightItem; when false, the call only logs and returns.
     */
    private boolean highlightBackgroundEnabled = true;//是否进行高亮

    /* -------------------------------------------------- 滚动 start-------------------------------------------------- */
    private Interpolator scrollInterpolator = new PathInterpolator(0.2f, 0.9f, 0.1f, 1.0f);

    /**
     * A new scroller is built for each call, sharing scrollInterpolator; a layout manager must be
     * set, since startSmoothScroll is called on it directly.
     */
    public void smoothScrollWithOffset(int position, int offset) {
        LinearSmoothScrollerOffset linearSmoothScrollerOffset = new LinearSmoothScrollerOffset(getContext(), scrollInterpolator);
        linearSmoothScrollerOffset.setOffset(offset);
        linearSmoothScrollerOffset.setReverseLayout(getReverseLayout());
        linearSmoothScrollerOffset.setTargetPosition(position);
        getLayoutManager().startSmoothScroll(linearSmoothScrollerOffset);
    }
    /* -------------------------------------------------- 滚动 end -------------------------------------------------- */

    /* -------------------------------------------------- 高亮 end -------------------------------------------------- */


    /* -------------------------------------------------- translation start-------------------------------------------------- */
    private boolean translationXEnabled = true;
    /**
     * Each translation setter applies its value to the view only when its axis flag is on, but
     * always passes the value on to dispatchTranslation.
     */
    private boolean translationYEnabled = true;
    private boolean translationZEnabled = true;

    private Set<Object> translationListeners = new HashSet<>();

    @Override
    public void setTranslationX(float translationX) {
        if (translationXEnabled) {
            super.setTranslationX(translationX);
        }
        // Type codes are 1 for X, 2 for Y and 3 for Z.
        dispatchTranslation(translationX, 1);
    }

    public void setTranslationXEnable(boolean enable) {
        this.translationXEnabled = enable;
    }

    @Override
    public void setTranslationY(float translationY) {
        if (translationYEnabled) {
            super.setTranslationY(translationY);
        }
        dispatchTranslation(translationY, 2);
    }

    public void setTranslationYEnable(boolean enable) {
        this.translationYEnabled = enable;
    }

    @Override
    public void setTranslationZ(float translationZ) {
        if (translationZEnabled) {
            super.setTranslationZ(translationZ);
        }
        dispatchTranslation(translationZ, 3);
    }

    public void setTranslationZEnable(boolean enable) {
        this.translationZEnabled = enable;
    }

    /**
     * Does nothing for a type code outside 1 to 3 or for an empty listener set; otherwise each
     * listener is first passed to TranslationListenerUtils.checkListener.
     */
    private void dispatchTranslation(float value, int type) {
        if (!isOtherAxis(type) && translationListeners != null && !translationListeners.isEmpty()) {
            for (final Object listener : translationListeners) {
                TranslationListenerUtils.checkListener(listener);
                if (type == 1) {
                    throw null;
                }
                if (type == 2) {
                    throw null;
                }
                if (type == 3) {
                    throw null;
                }
            }
        }
    }

    /**
     * True for any code other than 1, 2 or 3, for example 0 or 4.
     */
    private static boolean isOtherAxis(int type) {
        return type != 1 && type != 2 && type != 3;
    }
    /* -------------------------------------------------- translation end -------------------------------------------------- */
}
