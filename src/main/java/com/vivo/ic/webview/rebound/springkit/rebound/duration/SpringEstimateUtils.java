/*
 * Models a mass on a damped spring and predicts the motion and settle time of a value moving from
 * a start position to an end position. setParams clamps the spring config into stiffness and
 * damping, sets the thresholds, and calls solve. solve picks the critically, over or under damped
 * closed form for the offset from the end position, and that Solution estimates its duration in
 * its own constructor. The inner Solution classes read the outer mass, stiffness, damping,
 * thresholds and DELTA_TIME_SEC directly, so those fields must be set before solve runs. setParams
 * must run before getEstimatedDuration or redoEstimateDuration, which dereference mSolution
 * without a null check.
 */
package com.vivo.ic.webview.rebound.springkit.rebound.duration;

import android.content.Context;
import android.os.SystemClock;

import com.vivo.ic.webview.LogUtils;
import com.facebook.rebound.SpringConfig;
import com.vivo.ic.webview.rebound.springkit.utils.VivoUtils;

import java.lang.ref.WeakReference;

/**
 * 弹簧方程解方程计算位移公式工具类
 */
public class SpringEstimateUtils {
    private static final String TAG = "SpringEstimateUtils";
    /** The smallest value we care about for floating point precision. */
    public static final float MIN_VISIBLE_CHANGE_PIXELS = 1.0f;
    /** Scaling factor to help calc velocity threshold depending on stiffness. */
    private static final double VELOCITY_THRESHOLD_MULTIPLIER = 1000.0 / 16.0;

    /** Scaling factor to help calc value threshold. */
    private static final float THRESHOLD_MULTIPLIER = 0.75f;

    /**
     * Only read by getValueThreshold, so the default value threshold is 1 * 0.75 = 0.75.
     */
    private float mMinVisibleChange = MIN_VISIBLE_CHANGE_PIXELS;

    /**
     * Float.MIN_VALUE is replaced in the constructor; both thresholds are then read by every
     * Solution while it estimates its duration.
     */
    protected float mValueThreshold = Float.MIN_VALUE;
    protected float mVelocityThreshold = Float.MIN_VALUE;

    /**
     * End position of the motion; every Solution works on the offset from it, so the offset tends
     * to zero as the motion settles.
     */
    protected float mEndPosition = 0;
    protected float mStartPosition = 0;
    /**
     * SystemClock.elapsedRealtime() in milliseconds, taken at the end of setParams; the getters
     * turn a negative time argument into seconds since this moment.
     */
    protected long mStartTime = 0;


    protected float mStartVelocity = 0;

    /**
     * Null until the first setParams call, and briefly null again while setParams rebuilds it.
     */
    private Solution mSolution;

    // 阻尼系数
    public float mDamping = 15;
    // 硬度系数
    public float mStiffness = 800;
    // 质量系数
    public float mMass = 1;
    // 一帧的时长（单位：ms）
    private float DELTA_TIME_SEC = 16;
    /**
     * Held weakly so this object does not keep the Context reachable; it is only read to look up
     * the refresh rate.
     */
    private WeakReference<Context> mContextWeakReference = null;

    /**
     * constructor.
     * @param context context
     */
    public SpringEstimateUtils(Context context) {
        mContextWeakReference = new WeakReference<Context>(context);
        // Sets the value threshold to 0.75 and the velocity threshold to 0.75 * 62.5 = 46.875.
        setValueThreshold(getValueThreshold());
    }

    private boolean almostEqual(float f1, float f2, float th) {
        // Open interval test: true only when f1 lies strictly between f2 - th and f2 + th, so a th
        // of 0 is never met.
        return (f1 > f2 - th) && (f1 < f2 + th);
    }

    private boolean almostZero(float f, float th) {
        return almostEqual(f, 0f, th);
    }

    /**
    * 根据屏幕刷新率设置一帧的时长
    */
    private void setMaxDeltaTimeSec() {
        LogUtils.d(TAG, "setMaxDeltaTimeSec");
        // On any early return, DELTA_TIME_SEC keeps its last value, which is 16 until a supported
        // rate is seen.
        if (null == mContextWeakReference) {
            LogUtils.d(TAG, "null == mContextWeakReference");
            return;
        }
        Context context = mContextWeakReference.get();
        if (context == null) {
            LogUtils.d(TAG, "null == context");
            return;
        }
        int refreshRate = VivoUtils.getRefreshRate(context);
        // Each case stores a frame length in ms close to 1000 divided by the rate. A rate not
        // listed here leaves the previous value unchanged.
        switch (refreshRate) {
            case 144:
                DELTA_TIME_SEC = 7;
                break;
            case 120:
                DELTA_TIME_SEC = 8;
                break;
            case 90:
                DELTA_TIME_SEC = 11;
                break;
            case 72:
                DELTA_TIME_SEC = 14;
                break;
            case 60:
                DELTA_TIME_SEC = 16;
                break;
            case 30:
                DELTA_TIME_SEC = 33;
                break;
        }
        LogUtils.d(TAG, "DELTA_TIME_SEC=" + DELTA_TIME_SEC);
    }

    /**
    * 大于的比较
    * @param f1
    * @param f2
    * @param th
    */
    public boolean almostGreaterThan(float f1, float f2, float th) {
        // With th = 0, as the Solution loops call it, this is a plain strict greater-than.
        return f1 > f2 - th;
    }

    /**
     * 小于的比较
     * @param f1
     * @param f2
     * @param th
     */
    public boolean almostLessThan(float f1, float f2, float th) {
        // True when f1 < f2 - th, so with th = 0 it is a plain strict less-than.
        return f1 < f2 - th;
    }
    /**
    * 加速度
    * @param time
    */
    public float getDDX(float time) {
        if (time < 0) {
            // Elapsed milliseconds divided by 1000 gives seconds, the time unit every Solution
            // formula uses.
            time = (float) ((SystemClock.elapsedRealtime() - mStartTime) / 1000.0);
        }
        return mSolution != null ? mSolution.getDDX(time) : 0;
    }

    /**
    * 速度
    * @param time
    */
    public float getDX(float time) {
        if (time < 0) {
            time = (float) ((SystemClock.elapsedRealtime() - mStartTime) / 1000.0);
        }
        return mSolution != null ? mSolution.getDX(time) : 0;
    }

    /**
    * 初始值结束位置
    */
    public float getEndPosition() {
        return mEndPosition;
    }

    /**
    * 解方程预估时长算法
    * @return 解方程时长ms
    */
    public float getEstimatedDuration() {
        // Requires setParams to have run first, because mSolution is not checked for null here.
        float duration = mSolution.estimateDuration();
        // -1 is the sentinel a Solution stores when its search hits the 999-step cap, and the
        // fixed 500 ms stands in for it. Otherwise seconds become ms, for example 0.35 becomes
        // 350.
        if (Float.compare(duration, -1f) == 0) {
            return 500.0f;
        } else {
            return 1000.0f * duration;
        }
    }

    /**
     * Returns the Solution's offset from the end position at its first extremum, without adding
     * mEndPosition as getX does. It returns 0 before any setParams.
     */
    public float getFirstExtremumX() {
        return mSolution != null ? mSolution.getFirstExtremumX() : 0;
    }

    /**
    * 初始值开始位置
    */
    public float getStartPosition() {
        return mStartPosition;
    }

    /**
    * 开始时间
    */
    public float getStartTime() {
        return mStartTime;
    }

    /**
    * min 1px * 0.75f
    */
    public float getValueThreshold() {
        // 1 px * 0.75 = 0.75.
        return mMinVisibleChange * THRESHOLD_MULTIPLIER;
    }

    /**
    * 位移
    * @param time
    */
    public float getX(float time) {
        // 传入小于0的值表示使用从开始到现在经过的时间来计算
        if (time < 0) {
            time = (float) ((SystemClock.elapsedRealtime() - mStartTime) / 1000.0);
        }
        // The Solution gives the offset from the end, so the end position is added to get the
        // absolute position. Before setParams this returns 0, not a position.
        return mSolution != null ? mEndPosition + mSolution.getX(time) : 0;
    }

    /**
    * 判断是否到达预定状态
    * @param time
    */
    public boolean isAtEquilibrium(float time) {
        // 传入小于0的值表示使用从开始到现在经过的时间来计算
        if (time < 0) {
            time = (SystemClock.elapsedRealtime() - getStartTime()) / 1000.0f;
        }
        // getX already includes mEndPosition, so the first test checks that the offset is inside
        // the value threshold. The velocity is tested against the value threshold.
        return almostEqual(getX(time), mEndPosition, mValueThreshold)
                && almostZero(getDX(time), mValueThreshold);
    }

    public boolean isAtEquilibrium(float value, float velocity) {
        // Works on caller-supplied value and velocity rather than on the solved curve. Both bounds
        // are strict.
        return Math.abs(velocity) < mVelocityThreshold
                && Math.abs(value - mEndPosition) < mValueThreshold;
    }

    /**
    * 重新计算解方程预估时长
    * @return 时长/ms
    */
    public float redoEstimateDuration() {
        // Reruns the search with the current thresholds and DELTA_TIME_SEC, for example after
        // setValueThreshold. A Solution otherwise keeps the duration it computed at construction.
        mSolution.doEstimateDuration();
        return getEstimatedDuration();
    }

    public void setParams(
            float startValue,
            float endValue,
            int initialVelocity,
            SpringConfig springConfig,
            float valueThreshold,
            float velocityThreshold) {
        // Must run before solve, because each Solution's constructor searches for its duration
        // with DELTA_TIME_SEC.
        setMaxDeltaTimeSec();
        mMass = 1;
        // Tension is clamped to [1, 999]. For example, 1200 becomes 999 and 0 becomes 1.
        mStiffness = Math.min(Math.max(1, (float) springConfig.tension), 999);
        // Friction is clamped to [1, 99], so damping is never zero or negative.
        mDamping = Math.min(Math.max(1, (float) springConfig.friction), 99);

        mSolution = null;
        mStartPosition = startValue;
        mEndPosition = endValue;
        mStartVelocity = initialVelocity;
        mStartTime = 0;
        // Thresholds must be in place before solve, since the duration search in the Solution
        // constructor reads them.
        setValueThreshold(valueThreshold, velocityThreshold);
        // Solved in offset form: the displacement is start - end, so x(t) = 0 means the end
        // position is reached.
        mSolution = solve(mStartPosition - mEndPosition, mStartVelocity);
        // Taken after solve, so the solve time is not counted as elapsed animation time.
        mStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * 配置解方程初始参数
     * @param mStartPos 初始位置
     * @param mEndPos 结束位置
     * @param mInitVel 初始速度
     * @param springConfig 动画方程
     */
    public void setParams(int mStartPos, int mEndPos, int mInitVel, SpringConfig springConfig) {
        // Reuses the current thresholds, so an earlier setValueThreshold call carries over.
        setParams(mStartPos, mEndPos, mInitVel, springConfig, mValueThreshold, mVelocityThreshold);
    }

    public void setParams(int mStartPos, int mEndPos, SpringConfig springConfig) {
        // Same as the overload above, with the spring starting at rest.
        setParams(mStartPos, mEndPos, 0, springConfig, mValueThreshold, mVelocityThreshold);
    }

    /**
    * 位移阈值
    * @param valueThreshold
    */
    public SpringEstimateUtils setValueThreshold(float valueThreshold) {
        // The sign is dropped, and the velocity threshold is derived as value * 62.5. For example,
        // 0.75 gives 46.875.
        mValueThreshold = Math.abs(valueThreshold);
        // 设置VelocityThreshold
        mVelocityThreshold = (float) (mValueThreshold * VELOCITY_THRESHOLD_MULTIPLIER);
        return this;
    }

    /**
     * 单独设置位移阈值和速度阈值
     * @param valueThreshold 位移阈值
     * @param velocityThreshold 速度阈值
     */
    public SpringEstimateUtils setValueThreshold(float valueThreshold, float velocityThreshold) {
        mValueThreshold = Math.abs(valueThreshold);
        // 设置VelocityThreshold
        mVelocityThreshold = velocityThreshold;
        return this;
    }

    /**
    * 解方程
    * @param deltaX 位移
    * @param velocity 速度
    * @return 解抽象对象Solution的实现类(临界阻尼解Solution1、过阻尼解Solution2、欠阻尼解Solution3)
    */
    public Solution solve(float deltaX, float velocity) {
        // Solves M x'' + C x' + K x = 0 with x(0) = deltaX and x'(0) = velocity. The sign of the
        // discriminant C² - 4MK picks the form.
        float C = mDamping;
        float M = mMass;
        float K = mStiffness;
        float r1;
        float r2;
        float c1;
        float c2;
        float DChallenge = C * C - 4 * M * K;
        int compare = Float.compare(C * C, 4 * M * K);
        LogUtils.d(TAG, "compare=" + compare);
        // This needs exact float equality. For example, C = 40, K = 400, M = 1 gives 1600 == 1600
        // and a double root r = -20.
        if (compare == 0) {
            // 临界阻尼系数 临界阻尼(D=0), 响应将在最快的时间内到达稳态而不产生振荡
            float r = -C / (2.0f * M);
            c1 = deltaX;
            // x = (c1 + c2 t)e^(rt) gives x(0) = c1 and x'(0) = r c1 + c2, which solves to these
            // constants.
            c2 = velocity - r * deltaX;
            return new Solution1(c1, c2, r);
        } else if (compare > 0) {
            // 过阻尼 System is over damped
            double gamma = Math.sqrt(DChallenge);
            // Example: C = 50, K = 400, M = 1 gives gamma = 30, r1 = -40 and r2 = -10.
            r1 = (float) ((-C - gamma) / (2.0f * M));
            r2 = (float) ((-C + gamma) / (2.0f * M));
            // This comes from c1 + c2 = deltaX and r1 c1 + r2 c2 = velocity. With deltaX = 100 and
            // velocity 0, c2 = 4000 / 30 ≈ 133.33 and c1 ≈ -33.33.
            c2 = (velocity - r1 * deltaX) / (r2 - r1);
            c1 = deltaX - c2;
            return new Solution2(c1, c2, r1, r2);
        } else {
            // 欠阻尼 System is under damped
            float w0 = (float) (Math.sqrt((double) (4 * M * K) - C * C) / (2.0f * M));
            // Example with the default damping 15 and stiffness 800: 225 < 3200, so w0 = √2975 / 2
            // ≈ 27.27 and r = -7.5.
            float r = -C / (2.0f * M);
            c1 = deltaX;
            // From x(0) = c1 and x'(0) = r c1 + w0 c2.
            c2 = (velocity - r * deltaX) / w0;
            return new Solution3(c1, c2, w0, r);
        }

    }

    /**
     * Holds x(t) = e^(rt)(Acos cos wt + Asin sin wt). mS_D is the damped frequency w and m0_5D is
     * the negative decay rate r.
     */
    private class Solution3 extends Solution {
        float Acos;
        float Asin;
        // 阻尼振动的角频率
        float mS_D;
        // 衰减系数
        float m0_5D;

        /**
         * Computes mDuration at once, so the outer fields must already be set.
         */
        public Solution3(float w1, float w2, float s_D, float _0_5D) {
            Acos = w1;
            Asin = w2;
            mS_D = s_D;
            m0_5D = _0_5D;
            doEstimateDuration();
        }

        /**
         * 位移公式
         * 
         *          E(t) = (Asin(w*t)+Acos(w*t)) e^(v*t)
         * 
         * 求解出方程的时长
         * 
         */
        @Override
        public final void doEstimateDuration() {
            LogUtils.d(TAG, "Solution3 doEstimateDuration");
            // zeta and wn are rebuilt from the outer coefficients; wn equals mS_D mathematically,
            // since both are √(K/M) · √(1 - zeta²).
            float D = mDamping;
            float M = mMass;
            float K = mStiffness;
            // 阻尼比
            float zeta = (float) Math.sqrt(D * D / (4.0f * M * K));
            // 系统的固有频率
            float w0 = (float) Math.sqrt(K / M);
            // 系统的阻尼振动频率
            float wn = (float) Math.sqrt(1.0f - zeta * zeta) * w0;
            // 相邻峰值(极值点)之间为半个周期, 峰值为正，则两个极值x值之间为半个周期
            float triodicPeriodChange = (float) Math.PI / wn;
            // 相位角
            float phi = (float) Math.atan(Asin / Acos);
            // Acos = Asin = 0 (start equals end and the velocity is zero) makes atan(0/0) NaN. The
            // spring is already at rest, so the duration is 0.
            if (Float.isNaN(phi)) {
                // 当遇到duration为0情况，返回0
                mDuration = 0;
                return;
            } else {
                // 计算二分法初始的左值和右值，第一个过零点时间
                float last_x = ((float) (Math.PI / 2) + phi) % (float) (Math.PI) / mS_D;
                // 第一个极值点(x的值为0，y的值为-1或者1)的时间
                float v = ((float) (Math.PI / 2) + (float) Math.atan(wn / (zeta * w0)) + phi) % (float) (Math.PI)
                        / wn;
                // 累计后移的半周期时长
                float max_x = 0;
                LogUtils.d(TAG, "tx0=" + last_x + " , ti=" + v);
                /* 先判断在初始二分法的左端点，是否满足精度内(速度)，不满足则依次后移半个周期 */
                float vel_0 = getDX(last_x);
                // Step from the first zero crossing by half periods until the speed there is
                // within the velocity threshold, at most 999 times. max_x records the total shift
                // and v moves along with it. Example: Acos = 100, Asin = 0 gives phi = 0 and a
                // first crossing at 1.5708 / 27.27 ≈ 0.058 s.
                int iterTime = 0;
                while (!(Math.abs(vel_0) <= mVelocityThreshold)) {
                    if (iterTime >= 999) {
                        break;
                    }
                    last_x += triodicPeriodChange;
                    vel_0 = getDX(last_x);
                    max_x += triodicPeriodChange;
                    v += triodicPeriodChange;
                    iterTime++;
                }
                // After 999 steps the speed never fell within the threshold, so the duration is
                // the sentinel -1.
                if (iterTime >= 999) {
                    mDuration = -1;
                } else if (((max_x <= v) && (v < last_x)) || (max_x == last_x)) {
                    // The shifted extremum lies before the chosen zero crossing, so the threshold
                    // crossing is searched in the half period that starts at that extremum.
                    float res = doIterate(v, v + triodicPeriodChange);
                    LogUtils.d(TAG, "res=" + res);
                    mDuration = res;
                } else if ((max_x < last_x) && (last_x < v)) {
                    // The zero crossing comes before the extremum, so the search covers the
                    // preceding half period, clamped so it does not start before t = 0.
                    float res = doIterate(Math.max(0.0f, v - triodicPeriodChange), v);
                    mDuration = res;
                } else {
                    mDuration = -1;
                }
            }
        }

        @Override
        public float estimateDuration() {
            return mDuration;
        }

        @Override
        public float getDDX(float t) {
            // The product rule applied to e^(rt) times the oscillation. crossItem is added twice
            // because the cross term appears twice in the second derivative.
            float vt = m0_5D;
            float exp = (float) Math.pow(Math.E, vt * t);
            float cos = (float) Math.cos(mS_D * t);
            float sin = (float) Math.sin(mS_D * t);
            // x''(t) = e^(vt)*(-Aw²sin(wt)-Aw²cos(wt)) + 2v*e^(vt)*(Awcos(wt)-AwSin(wt)) + v²*e^(vt)*(Asin(wt)+Acos(wt))
            float crossItem = vt * exp * (Asin * mS_D * cos - Acos * mS_D * sin);
            mDDX = (-Asin * mS_D * mS_D * sin - Acos * mS_D * mS_D * cos) * exp + crossItem
                    + vt * vt * exp * (Asin * sin + Acos * cos) + crossItem;

            return mDDX;
        }

        @Override
        public float getDX(float t) {
            float vt = m0_5D;
            // 速度
            float DX = 0;
            // x'(t) ：v*e^(vt)*(Asin(wt)+Acos(wt))+e^(vt)*(Awcos(wt)-AwSin(wt))
            DX = vt * (float) Math.pow(Math.E, vt * t) * (Asin * (float) Math.sin(mS_D * t));
            // The four terms are r e^(rt) times the sine and cosine parts, plus e^(rt) times the
            // derivative of each.
            float sencondItem = vt * (float) Math.pow(Math.E, vt * t) * (Acos * (float) Math.cos(mS_D * t));
            float thirdItem = (float) Math.pow(Math.E, vt * t) * (Asin * mS_D * (float) Math.cos(mS_D * t));
            float fourItem = (float) -Math.pow(Math.E, vt * t) * (mS_D * Acos * (float) Math.sin(mS_D * t));
            DX = DX + sencondItem + thirdItem + fourItem;
            mDX = DX;
            return mDX;
        }

        @Override
        public float getFirstExtremumX() {
            // Repeats the zeta, wn and phi derivation from doEstimateDuration to find the time of
            // the first extremum, then evaluates x there. The result is an offset from the end
            // position.
            float D = mDamping;
            float M = mMass;
            float K = mStiffness;
            // 阻尼比
            float zeta = (float) Math.sqrt(D * D / (4.0f * M * K));
            // 系统的固有频率
            float w0 = (float) Math.sqrt(K / M);
            // 系统的阻尼振动频率
            float wn = (float) (w0 * Math.sqrt(1.0f - zeta * zeta));
            // 相位角
            float phi = (float) Math.atan(Asin / Acos);
            // 第一个极值点的时间
            float max_0_5 = (float) ((Math.PI / 2 + (float) Math.atan(wn / (zeta * w0)) + phi) % Math.PI / wn);
            // 第一个极值点的值
            float x_value_first = this.getX(max_0_5);
            return x_value_first;
        }

        @Override
        public float getX(float t) {
            float x;
            // Writes the shared mXt field as well as returning the value.
            float max_x = (float) Math.pow(Math.E, m0_5D * t)
                    * (Acos * (float) Math.cos(mS_D * t) + Asin * (float) Math.sin(mS_D * t));
            mXt = max_x;
            x = mXt;
            return x;
        }
    }

    /**
     * Holds x(t) = C1 e^(r1 t) + C2 e^(r2 t) with two distinct negative roots r1 < r2.
     */
    private class Solution2 extends Solution {
        float mC1;
        float mC2;
        float mR1;
        float mR2;

        public Solution2(float w1, float w2, float r1, float r2) {
            LogUtils.d(TAG, "Solution2 c1=" + w1 + " , c2=" + w2 + " , r1=" + r1 + " , r2=" + r2);
            mC1 = w1;
            mC2 = w2;
            mR1 = r1;
            mR2 = r2;
            doEstimateDuration();
        }

        /**
         * 位移公式
         * 
         *            E(t) = C1e^(r1t) + C2e^(r2t)
         * 
         */
        @Override
        public final void doEstimateDuration() {
            LogUtils.d(TAG, "Solution2 doEstimateDuration");
            // 初始值假设
            float max_0_5 = 0;
            float logValue_1 = (float) Math.log(Math.abs(mC1 * mR1 * mR1));
            float logValue_2 = (float) Math.log(Math.abs(-mC2 * mR2 * mR2));
            // The first guess is the inflection time where x'' = 0, that is t = (ln|C1 r1²| -
            // ln|C2 r2²|) / (r2 - r1). For C1 ≈ -33.33, r1 = -40, C2 ≈ 133.33, r2 = -10, that is
            // ln 4 / 30 ≈ 0.046 s, where x ≈ 78.7.
            max_0_5 = (logValue_1 - logValue_2) / (float) (mR2 - mR1);
            // 如果初始值小于0，则从0开始收敛
            if (max_0_5 < 0 || Float.isInfinite(max_0_5) || Float.isNaN(max_0_5)) {
                // A negative, infinite or NaN guess (a log of 0, or no inflection after t = 0)
                // restarts Newton's method from t = 0.
                max_0_5 = 0;
            } else {
                float iterCount = 0;

                float x_0 = getX(max_0_5);
                // If the guess already lies inside the threshold, halve it toward 0 until x leaves
                // the threshold. After 999 halvings, the last time is taken as the duration as it
                // is.
                while (almostLessThan(Math.abs(x_0), mValueThreshold, 0)) {
                    iterCount++;
                    if (iterCount > 999) {
                        break;
                    }
                    max_0_5 = (max_0_5 + 0) / 2;
                    x_0 = getX(max_0_5);
                }
                if (iterCount > 999) {
                    mDuration = max_0_5;
                    return;
                }
            }
            float delta_x;
            float arriveIterCount = 0;
            while (true) {
                // Newton's method on x(t) = 0. It stops once |x| is at most the threshold, when a
                // step leaves t ≥ 0 or turns non-finite (the duration then becomes 0), or after
                // 999 steps (the duration then becomes -1).
                delta_x = getX(max_0_5);
                float dx = getDX(max_0_5);
                // 进到算法里面，说明还在等待区
                if (almostGreaterThan(Math.abs(delta_x), mValueThreshold, 0)) {
                    // 无限循环的情况
                    arriveIterCount++;
                    if (arriveIterCount > 999) {
                        break;
                    }
                    max_0_5 = max_0_5 - (delta_x / dx);
                    // 当遇到duration为0情况，返回0
                    if (max_0_5 < 0 || Float.isNaN(max_0_5) || Float.isInfinite(max_0_5)) {
                        max_0_5 = 0;
                        break;
                    }
                } else {
                    // 位移值在阈值范围内
                    break;
                }
            }
            if (arriveIterCount > 999) {
                mDuration = -1;
            } else {
                mDuration = max_0_5;
            }
        }

        @Override
        public float estimateDuration() {
            return mDuration;

        }

        @Override
        public float getDDX(float t) {
            // Each exponential term is differentiated twice, which brings out r1² and r2².
            mDDX = mC1 * mR1 * mR1 * (float) Math.pow(Math.E, mR1 * t)
                    + mC2 * mR2 * mR2 * (float) Math.pow(Math.E, mR2 * t);
            return mDDX;
        }

        @Override
        public float getDX(float t) {
            mDX = mC1 * mR1 * (float) Math.pow(Math.E, mR1 * t)
                    + mC2 * mR2 * (float) Math.pow(Math.E, mR2 * t);
            return mDX;
        }

        @Override
        public float getFirstExtremumX() {
            // 初始值假设
            float max_0_5 = 0;
            // Solves x'(t) = 0 for t = (ln|C1 r1| - ln|C2 r2|) / (r2 - r1). Starting at rest gives
            // equal logs and t = 0, so the result is deltaX itself.
            float logValue_1 = (float) Math.log(Math.abs(mC1 * mR1));
            float logValue_2 = (float) Math.log(Math.abs(-mC2 * mR2));
            max_0_5 = (logValue_1 - logValue_2) / (float) (mR2 - mR1);
            if (max_0_5 < 0 || Float.isInfinite(max_0_5)) {
                max_0_5 = 0;
            }
            // A NaN time is not reset here and passes straight to getX.
            float x_value = getX(max_0_5);
            return x_value;
        }

        @Override
        public float getX(float t) {
            float x;
            float max_x = mC1 * (float) Math.pow(Math.E, mR1 * t)
                    + mC2 * (float) Math.pow(Math.E, mR2 * t);
            mXt = max_x;
            x = mXt;
            return x;
        }
    }

    /**
     * Holds x(t) = (C1 + C2 t)e^(rt) for the double root r.
     */
    private class Solution1 extends Solution {
        // 常数
        float mC1;
        // 常数
        float mC2;
        // 系数
        float mR;

        /**
         * The duration is computed here, from the outer thresholds and DELTA_TIME_SEC.
         */
        public Solution1(float c1, float c2, float r) {
            LogUtils.d(TAG, "Solution3 c1=" + c1 + " , c2=" + c2 + " , r=" + r);
            mC1 = c1;
            mC2 = c2;
            mR = r;
            doEstimateDuration();
        }

        /**
         * 位移公式
         * 
         *           E(t) = (C1+C2t)e^(rt)
         * 
         */
        @Override
        public final void doEstimateDuration() {
            // 初始值
            float max_x = -(mC2 * 2.0f / mR + mC1) / mC2;
            // 如果初始值小于0，则从0开始收敛
            if (max_x < 0 || Float.isInfinite(max_x) || Float.isNaN(max_x)) {
                max_x = 0;
            } else {
                float iterCount = 0;
                // The guess computed above is the inflection time, t = -(2 C2 / r + C1) / C2. For
                // deltaX = 100, velocity 0 and r = -20: C2 = 2000, t = 0.05 s and x = 200 e^(-1) ≈
                // 73.6, which is above the threshold, so no halving happens.
                float x_0 = getX(max_x);
                while (almostLessThan(Math.abs(x_0), mValueThreshold, 0)) {
                    iterCount++;
                    if (iterCount > 999) {
                        break;
                    }
                    max_x = (max_x + 0) / 2;
                    x_0 = getX(max_x);
                }
                if (iterCount > 999) {
                    mDuration = max_x;
                    return;
                }
            }
            float arriveIterCount = 0;
            // 开始牛顿法收敛操作
            while (true) {
                float delta_x = getX(max_x);
                float dx = getDX(max_x);
                // 进到算法里面，说明还在等待区
                if (almostGreaterThan(Math.abs(delta_x), mValueThreshold, 0)) {
                    // 无限循环的情况
                    arriveIterCount++;
                    if (arriveIterCount > 999) {
                        break;
                    }
                    // A Newton step on x(t) = 0, with the same stop rules as in the over damped
                    // case.
                    max_x = max_x - (delta_x / dx);
                    // 当遇到duration为0情况，返回0
                    if (max_x < 0 || Float.isNaN(max_x) || Float.isInfinite(max_x)) {
                        max_x = 0;
                        break;
                    }
                } else {
                    // 位移值在阈值范围内
                    break;
                }
            }
            // More than 999 steps marks the duration as -1. Otherwise the time reached is the
            // duration, in seconds.
            if (arriveIterCount > 999) {
                mDuration = -1;
            } else {
                mDuration = max_x;
            }
        }

        @Override
        public float estimateDuration() {
            return mDuration;
        }

        @Override
        public float getDDX(float t) {
            // The second derivative of (C1 + C2 t)e^(rt) is e^(rt)(r²(C1 + C2 t) + 2 r C2).
            mDDX = mR * mR * (mC1 + t * mC2) * (float) Math.pow(Math.E, mR * t) + 
                    mC2 * 2 * mR * (float) Math.pow(Math.E, mR * t);
            return mDDX;
        }

        @Override
        public float getDX(float t) {
            // The first derivative is e^(rt)(r(C1 + C2 t) + C2).
            mDX = mR * (mC1 + t * mC2) * (float) Math.pow(Math.E, mR * t) + 
                    mC2 * (float) Math.pow(Math.E, mR * t);
            return mDX;
        }

        @Override
        public float getFirstExtremumX() {
            // 初始值
            float max_x = -(mC2 / mR + mC1) / mC2;
            // 如果最小值小于0，则从0开始收敛
            if (max_x < 0 || Float.isInfinite(max_x)) {
                // Setting x' = 0 gives t = -(C2 / r + C1) / C2. In the at-rest example this is 0,
                // so the result is 100.
                max_x = 0;
            }
            float x_0 = getX(max_x);
            return x_0;
        }

        @Override
        public float getX(float t) {
            float x;
            // Stores the value in mXt as well as returning it.
            float max_x = (float) ((mC1 + mC2 * t) * Math.pow(Math.E, mR * t));
            mXt = max_x;
            x = mXt;
            return x;
        }

    }

    /**
     * Base for the three closed forms. It holds the last computed derivatives and the 17-sample
     * table that doIterate and getStartTForX share.
     */
    private abstract class Solution {
        // 时长
        protected float mDuration = 0;
        // 加速度
        protected float mDDX = 0;
        // 速度
        protected float mDX = 0;
        // 位移
        protected float mXt = 0;

        /**
         * The 17 sampled offsets of the current search interval. doIterate fills it and
         * getStartTForX reads it.
         */
        private float[] mXDist = new float[17];

        /**
         * Maps an iteration count over 999 to the -1 sentinel. The Newton loop in doIterate
         * increments the count to 1000 when it gives up, so that case returns -1.
         */
        private float getIterate(float t, float max_0_5) {
            if (t > 999) {
                return -1;
            } else {
                return max_0_5;
            }
        }

        private float getStartTForX(float xValue, float leftT, float rightT) {
            // Must match the step doIterate used to fill mXDist: sample i sits at leftT + i ·
            // timeDeltaSec. The last sample lands on rightT when DELTA_TIME_SEC is 16.
            float timeDeltaSec = (rightT - leftT) /DELTA_TIME_SEC;
            LogUtils.d(TAG, "delta=" + timeDeltaSec);

            // The sign of the velocity at the midpoint decides whether to look for a rising or a
            // falling crossing of xValue.
            float DX = getDX((leftT + rightT) / 2);
            boolean up = DX > 0f ? true : false;

            for (int i = 1; i < 17; i++) {
                float len = mXDist[i] - mXDist[i - 1];
                if (up) {
                    if (mXDist[i] >= xValue) {
                        float ret;
                        if (len != 0) {
                            // Linear interpolation between samples. Example: mXDist[3] = 0.5,
                            // mXDist[4] = 1.0 and xValue = 0.75 give 3 + 0.25 / 0.5 = 3.5 steps
                            // past leftT.
                            ret = i - 1 + (xValue - mXDist[i - 1]) / len;
                        } else {
                            ret = i - 1;
                        }
                        return ret * timeDeltaSec + leftT;
                    }
                } else {
                    if (mXDist[i] > xValue) {
                        continue;
                    }
                    float ret;
                    if (len == 0) {
                        ret = i - 1;
                    } else {
                        // For a falling curve, the distance back from sample i is interpolated. A
                        // zero-length segment falls back to sample i - 1.
                        ret = i - (mXDist[i] - xValue) / len;
                    }
                    return ret * timeDeltaSec + leftT;
                }
            }
            // No sample reaches xValue, so the right end of the interval is kept.
            return rightT;
        }

        /**
         * 计算解方程的预估时长
         */
        public abstract void doEstimateDuration();

        /**
         * Returns the time, in seconds, at which the offset enters the band ±mValueThreshold
         * within [left0_5, resultTime]. If no sampled pair brackets either threshold, it returns
         * left0_5.
         */
        public float doIterate(float left0_5, float resultTime) {
            // 在左值和右值之间按 (右值-左值)/DELTA_TIME_SEC 的步长采样17个点
            float timeDeltaSec = (resultTime - left0_5) / DELTA_TIME_SEC;
            // 位移穿过的阈值（正阈值或负阈值）
            float relValue = mValueThreshold;
            int hasCross = 0;
            for (int i = 0; i < 17; i++) {
                // Fills the shared table that getStartTForX interpolates in.
                mXDist[i] = getX(left0_5 + timeDeltaSec * i);
            }
            // 查找位移穿过正阈值或负阈值的相邻采样点
            for (int i = 1; i < 17; i++) {
                float vThreshold = mValueThreshold;
                // A negative product means adjacent samples lie on opposite sides of the
                // threshold. The positive threshold is checked before the negative one for each
                // pair.
                if ((mXDist[i - 1] - vThreshold) * (mXDist[i] - vThreshold) < 0) {
                    hasCross = 1;
                    relValue = vThreshold;
                    break;
                }
                if ((mXDist[i - 1] + vThreshold) * (mXDist[i] + vThreshold) < 0) {
                    hasCross = -1;
                    relValue = -vThreshold;
                    break;
                }
            }
            if (hasCross != 0) {
                float finalResult = resultTime;
                // 不断用插值结果收缩右边界，直到位移超出阈值或收缩幅度小于0.0625
                while (true) {
                    // Each pass moves the right bound to the interpolated crossing and resamples.
                    // The loop stops once the offset there is no longer inside the threshold, or
                    // the bound moved less than 0.0625 s.
                    float lastRight = finalResult;
                    finalResult = getStartTForX(relValue, left0_5, finalResult);
                    if (!(Math.abs(getX(finalResult)) < mValueThreshold) || !(lastRight - finalResult >= 0.0625f)) {
                        break;
                    }
                    float timeDeltaSec_0 = (finalResult - left0_5) / DELTA_TIME_SEC;
                    for (int n = 0; n < 17; n++) {
                        mXDist[n] = getX(left0_5 + timeDeltaSec_0 * n);
                    }
                }
                float finalX = getX(finalResult);
                float finalDX = getDX(finalResult);
                int iterCount = 0;
                // 牛顿法收敛，直到位移落入阈值范围内
                while (true) {
                    // Newton's method on x(t) = 0 from the interpolated time. It stops once the
                    // offset is within the threshold, or after 999 steps.
                    if (Math.abs(finalX) <= mValueThreshold) {
                        break;
                    }
                    if (iterCount >= 999) {
                        iterCount++;
                        break;
                    }
                    finalResult = finalResult - (finalX / finalDX);
                    finalX = getX(finalResult);
                    finalDX = getDX(finalResult);
                    iterCount++;
                }
                // 999 or fewer steps returns the refined time; a count past 999 returns -1.
                return getIterate(iterCount, finalResult);
            } else {
                // 区间内的位移都没有穿过阈值
                return left0_5;
            }
        }

        public abstract float estimateDuration();

        public abstract float getDDX(float t);

        public abstract float getDX(float t);

        public abstract float getFirstExtremumX();

        public abstract float getX(float t);
    }
}
