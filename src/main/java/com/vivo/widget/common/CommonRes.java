/*
 * Holds the app's generated resource ids for AnimRelativeLayout in one place: the default style,
 * the styleable array with one index per attribute, and the press and release interpolators.
 */
package com.vivo.widget.common;

import com.evmerel.updater.R;

/**
 * Resource ids of the app that AnimRelativeLayout reads: its styleable with the attribute
 * indices, its default style and its touch interpolators.
 */
public class CommonRes {

    public static final class Style {
        public static final int AnimLayout = R.style.AnimLayout;
    }

    public static final class Styleable {
        /**
         * Each index below is a position in this array and only means something in a TypedArray
         * obtained with it; pairing an index with another styleable reads an unrelated attribute.
         */
        public static final int[] AnimLayout = R.styleable.AnimLayout;
        /**
         * Timing and easing for each touch phase: Down for press and Up for release, each with a
         * duration index and an interpolator index.
         */
        public static final int AnimLayout_durationDown = R.styleable.AnimLayout_durationDown;
        public static final int AnimLayout_durationUp = R.styleable.AnimLayout_durationUp;
        public static final int AnimLayout_interpolatorDown = R.styleable.AnimLayout_interpolatorDown;
        public static final int AnimLayout_interpolatorUp = R.styleable.AnimLayout_interpolatorUp;
        public static final int AnimLayout_scaleX = R.styleable.AnimLayout_scaleX;
        public static final int AnimLayout_scaleY = R.styleable.AnimLayout_scaleY;
        public static final int AnimLayout_enableAnim = R.styleable.AnimLayout_enableAnim;
        public static final int AnimLayout_alpahEnd = R.styleable.AnimLayout_alpahEnd;
        public static final int AnimLayout_shadowColorEnd = R.styleable.AnimLayout_shadowColorEnd;
        public static final int AnimLayout_animType = R.styleable.AnimLayout_animType;
        /**
         * Stroke and corner indices: width at rest and at the end, enable flags for the stroke and
         * its animation, corner radius, fillet switch and fillet value, and stroke color.
         */
        public static final int AnimLayout_strokeWidth = R.styleable.AnimLayout_strokeWidth;
        public static final int AnimLayout_strokeEndWidth = R.styleable.AnimLayout_strokeEndWidth;
        public static final int AnimLayout_strokeEnable = R.styleable.AnimLayout_strokeEnable;
        public static final int AnimLayout_strokeAnimEnable = R.styleable.AnimLayout_strokeAnimEnable;
        public static final int AnimLayout_cornerRadius = R.styleable.AnimLayout_cornerRadius;
        public static final int AnimLayout_filletEnable = R.styleable.AnimLayout_filletEnable;
        public static final int AnimLayout_cornerFillet = R.styleable.AnimLayout_cornerFillet;
        public static final int AnimLayout_strokeColor = R.styleable.AnimLayout_strokeColor;
    }

    public static final class Interpolators {
        /**
         * Interpolator resources for the touch-down and touch-up animations; the values are R ids
         * copied when the class initialises.
         */
        public static final int minelin_anim_layout_touch_down_interpolator = R.interpolator.minelin_anim_layout_touch_down_interpolator;
        public static final int minelin_anim_layout_touch_up_interpolator = R.interpolator.minelin_anim_layout_touch_up_interpolator;
    }
}
