package com.vivo.ic.webview.rebound.springkit.rebound.duration;

import com.vivo.ic.webview.LogUtils;

/**
 * A util to estimate the fling duration and value.
 * The velocity decays exponentially with the given friction.
 */
public class FlingEstimateUtils {

    private static final String TAG = "FlingEstimateUtils";

    private float mVelocityThreshold = Float.MIN_VALUE;
    private float mStartVelocity = Float.MIN_VALUE;

    private float mSignum;
    //The initial value
    private float mStartValue = 0f;

    private float mFriction = 2.2f;
    private float mEstimateDuration;

    private static int sRestThresholdVelocity = 25;
    private static int sRestDisplacementThreshold = 5;

    private float mEstimateValue;

    /**
     * Get estimate duration by velocity
     * @return the estimated duration in milliseconds
     */
    public float getEstimatedDuration() {
        if(mStartVelocity == 0) {
            LogUtils.e(TAG,"StartVelocity shouldn't " +
                    "be 0");
            return 0;
        }
        if(mFriction == 0) {
            LogUtils.e(TAG, "Friction shouldn't be 0");
            return 0;
        }
        // Time until the velocity has decayed to the threshold, in seconds
        mEstimateDuration = Math.abs((float) (Math.log(mVelocityThreshold / mStartVelocity) / mFriction));
        // The field keeps seconds, which getX expects; only the returned value is in milliseconds.
        // Example: velocity 1000, threshold 25, friction 2.2 gives |ln(0.025)| / 2.2 ≈ 1.677 s, so
        // 1677 ms.
        return mEstimateDuration * 1000;
    }

    /**
     * Get the estimate value by initial velocity
     * @return the end value of the initial start value
     */
    public float getEstimatedValue() {
        if(mStartVelocity == 0) {
            LogUtils.e(TAG,"StartVelocity shouldn't " +
                    "be 0");
            return 0;
        }
        if(mFriction == 0) {
            LogUtils.e(TAG, "Friction shouldn't be 0");
            return 0;
        }
        // Reads the duration stored by the last getEstimatedDuration call, so call that first;
        // otherwise this is getX(0), which is 0.
        mEstimateValue = getX(mEstimateDuration);
        return mEstimateValue;
    }

    /**
     * Computes the travelled distance at the given time for a velocity that decays
     * exponentially with the friction: v0 / (-μ) * (e^(-μ * t) - 1).
     * @return the signed distance travelled after the given time
     */
    public float getX(float time) {
        // The result is relative to the start and does not add mStartValue. For the example above,
        // 1000 / 2.2 * (1 - 0.025) ≈ 443.
        return mSignum * (float) (mStartVelocity / (-mFriction)
                * (Math.exp(-mFriction * time) - 1));
    }


    public void setParams(float startVelocity) {
        // Reuses the current friction, which is 2.2 unless set earlier.
        setParams(0, startVelocity, sRestThresholdVelocity, mFriction);
    }

    public void setParams(float startVelocity,final float friction) {
        setParams(0, startVelocity, sRestThresholdVelocity, friction);
    }

    public void setParams(float startValue, float startVelocity,final float thresholdVelocity,
                          float friction) {
        mVelocityThreshold = thresholdVelocity;
        // The magnitude is kept so the log ratio stays positive. The direction is reapplied
        // through mSignum in getX.
        mStartVelocity = Math.abs(startVelocity);
        mFriction = friction;
        mSignum = Math.signum(startVelocity);
        mStartValue = startValue;
    }
}
