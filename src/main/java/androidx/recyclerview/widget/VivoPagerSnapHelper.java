/*
 * Extends the pager snap helper so that a fling, once it has picked a target item, is animated by
 * a spring interpolator. Attaching to a RecyclerView registers a scroll listener and the helper
 * itself as fling listener, and builds a fresh interpolator from the current spring config. On a
 * fling the raw velocities are stored, then snapFromFling asks for a target position and starts a
 * custom smooth scroller. When that scroller finds its target view, onTargetFound picks either a
 * fixed-duration viscous-fluid mode for slow flings or a spring mode whose duration is solved from
 * the clamped velocity and distance. An optional ScrollerListener is told when a scroll starts,
 * when the spring ends and when the list goes idle after moving.
 */
package androidx.recyclerview.widget;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.springkit.snap.ReboundSmoothScroller;

import physics.SpringMath;

import interpolator.SpringInterpolator;

import config.SpringConfig;

import debug.DebugLog;

/**
 * PagerSnapHelper扩展弹性滚动（spring滚动，viscousfluid滚动）.添加ScrollListener， FlingListener
 */

public class VivoPagerSnapHelper extends PagerSnapHelper implements IVivoHelper {

    private static final String TAG = "VivoPagerSnapHelper";

    /**
     * Divided by the screen density in dpi to give milliseconds per pixel for the smooth scroller;
     * at 400 dpi that is 0.25 ms per pixel.
     */
    public static final float MILLISECONDS_PER_INCH = 100f;
    /**
     * Fling speed in pixels per second below which onTargetFound uses the fixed-duration
     * viscous-fluid mode instead of the spring mode.
     */
    public static final int MIN_VELOCITY = 7000;
    /**
     * Bounds that the magnitude of a spring-mode velocity is clamped into before it is fed to the
     * interpolator.
     */
    public static final int MIN_SNAP_VELOCITY = 15000;
    public static final int MAX_SNAP_VELOCITY = 24000;

    /**
     * Defaults handed to SpringConfig.create in the constructor, and kept in raw form as the
     * starting values of mSpringDampingRatio and mSpringStiffness.
     */
    public static final float SPRING_DAMPINGRATIO = 0.95f;
    public static final float SPRING_STIFFNESS = 250f;
    /**
     * Viscous-fluid duration in milliseconds, used until setViscousfluidDuration is given a
     * positive value.
     */
    public static final int DEFAULT_VISCOUSFLUID_DURATION = 550;

    /**
     * Threshold between viscous-fluid and spring mode; attachToRecyclerView copies MIN_VELOCITY
     * into it on every attach, so setMinVelocity only lasts if called after attaching.
     */
    private int mMinimumVelocity; //最小速度
    private int mMinSnapVelocity; //最小速度
    private int mMaxSnapVelocity; //最大速度

    /**
     * Last fling velocities recorded by onFling; onTargetFound reads the one for the axis the
     * layout scrolls on, and getVelocity combines them.
     */
    private int mVelocityY;
    private int mVelocityX;

    private float mFriction = 0.0f; // 摩擦力

    /**
     * Raw values last passed to the setters; mSpringConfig holds their converted form.
     */
    private float mSpringStiffness;  // SpringStiffness预设值
    private float mSpringDampingRatio; //SpringDamping 预设值

    private int mViscousfluidDuration; //viscousfluid滚动的整体时长

    /**
     * Extra fling listener notified on every fling, because the helper itself occupies the
     * RecyclerView's single fling listener slot.
     */
    private RecyclerView.OnFlingListener mOtherOnFlingListener;
    private ScrollerListener mScrollerListener;

    /**
     * Handed to each interpolator built in attachToRecyclerView; replacing it through
     * setSpringConfig(SpringConfig) after attaching does not reach the interpolator already built.
     */
    private SpringConfig mSpringConfig;
    /**
     * Rebuilt on each attach and null before the first one, which is why getVPInterpolatorVel and
     * setScrollerListener check it.
     */
    private SpringInterpolator mVPInterpolator2;

    public VivoPagerSnapHelper() {
        mSpringConfig = SpringConfig.create(SPRING_DAMPINGRATIO, SPRING_STIFFNESS);
        mSpringDampingRatio = SPRING_DAMPINGRATIO;
        mSpringStiffness = SPRING_STIFFNESS;
        mViscousfluidDuration = DEFAULT_VISCOUSFLUID_DURATION;
    }

    /**
     * Writes the values straight into the config without conversion, unlike
     * setDampingRatioSpringConfig and the single-value setters.
     */
    public void setSpringConfig(double stiffness, double damping) {
        mSpringConfig.stiffness = stiffness;
        mSpringConfig.damping = damping;
    }

    public void setSpringConfig(SpringConfig config) {
        mSpringConfig = config;
    }

    /**
     * Undoes setupCallbacks on the previously attached RecyclerView.
     */
    private void destroyCallbacks() {
        mRecyclerView.removeOnScrollListener(mScrollListener);
        mRecyclerView.setOnFlingListener(null);
    }

    private void setValue(int distance, int velocity) {
        DebugLog.debug(TAG, "setValue distance=" + distance);
        mVPInterpolator2.setValue(distance, velocity);
    }

    /**
     * Throws if any fling listener is already set, so two helpers cannot share one RecyclerView.
     */
    private void setupCallbacks() {
        if (mRecyclerView.getOnFlingListener() != null) {
            throw new IllegalStateException("An instance of OnFlingListener already set.");
        }
        mRecyclerView.addOnScrollListener(mScrollListener);
        mRecyclerView.setOnFlingListener(this);
    }

    /**
     * Returns true only when a smooth scroll was started, which makes onFling report the fling as
     * consumed; any false return lets RecyclerView run its own fling.
     */
    private boolean snapFromFling(@NonNull RecyclerView.LayoutManager layoutManager, int velocityX,
            int velocityY) {
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return false;
        }

        RecyclerView.SmoothScroller smoothScroller = createScroller(layoutManager);
        if (smoothScroller == null) {
            return false;
        }

        int targetPosition = findTargetSnapPosition(layoutManager, velocityX, velocityY);
        if (targetPosition == RecyclerView.NO_POSITION) {
            return false;
        }

        smoothScroller.setTargetPosition(targetPosition);
        layoutManager.startSmoothScroll(smoothScroller);
        return true;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
        // Re-attaching the same view returns early so the callbacks are not registered twice.
        if (mRecyclerView == recyclerView) {
            return; // nothing to do
        }

        if (mRecyclerView != null) {
            destroyCallbacks();
        }
        mRecyclerView = recyclerView;
        if (mRecyclerView != null) {
            setupCallbacks();

            // Velocity limits are reset to the class defaults on every attach, discarding earlier
            // setter calls.
            mMinimumVelocity = MIN_VELOCITY;
            mMinSnapVelocity = MIN_SNAP_VELOCITY;
            mMaxSnapVelocity = MAX_SNAP_VELOCITY;

            // A new interpolator per attach means an end-scroll listener wired earlier through
            // setScrollerListener stays on the old one, so setScrollerListener must be called
            // after attaching.
            mVPInterpolator2 = new SpringInterpolator();
            mVPInterpolator2.setSpringConfig(mSpringConfig);

            // Aligns an item already left partly in view by the newly attached RecyclerView.
            snapToTargetExistingView();
        }
    }

    @Override
    public int[] calculateScrollDistance(int velocityX, int velocityY) {
        DebugLog.debug(TAG, "calculateScrollDistance velocityX=" + velocityX + " , velocityY="
                + velocityY);
        int[] outDist = super.calculateScrollDistance(velocityX, velocityY);
        return outDist;
    }

    @Nullable
    @Override
    protected RecyclerView.SmoothScroller createScroller(RecyclerView.LayoutManager lm) {
        // Returning null here makes snapFromFling return false.
        if (!(lm instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }

        ReboundSmoothScroller scroller = new ReboundSmoothScroller(
                mRecyclerView.getContext()) {

            @Override
            protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
                // Lower values make the scroller's search for the target faster per pixel.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }

            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                // The helper may have been detached while this scroller was still running.
                if (mRecyclerView == null) {
                    return;
                }

                // Remaining distance on each axis to line the target view up with its snap
                // position.
                final int[] snapDistances = calculateDistanceToFinalSnap(
                        mRecyclerView.getLayoutManager(), targetView);
                final int dx = snapDistances[0];
                final int dy = snapDistances[1];

                int velocity = 0;
                int dxy = 0;

                // Horizontal takes precedence; a layout that scrolls neither way gets a zeroed
                // interpolator and no action update.
                if (lm.canScrollHorizontally()) {
                    dxy = dx;
                    velocity = mVelocityX;
                } else if (lm.canScrollVertically()) {
                    dxy = dy;
                    velocity = mVelocityY;
                } else {
                    setValue(0, 0);
                    return;
                }

                int duration = 0;

                //区分了惯性速度
                if (Math.abs(velocity) < mMinimumVelocity) {
                    // viscousfluid 模式
                    mVPInterpolator2.setMode(1);
                    // In this mode the duration is the configured total rather than one solved by
                    // the interpolator, and setValue is not called.
                    duration = mViscousfluidDuration;
                    DebugLog.debug(TAG, "VISCOUSFLUID_MODE: velocity=" + velocity);
                } else {
                    // Clamps the magnitude into the snap range while keeping the sign: with
                    // defaults, -9000 becomes -15000, 30000 becomes 24000 and 18000 stays 18000.
                    int sign = (int) Math.signum(velocity);
                    int absVelocity = Math.abs(velocity);
                    int maxVelocity = Math.max(mMinSnapVelocity, absVelocity);
                    int minVelocity = Math.min(maxVelocity, mMaxSnapVelocity);
                    velocity = sign * minVelocity;

                    // Must run before getDuration below, since the solved duration depends on this
                    // distance and velocity.
                    setValue(dxy, velocity);

                    // spring 模式
                    mVPInterpolator2.setMode(0);
                    DebugLog.debug(TAG, "SPRING_MODE: velocity=" + velocity + ", dxy=" + dxy);

                    //根据spring config和目标值求解
                    duration = (int) mVPInterpolator2.getDuration();
                }

                // With a non-positive duration the action is left unchanged and the listener is
                // not told a scroll began.
                if (duration > 0) {
                    if (mScrollerListener != null) {
                        mScrollerListener.startScroll(duration);
                    }
                    DebugLog.debug("ReboundSmoothScroller", "onTargetFound : dx=" + dx + " , dy="
                            + dy);
                    // Hands the interpolator to the scroller so the remaining dx and dy are
                    // covered over the chosen duration along its curve.
                    action.update(dx, dy, duration, mVPInterpolator2);
                }
            }
        };


        return scroller;
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        DebugLog.debug(TAG, "findSnapView");
        View snapView = super.findSnapView(layoutManager);
        return snapView;
    }

    public int getMinVelocity() {
        return mMinimumVelocity;
    }

    public int getSnapMaxVelocity() {
        return mMaxSnapVelocity;
    }

    public int getSnapMinVelocity() {
        return mMinSnapVelocity;
    }

    public SpringConfig getSpringConfig() {
        return mSpringConfig;
    }

    public float getSpringDampingRatio() {
        return mSpringDampingRatio;
    }

    public float getSpringStiffness() {
        return mSpringStiffness;
    }

    /**
     * get Velocity of SpringInterpolator
     *
     * @return velocity
     */
    @Override
    public float getVPInterpolatorVel() {
        return mVPInterpolator2 != null ? mVPInterpolator2.getVelocity() : 0;
    }

    public int getVelocity() {
        // Magnitude of the last fling velocity vector; 3000 and 4000 give 5000.
        return (int) Math.hypot(mVelocityX, mVelocityY);
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        DebugLog.debug(TAG, "fling begin");
        // The extra listener's return value is ignored; only the helper decides whether the fling
        // is consumed.
        if (mOtherOnFlingListener != null) {
            mOtherOnFlingListener.onFling(velocityX, velocityY);
        }

        final RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager == null) {
            return false;
        }
        final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter == null) {
            return false;
        }
        final int minFlingVelocity = mRecyclerView.getMinFlingVelocity();

        // Stored before the speed check, so even a fling too slow to snap replaces the previous
        // velocities.
        mVelocityX = velocityX;
        mVelocityY = velocityY;

        // A snap is only attempted when either axis beats RecyclerView's minimum fling velocity.
        return (Math.abs(velocityY) > minFlingVelocity || Math.abs(velocityX) > minFlingVelocity)
                && snapFromFling(layoutManager, velocityX, velocityY);
    }

    public void removeScrollerListener() {
        mScrollerListener = null;
    }

    /**
     * Takes a raw stiffness and damping ratio and converts both; the damping conversion uses the
     * unconverted stiffness.
     */
    public void setDampingRatioSpringConfig(double stiffness, double dampingRatio) {
        mSpringConfig.stiffness = SpringMath.convertStiffness(stiffness);
        mSpringConfig.damping = SpringMath.convertDampingRatio(dampingRatio, stiffness);
    }

    public void setMinVelocity(int velocity) {
        mMinimumVelocity = velocity;
    }

    public void setOnFlingListener(@Nullable RecyclerView.OnFlingListener listener) {
        mOtherOnFlingListener = listener;
    }

    /**
     * The end-scroll callback is wired only if an interpolator exists, and it reads the field each
     * time, so removeScrollerListener silences it.
     */
    public void setScrollerListener(ScrollerListener listener) {
        mScrollerListener = listener;
        if (mVPInterpolator2 != null) {
            mVPInterpolator2.setEndScrollListener(new SpringInterpolator.EndScrollListener() {
                @Override
                public void endScroll() {
                    if (mScrollerListener != null) {
                        mScrollerListener.endScroll();
                    }
                }
            });
        }
    }

    public void setSnapMaxVelocity(int velocity) {
        mMaxSnapVelocity = velocity;
    }

    public void setSnapMinVelocity(int velocity) {
        mMinSnapVelocity = velocity;
    }

    public void setSpringDampingRatio(float dampingRatio) {
        mSpringDampingRatio = dampingRatio;
        // Converted against the last raw stiffness and not recomputed by setSpringStiffness, so
        // set the stiffness first.
        mSpringConfig.damping = SpringMath.convertDampingRatio(dampingRatio, mSpringStiffness);
    }

    public void setSpringStiffness(float stiffness) {
        mSpringStiffness = stiffness;
        mSpringConfig.stiffness = SpringMath.convertStiffness(stiffness);
    }

    /**
     * 设置viscousfluid滚动的总时长
     */
    public void setViscousfluidDuration(int duration) {
        // Zero or negative durations are ignored.
        if (duration > 0) {
            mViscousfluidDuration = duration;
        }
    }

    @Override
    void snapToTargetExistingView() {
        DebugLog.debug(TAG, "snapToTargetExistingView");
        super.snapToTargetExistingView();
    }

    /**
     * Snaps only when the list returns to idle after actually moving, so an idle state with no
     * movement triggers nothing.
     */
    private final RecyclerView.OnScrollListener mScrollListener
            = new RecyclerView.OnScrollListener() {

        boolean mScrolled = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE && mScrolled) {
                // Cleared first so each idle that follows movement runs one snap check and one
                // idle() callback.
                mScrolled = false;
                snapToTargetExistingView();
                DebugLog.debug(TAG, "SCROLL_STATE_IDLE");
                if (mScrollerListener != null) {
                    mScrollerListener.idle();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dx != 0 || dy != 0) {
                mScrolled = true;
            }
        }
    };

    /**
     * startScroll gets the duration in milliseconds from onTargetFound, endScroll comes from the
     * interpolator, and idle fires when the list stops after moving.
     */
    public static interface ScrollerListener {

        public void endScroll();

        public void idle();

        public void startScroll(int duration);
    }


}
