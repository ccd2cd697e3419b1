/*
 * Gathers the app's generated resource ids for AnimButton in one place: its default style, its
 * styleable array with one index per attribute, and its press and release interpolators.
 */
package com.vivo.vivoblurview;

import com.evmerel.updater.R;

/**
 * Resource ids of the app that AnimButton reads: its styleable with the attribute indices, its
 * default style and its touch interpolators.
 */
public class BlurViewRes {

    public static final class Style {
        public static final int AnimButton = R.style.AnimButton;
    }

    public static final class Styleable {
        /**
         * The index constants below are positions in this array and only mean something in a
         * TypedArray obtained with it.
         */
        public static final int[] AnimButton = R.styleable.AnimButton;
        public static final int AnimButton_X_SCALE = R.styleable.AnimButton_x_scale;
        public static final int AnimButton_Y_SCALE = R.styleable.AnimButton_y_scale;
        public static final int AnimButton_UP_INTERPOLATOR = R.styleable.AnimButton_up_interpolator;
        public static final int AnimButton_DOWN_INTERPOLATOR = R.styleable.AnimButton_down_interpolator;
        public static final int AnimButton_UP_DURATION = R.styleable.AnimButton_up_duration;
        public static final int AnimButton_DOWN_DURATION = R.styleable.AnimButton_down_duration;
        public static final int AnimButton_END_TINT_COLOR = R.styleable.AnimButton_end_tint_color;
    }

    public static final class Interpolators {
        /**
         * Touch-up and touch-down interpolator ids, copied from R when the class initialises.
         */
        public static final int minelin_button_touch_up_interpolator = R.interpolator.minelin_button_touch_up_interpolator;
        public static final int minelin_button_touch_down_interpolator = R.interpolator.minelin_button_touch_down_interpolator;
    }
}
