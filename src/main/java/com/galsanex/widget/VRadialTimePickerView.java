/*
 * Draws a round clock face on which the user picks an hour and then a minute by touch. onLayout
 * derives the center, radii and label positions from the static cos/sin tables. onDraw paints the
 * background disc, then the selector circle and its line, then the hour and minute labels, each
 * drawn twice: once outside and once inside the selector circle. animationProgress (0 = hours, 1 =
 * minutes) fades one label set out and the other in. Touches pass from onTouchEvent to
 * handleTouch, which turns the point into a clockwise angle from the top, snaps it and stores it
 * in selectionAngles; the current hour and minute are read back from those angles together with
 * isHourInner and amOrPm.
 */
package com.galsanex.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.FloatProperty;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.minelin.funtouchui.R;
import util.DrawableComparator;

import java.util.Calendar;
import java.util.Locale;

public class VRadialTimePickerView extends View {
    /**
     * Values for amOrPm; without an inner hour ring, getHourForAngle adds 12 when it is PM.
     */
    private static final int AM = 0;
    private static final int PM = 1;

    /**
     * Lets ObjectAnimator drive animationProgress in animateToMode; every set repaints, so the
     * label crossfade and the selector's slide between rings follow the animated value frame by
     * frame.
     */
    private final FloatProperty hoursToMinutesProperty = new FloatProperty<VRadialTimePickerView>("hoursToMinutes") {
        public Float getProgress(VRadialTimePickerView object) {
            return object.animationProgress;
        }

        public void setProgress(VRadialTimePickerView object, float value) {
            object.animationProgress = value;
            object.invalidate();
        }

        @Override
        public Float get(VRadialTimePickerView object) {
            return getProgress(object);
        }

        @Override
        public void setValue(VRadialTimePickerView object, float value) {
            setProgress(object, value);
        }
    };
    /**
     * Dial labels in slot order, index 0 at the top and moving clockwise to match the cos/sin
     * tables; the next array gives the inner-ring 24-hour values at the same slots, and the one
     * after gives the minutes in steps of 5.
     */
    private static final int[] HOURS_12_VALUES = new int[]{12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static final int[] HOURS_24_VALUES = new int[]{0, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
    private static final int[] MINUTE_VALUES = new int[]{0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
    /**
     * Indexed by touch angle 0..360 inclusive and filled once by initDegreeTable in the static
     * block; handleTouch reads it through minuteToDegrees.
     */
    private static final int[] minuteToDegreeTable = new int[361];
    private static final float[] cosTable = new float[12];
    private static final float[] sinTable = new float[12];
    private final String[] standardHourLabels = new String[12];
    private final String[] hourLabels = new String[12];
    private final String[] twentyFourHourLabels = new String[12];
    private final String[] minuteLabels = new String[12];
    /**
     * Index 0 draws and measures the hour labels of both rings, index 1 the minute labels.
     */
    private final Paint[] numberPaints = new Paint[2];
    private final Paint centerPaint = new Paint();
    /**
     * Index 0 fills the selector circle, 1 the dot inside it, 2 the line from the center.
     */
    private final Paint[] selectorPaints = new Paint[3];
    private final Paint backgroundPaint = new Paint();
    /**
     * These three arrays share one indexing: 0 outer hours, 1 minutes, 2 inner hour ring;
     * drawSelector picks index 2 when isHourInner.
     */
    private final int[] numbersColors = new int[3];
    private final int[] numbersTextSizes = new int[3];
    private final int[] numbersInsets = new int[3];
    /**
     * Row 0 holds hour label positions and row 1 minute ones, filled in onLayout.
     */
    private final float[][] numberXPositions = new float[2][12];
    private final float[][] numberYPositions = new float[2][12];
    private final float[] innerXPositions = new float[12];
    private final float[] innerYPositions = new float[12];
    /**
     * Slot 0 holds the hour angle and slot 1 the minute angle, in degrees clockwise from the top;
     * hour angles are kept at multiples of 30 and minute angles at multiples of 6.
     */
    private final int[] selectionAngles = new int[2];
    /**
     * Rebuilt by drawSelector on every frame and then used as the clip for the label passes.
     */
    private final Path selectorPath = new Path();
    private boolean inputEnabled = true;
    /**
     * Set once any event of the current gesture was handled by handleTouch; reset on ACTION_DOWN.
     */
    boolean touchConsumed = false;
    private float disabledAlpha;
    private Typeface typeface;
    private ObjectAnimator animator;
    private int selectorRadius;
    private int selectorStroke;
    private int selectorDotRadius;
    private int centerDotRadius;
    private int centerX;
    private int centerY;
    private int outerRadius;
    private int innerNumbersRadius;
    private int outerNumbersRadius;
    /**
     * showingHours decides which dial accepts touches; drawingHours and drawingMinutes are set
     * just before drawNumbers so it knows which current value to compare labels against.
     */
    private boolean showingHours;
    private boolean drawingHours;
    private boolean drawingMinutes;
    /**
     * In hour mode, touches closer to the center than this pick the inner ring.
     */
    private int innerHitRadius;
    /**
     * 0 while hours are shown, 1 for minutes; values in between occur only while the animator
     * runs.
     */
    private float animationProgress;
    private int numbersTextColor;
    private int innerNumbersTextColor;
    private int selectorColor;
    private int selectorDotColor;
    private int selectedTextColor;
    /**
     * True when the selected hour sits on the inner 24-hour ring (0 or 13–23).
     */
    private boolean isHourInner;
    private String[] outerLabels;
    private String[] innerLabels;
    private String[] minuteLabelsInUse;
    private boolean hasInnerHours;
    private int amOrPm = AM;

    public VRadialTimePickerView(Context context, AttributeSet attrs) {
        // Uses the widget's theme attribute as the default style.
        this(context, attrs, R.attr.VRadialTimePickerViewStyle);
    }

    public VRadialTimePickerView(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);

    }

    public VRadialTimePickerView(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // centerPaint and backgroundPaint already exist as field initializers, so their colors can
        // be set here before the rest of the setup.
        readStyleAttributes(attrs, defStyleAttr, defStyleRes);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // The theme's dimming factor, applied by onDraw to labels and the center dot while input
        // is disabled.
        theme.resolveAttribute(android.R.attr.disabledAlpha, typedValue, true);
        disabledAlpha = typedValue.getFloat();
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        numberPaints[0] = new Paint();
        numberPaints[0].setAntiAlias(true);
        numberPaints[0].setTextAlign(Paint.Align.CENTER);
        numberPaints[1] = new Paint();
        numberPaints[1].setAntiAlias(true);
        numberPaints[1].setTextAlign(Paint.Align.CENTER);
        centerPaint.setAntiAlias(true);
        selectorPaints[0] = new Paint();
        selectorPaints[0].setAntiAlias(true);
        selectorPaints[1] = new Paint();
        selectorPaints[1].setAntiAlias(true);
        selectorPaints[2] = new Paint();
        selectorPaints[2].setAntiAlias(true);
        selectorPaints[2].setStrokeWidth(2);
        backgroundPaint.setAntiAlias(true);
        Resources res = getResources();
        selectorRadius = res.getDimensionPixelSize(R.dimen.minelin_timepicker_selector_radius);
        selectorStroke = res.getDimensionPixelSize(R.dimen.minelin_timepicker_selector_stroke);
        selectorDotRadius = res
                .getDimensionPixelSize(R.dimen.minelin_timepicker_selector_dot_radius);
        centerDotRadius = res.getDimensionPixelSize(R.dimen.minelin_timepicker_center_dot_radius);
        numbersTextSizes[0] = res.getDimensionPixelSize(R.dimen.minelin_timepicker_text_size_normal);
        numbersTextSizes[1] = res.getDimensionPixelSize(R.dimen.minelin_timepicker_text_size_normal);
        numbersTextSizes[2] = res.getDimensionPixelSize(R.dimen.minelin_timepicker_text_size_inner);
        numbersInsets[0] = res.getDimensionPixelSize(R.dimen.minelin_timepicker_text_inset_normal);
        numbersInsets[1] = res.getDimensionPixelSize(R.dimen.minelin_timepicker_text_inset_normal);
        numbersInsets[2] = res.getDimensionPixelSize(R.dimen.minelin_timepicker_text_inset_inner);
        showingHours = true;
        // Starts on the hour dial with no animation pending.
        animationProgress = showingHours ? 0 : 1;
        hasInnerHours = false;
        amOrPm = AM;
        // initLabels must fill the label arrays before updateLabels points the in-use references
        // at them.
        initLabels();
        updateLabels();
        // Starts at the device's current time; for example 15:42 gives an hour angle of 90° with
        // PM and a minute angle of 252°.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        final int currHour = calendar.get(Calendar.HOUR_OF_DAY);
        final int currMinute = calendar.get(Calendar.MINUTE);

        setHourSelection(currHour, false, false);
        setMinuteSelection(currMinute, false);
        setHapticFeedbackEnabled(true);
    }

    /**
     * Floors degrees to a multiple of 30. Mode 1 always moves up one step. Mode -1 moves down only
     * when already on a mark and otherwise keeps the floor. Any other mode rounds to the nearest
     * mark, with ties going up: 44 gives 30, 45 gives 60 and 350 gives 360. handleTouch uses mode
     * 0 and folds 360 to 0.
     */
    private static int snapToHourPosition(int degrees, int roundMode) {
        int base = degrees / 30 * 30;
        int next = base + 30;
        switch (roundMode) {
            case 1:
                base = next;
                break;
            case -1:
                if (degrees == base) {
                    base -= 30;
                }
                break;
            default:
                if (degrees - base >= next - degrees) {
                    base = next;
                }
                break;
        }

        return base;
    }

    /**
     * The argument is a touch angle, not a minute count, since handleTouch passes
     * getDegreesFromTouch's result; the table returns the minute-mark angle it falls on, e.g. 26
     * gives 30 and 39 gives 36.
     */
    private static int minuteToDegrees(int minute) {
        if (minuteToDegreeTable != null) {
            int degrees = minuteToDegreeTable[minute];

            return degrees;
        } else {
            return -1;
        }
    }

    private static void computeTextPositions(Paint textPaint, float circleRadius, float centerX,
                                             float centerY, float textSize, float[] x, float[] y) {
        textPaint.setTextSize(textSize);
        // drawText places the baseline at y and ascent is negative, so this shifts the baseline
        // down by half the glyph height to center each label vertically on its slot.
        float textVerticalOffset = -(textPaint.descent() + textPaint.ascent()) / 2;
        for (int i = 0; i < 12; i++) {
            // Subtracting the table values puts slot 0 at the top and slot 3 at the right; for
            // example, center (300,400) and radius 250 put slot 3 at x 550, y 400 plus the offset.
            float textX = centerX - circleRadius * cosTable[i];
            float textY = centerY - circleRadius * sinTable[i] + textVerticalOffset;
            x[i] = textX;
            y[i] = textY;
        }
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        return super.dispatchHoverEvent(event);
    }

    public int getAmOrPm() {
        return amOrPm;
    }

    public int getCurrentHour() {
        // Derived from the stored angle each time, so it reflects every setter and touch.
        return getHourForAngle(selectionAngles[0], isHourInner);
    }

    /**
     * 0 for the hour dial, 1 for minutes.
     */
    public int getCurrentItemShowing() {
        return showingHours ? 0 : 1;
    }

    public int getCurrentMinute() {
        // The angle divided by 6, e.g. 222° gives 37.
        return getMinuteForAngle(selectionAngles[1]);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Asks the parent on every event not to intercept, so a drag around the dial is not taken
        // over by an enclosing scroll container.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Labels and the center dot are dimmed by disabledAlpha while input is disabled; the
        // background and selector are not.
        float alphaMod = inputEnabled ? 1 : disabledAlpha;

        drawBackground(canvas);
        Path selectorPath = this.selectorPath;
        // Must run before the label passes, because it rebuilds selectorPath for this frame and
        // they clip against it.
        drawSelector(canvas, selectorPath);
        drawHoursClipped(canvas, selectorPath, alphaMod);
        drawMinutesClipped(canvas, selectorPath, alphaMod);
        // Drawn last, so the dot covers the inner end of the selector line.
        drawCenterDot(canvas, alphaMod);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Sizes and label positions are recomputed only when the bounds changed.
        if (!changed) {
            return;
        }
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        // Half the smaller side; a 600×800 view gives center (300,400) and radius 300.
        outerRadius =
                Math.min(centerX, centerY);
        // The band between these two radii is the touch band getDegreesFromTouch uses when both
        // hour rings are present.
        innerNumbersRadius = outerRadius - numbersInsets[2] - selectorRadius;
        outerNumbersRadius = outerRadius - numbersInsets[0] + selectorRadius;
        // Set midway between the outer-hour inset and the inner-ring inset from the edge;
        // isInInnerCircle compares against it.
        innerHitRadius = outerRadius -
                (numbersInsets[0] + numbersInsets[2]) / 2;
        computeHourPositions();
        computeMinutePositions();
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        if (!isEnabled()) {
            return null;
        }
        float eventX = event.getX();
        float eventY = event.getY();
        // Shows a hand pointer whenever the point is not inside the dial's inner bound; with
        // forceLegal false, points beyond the ring also count.
        int degrees = getDegreesFromTouch(eventX, eventY, false);
        if (degrees != -1) {
            return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_HAND);
        }
        return super.onResolvePointerIcon(event, pointerIndex);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even when disabled, so the view still consumes the gesture and nothing
        // beneath it receives the events.
        if (!inputEnabled) {
            return true;
        }

        int eventActionMasked = event.getActionMasked();
        boolean forceSelection = false;
        boolean changeMode = false;
        // Only DOWN, MOVE and UP reach handleTouch; CANCEL and other actions are consumed without
        // effect.
        if (eventActionMasked == MotionEvent.ACTION_MOVE ||
                eventActionMasked == MotionEvent.ACTION_UP ||
                eventActionMasked == MotionEvent.ACTION_DOWN) {

            if (eventActionMasked == MotionEvent.ACTION_DOWN) {
                touchConsumed = false;
            } else if (eventActionMasked == MotionEvent.ACTION_UP) {
                // A release passes forceAnimation to handleTouch, which moves from hours to
                // minutes.
                changeMode = true;
                // A tap that never changed the value still selects on release
                if (!touchConsumed) {
                    forceSelection = true;
                }
            }

            boolean wasInnerMode = touchConsumed;
            boolean consumed = handleTouch(event.getX(), event.getY(), forceSelection, changeMode);
            // The OR keeps the flag set for the rest of the gesture once any event was handled, so
            // a drag followed by a release is not treated as a bare tap.
            touchConsumed = wasInnerMode | consumed;
        }

        return true;
    }

    public void setCurrentHour(int currentHour) {
        // Sets the hour immediately with no transition; e.g. 13 selects the one o'clock slot with
        // PM.
        setHourSelection(currentHour, true, false);
    }

    public void setCurrentMinute(int currentMinute) {
        setMinuteSelection(currentMinute, true);
    }

    public void setInputEnabled(boolean inputEnabled) {
        // Repaints because onDraw reads this flag for dimming.
        this.inputEnabled = inputEnabled;
        invalidate();
    }

    public void setOnValueSelectedListener(OnValueSelectedListener listener) {

    }

    private void setMinuteSelection(int minute, boolean animate) {
        // For example, 37 gives 222°; values of 60 or more wrap, so 75 gives 90°.
        int degrees = (minute % 60) * 6;

        selectionAngles[1] = degrees;
        invalidate();
    }

    private void animateToMode(boolean showHours, long duration) {
        // 0 targets the hour dial, 1 the minute dial.
        float endProgress = showHours ? 0 : 1;
        // When progress is already at the target, a running animation is stopped so it cannot move
        // progress away again.
        if (endProgress == animationProgress) {
            if (animator != null && animator.isStarted()) {
                animator.cancel();
                animator = null;
            }
            return;
        }
        // Animates from the current progress, so a reversal midway continues from where it is;
        // setAutoCancel ends any other running animator on the same target and property when this
        // one starts.
        animator = ObjectAnimator.ofFloat(this, hoursToMinutesProperty, endProgress);

        animator.setAutoCancel(true);
        animator.setDuration(duration);
        animator.start();
    }

    private void computeHourPositions() {
        // Both hour rings are measured with numberPaints[0]; drawNumbers sets the text size again
        // before drawing, so each ring is drawn at its own size.
        final float numbersRadius = outerRadius - numbersInsets[0];
        computeTextPositions(numberPaints[0], numbersRadius, centerX, centerY,
                numbersTextSizes[0], numberXPositions[0], numberYPositions[0]);
        if (hasInnerHours) {
            final float innerRadius = outerRadius - numbersInsets[2];
            computeTextPositions(numberPaints[0], innerRadius, centerX, centerY,
                    numbersTextSizes[2], innerXPositions, innerYPositions);
        }
    }

    private void computeMinutePositions() {
        final float numbersRadius = outerRadius - numbersInsets[1];
        computeTextPositions(numberPaints[1], numbersRadius, centerX, centerY,
                numbersTextSizes[1], numberXPositions[1], numberYPositions[1]);
    }

    private void drawCenterDot(Canvas canvas, float alphaMod) {
        // Rounds to nearest; a disabledAlpha of 0.5 gives 128.
        centerPaint.setAlpha((int) (255 * alphaMod + 0.5f));
        canvas.drawCircle(centerX, centerY, centerDotRadius, centerPaint);
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, outerRadius, backgroundPaint);
    }

    private void drawHoursClipped(Canvas canvas, Path selectorPath, float alphaMod) {
        // Hour labels fade out as progress rises: at progress 0.25 and full alpha this gives 191,
        // and at 1 it is 0, so both passes are skipped.
        int hoursAlpha = (int) (255 * alphaMod * (1 - animationProgress) + 0.5f);
        if (hoursAlpha > 0) {

            // The first pass draws every label outside the selector circle and the second draws
            // only the labels at the selected slots, clipped to inside it; the two clips are
            // complementary, so no pixel is painted twice.
            canvas.save();
            canvas.clipPath(selectorPath, Region.Op.DIFFERENCE);
            drawHourNumbers(canvas, hoursAlpha, false);
            canvas.restore();

            canvas.save();
            canvas.clipPath(selectorPath, Region.Op.INTERSECT);
            drawHourNumbers(canvas, hoursAlpha, true);
            canvas.restore();
        }
    }

    private void drawHourNumbers(
            Canvas canvas, int alpha, boolean isSelectionDrawn) {
        // drawNumbers reads these flags to decide whether a label is compared with the current
        // hour or the current minute.
        drawingHours = true;
        drawingMinutes = false;
        drawNumbers(canvas, numbersTextSizes[0], typeface, numbersColors[0],
                outerLabels, numberXPositions[0], numberYPositions[0],
                numberPaints[0], alpha, isSelectionDrawn && !isHourInner,
                selectionAngles[0], isSelectionDrawn);
        if (hasInnerHours && innerLabels != null) {
            drawNumbers(canvas, numbersTextSizes[2], typeface, numbersColors[2],
                    innerLabels, innerXPositions, innerYPositions,
                    numberPaints[0], alpha, isSelectionDrawn && isHourInner,
                    selectionAngles[0], isSelectionDrawn);
        }
    }

    private void drawMinutesClipped(Canvas canvas, Path selectorPath, float alphaMod) {
        int minutesAlpha = (int) (255 * alphaMod * animationProgress + 0.5f);
        if (minutesAlpha > 0) {

            canvas.save();
            canvas.clipPath(selectorPath, Region.Op.DIFFERENCE);
            drawMinuteNumbers(canvas, minutesAlpha, false);
            canvas.restore();

            canvas.save();
            canvas.clipPath(selectorPath, Region.Op.INTERSECT);
            drawMinuteNumbers(canvas, minutesAlpha, true);
            canvas.restore();
        }
    }

    private void drawMinuteNumbers(
            Canvas canvas, int alpha, boolean isSelectionDrawn) {
        drawingHours = false;
        drawingMinutes = true;
        drawNumbers(canvas, numbersTextSizes[1], typeface, numbersColors[1],
                minuteLabelsInUse, numberXPositions[1], numberYPositions[1],
                numberPaints[1], alpha, isSelectionDrawn, selectionAngles[1],
                isSelectionDrawn);
    }

    private void drawSelector(Canvas canvas, Path selectorPath) {
        int hourLevel = 0;
        // Index 2 selects the inner-ring inset, while hourLevel % 2 maps both 0 and 2 to the hour
        // slot of selectionAngles.
        if (isHourInner) {
            hourLevel = 2;
        }
        int hourInsetType = numbersInsets[hourLevel];
        int hourAngle = selectionAngles[hourLevel % 2];

        // The dot appears only for angles between label slots; hour angles are stored as multiples
        // of 30, so it shows on the minute side, e.g. 222° for 37 minutes.
        float hoursDotScale = hourAngle % 30 != 0 ? 1f : 0f;
        int minuteInsetType = numbersInsets[1];
        int minuteAngle = selectionAngles[1];
        float minutesDotScale = minuteAngle % 30 != 0 ? 1f : 0f;

        int radius = selectorRadius;

        // The selector's distance from the center is computed from the hour and minute insets and
        // animationProgress through DrawableComparator, so it moves between rings during the mode
        // change.
        float distance = outerRadius - DrawableComparator.lerp(hourInsetType, minuteInsetType, animationProgress);

        double degrees = Math.toRadians(DrawableComparator.lerpAngle(hourAngle, minuteAngle, animationProgress));

        double sin = Math.sin(degrees);
        double cos = Math.cos(degrees);

        // 0° is up and angles grow clockwise, matching getDegreesFromTouch; with center (300,400),
        // distance 250 and 90°, the selector sits at (550,400).
        float cx = centerX + distance * (float) sin;
        float cy = centerY - distance * (float) cos;

        Paint selectorPaint = selectorPaints[0];
        selectorPaint.setColor(selectorColor);
        canvas.drawCircle(cx, cy, radius, selectorPaint);

        if (selectorPath != null) {
            // Reset before adding the circle so the clip holds only this frame's selector.
            selectorPath.reset();
            selectorPath.addCircle(cx, cy, radius, Path.Direction.CCW);
        }

        final float dotScaleModifierMin = 0f;
        float dotScaleModifier = DrawableComparator.lerp(hoursDotScale, minutesDotScale, animationProgress);
        if (dotScaleModifier > dotScaleModifierMin) {
            Paint dotPaint = selectorPaints[1];
            dotPaint.setColor(selectorDotColor);
            canvas.drawCircle(cx, cy, selectorDotRadius * dotScaleModifier, dotPaint);
        }

        // The line runs from the center to a point centerDotRadius + distance − radius along the
        // angle, with each component truncated to whole pixels.
        double dist = distance - radius;

        Paint linePaint = selectorPaints[2];
        linePaint.setColor(selectorColor);
        linePaint.setStrokeWidth(selectorStroke);
        canvas.drawLine(centerX, centerY, centerX + (int) (centerDotRadius * sin) + (int) (dist * sin),
                centerY - (int) (centerDotRadius * cos) - (int) (dist * cos), linePaint);
    }

    private void drawNumbers(Canvas canvas, float textSize, Typeface textTypeface, int textColor,
                             String[] texts, float[] textXPositions, float[] textYPositions, Paint textPaint,
                             int alpha, boolean showActivated, int activatedDegrees, boolean showActivatedOnly) {
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(textTypeface);

        // Finds the slots the selector covers: the floor and the ceiling wrapped by 12. For
        // example, 222° gives 7.4, so slots 7 and 8 (35 and 40); 210° gives only slot 7; 354°
        // gives slots 11 and 0.
        float dividers = (float) activatedDegrees / 30f;
        int floor = (int) dividers;
        int ceiling = (int) Math.ceil(dividers) % 12;

        for (int i = 0; i < 12; ++i) {
            boolean activated = (floor == i || ceiling == i);

            // With showActivatedOnly set, as in the second clip pass, only those slots are drawn.
            if (!showActivatedOnly || activated) {
                // Labels are parsed back to numbers, so "05" gives 5.
                int number = Integer.valueOf(texts[i]);

                // Brings the hour into label terms: without an inner ring, 13 becomes 1, and 0 or
                // 12 become 12 to match the "12" label.
                int hour = hasInnerHours ? getCurrentHour() : getCurrentHour() % 12;
                if (!isHourInner && hour == 0) {
                    hour = 12;
                }

                int color = textColor;
                // A label takes selectedTextColor only when it sits at a covered slot and equals
                // the current value; at 37 minutes neither 35 nor 40 is recolored.
                if (activated) {
                    final boolean showHour = drawingHours && (number == hour);
                    final boolean showMinute = drawingMinutes && (number == getCurrentMinute());
                    if (showHour || showMinute) {
                        color = selectedTextColor;
                    }
                }
                textPaint.setColor(color);
                // scaleAlpha combines the color's own alpha with the pass alpha.
                textPaint.setAlpha(scaleAlpha(color, alpha));

                canvas.drawText(texts[i], textXPositions[i], textYPositions[i], textPaint);
            }
        }
    }

    private int getDegreesFromTouch(float inputX, float inputY, boolean forceLegal) {
        int innerBound;
        int outerBound;
        // With both hour rings, the accepted band spans both; otherwise it is the ring of the
        // shown dial, selectorRadius to either side of its labels.
        if (hasInnerHours && showingHours) {
            innerBound = innerNumbersRadius;
            outerBound = outerNumbersRadius;
        } else {
            boolean isInnerMinutes = !showingHours;
            int index = isInnerMinutes ? 1 : 0;
            int radius = outerRadius - numbersInsets[index];
            int inset = selectorRadius;
            innerBound = radius - inset;
            outerBound = radius + inset;
        }
        double dX = inputX - centerX;
        double dY = inputY - centerY;
        double touchRadius = Math.sqrt(dX * dX + dY * dY);

        // Every caller passes forceLegal false, so only touches nearer than innerBound are
        // rejected, and points beyond the ring still map to an angle.
        if (touchRadius < innerBound || (forceLegal && touchRadius > outerBound)) {
            return -1;
        }

        double touchAngle = Math.atan2(dY, dX);
        final int DEGREES_MAX = 360;
        // Rotate so that 0 degrees points to the top of the dial
        int touchDegrees = (int) (Math.toDegrees(touchAngle + Math.PI / 2) + 0.5);
        // In the upper-left quadrant the sum is negative, so 360 is added; a raw −44 becomes 316.
        if (touchDegrees < 0) {
            touchDegrees += DEGREES_MAX;
        }
        return touchDegrees;
    }

    private int getHourForAngle(int angle, boolean isInnerCircle) {
        // Gives the slot index 0–11, e.g. 90° gives 3.
        int snappedHourDegrees = angle / 30 % 12;

        // With an inner ring, outer slot 0 is 12 and inner slots 1–11 are 13–23, while inner slot
        // 0 stays 0 and outer slots stay 1–11. Without one, PM adds 12: slot 0 is 0 in AM and 12
        // in PM, and slot 3 is 15 in PM.
        if (hasInnerHours) {
            if (!isInnerCircle && snappedHourDegrees == 0) {
                return 12;
            } else if (isInnerCircle && snappedHourDegrees != 0) {
                return snappedHourDegrees + 12;
            }
        } else {
            if (amOrPm == PM) {
                return snappedHourDegrees + 12;
            }
        }

        return snappedHourDegrees;
    }

    private boolean isInnerHour(int hour) {
        // Hours 0 and 13–23 belong on the inner ring, but only when that ring exists.
        return hasInnerHours && (hour == 0 || hour > 12);
    }

    private boolean isInInnerCircle(float inputX, float inputY) {
        boolean isInside = false;
        // Applies only in hour mode with an inner ring; otherwise every touch counts as outer.
        if (hasInnerHours && showingHours) {
            double dX = inputX - centerX;
            double dY = inputY - centerY;
            double touchRadius = Math.sqrt(dX * dX + dY * dY);
            isInside = touchRadius <= innerHitRadius;
        }

        return isInside;
    }

    private int getMinuteForAngle(int angle) {
        int snappedMinuteDegrees = angle / 6;
        return snappedMinuteDegrees;
    }

    private int scaleAlpha(int color, int alpha) {
        // Scales the color's alpha by alpha/255 with rounding; color alpha 128 and pass alpha 191
        // give 96.
        final int originalAlpha = Color.alpha(color);
        return (int) (originalAlpha * (alpha / (double) 255) + 0.5);
    }

    private boolean handleTouch(
            float inputX, float inputY, boolean forceSelection, boolean forceAnimation) {
        // The ring choice and the angle are both taken from the same point.
        boolean isInnerCircle = isInInnerCircle(inputX, inputY);

        int degrees = getDegreesFromTouch(inputX, inputY, false);
        // A touch inside the inner bound changes nothing, even on release, and the dial does not
        // switch modes.
        if (degrees == -1) {
            return false;
        }

        // Re-targets any transition toward the dial currently shown; this does nothing when
        // progress already matches.
        animateToMode(showingHours, 60);
        int newValue;
        boolean valueChanged = false;
        int changedAngle;

        if (showingHours) {
            // Snaps to the nearest 30° mark, with 360 folded to 0.
            int snapDegrees = snapToHourPosition(degrees, 0);
            changedAngle = snapDegrees % 360;

            // Switching rings alone counts as a change, even at the same angle.
            valueChanged = isHourInner != isInnerCircle || selectionAngles[0] != changedAngle;

            isHourInner = isInnerCircle;

            selectionAngles[0] = changedAngle;

            newValue = getCurrentHour();
        } else {
            // The table lookup snaps to a minute mark, and the 360 entry folds to 0, so a touch at
            // 356 gives minute 0.
            changedAngle = minuteToDegrees(degrees);
            changedAngle = changedAngle % 360;
            valueChanged = selectionAngles[1] != changedAngle;

            selectionAngles[1] = changedAngle;
            newValue = getCurrentMinute();
        }

        // A move that keeps the value does nothing; returning false leaves touchConsumed as it
        // was.
        if (!valueChanged && !forceSelection && !forceAnimation) {
            return false;
        }

        // A forced selection ticks even without a change, so a tap on the current value still gets
        // feedback.
        if (valueChanged || forceSelection) {
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);

            invalidate();
        }

        // A release on the hour ring moves on to the minutes.
        if (forceAnimation && showingHours) {
            showingHours = false;
            animateToMode(false, 60);
        }

        return true;
    }

    private void updateLabels() {
        // Without an inner ring, both references share standardHourLabels.
        if (hasInnerHours) {
            outerLabels = hourLabels;
            innerLabels = twentyFourHourLabels;
        } else {
            innerLabels = outerLabels = standardHourLabels;
        }
        minuteLabelsInUse = minuteLabels;
    }

    private void initLabels() {
        for (int i = 0; i < 12; i++) {
            // Formatted once; the "%02d" labels are zero-padded, e.g. "05" and "00".
            standardHourLabels[i] = String.format("%d", HOURS_12_VALUES[i]);
            twentyFourHourLabels[i] = String.format("%02d", HOURS_24_VALUES[i]);
            hourLabels[i] = String.format("%d", HOURS_12_VALUES[i]);
            minuteLabels[i] = String.format("%02d", MINUTE_VALUES[i]);
        }
    }

    private void setHourSelection(int hour, boolean animate, boolean forceInvalidate) {
        // For example, 13 gives slot 1 at 30°, and 24 gives slot 0 with AM because 24 % 24 is 0.
        int dialHour = hour % 12;
        int degrees = dialHour * 30;
        selectionAngles[0] = degrees;

        int amOrPm = hour == 0 || hour % 24 < 12 ? AM : PM;

        final boolean isInner = isInnerHour(hour);
        final boolean amOrPmChanged = this.amOrPm != amOrPm;
        final boolean innerStatusChanged = isHourInner != isInner;
        // The period and ring flags, and the label sets, are refreshed only when one of them
        // changes.
        if (amOrPmChanged || innerStatusChanged) {
            this.amOrPm = amOrPm;
            isHourInner = isInner;
            updateLabels();
        }

        invalidate();
    }

    // Maps each touch angle (0..360) to the angle of the nearest minute mark,
    // giving whole-five-minute marks a wider catch range.
    private static void initDegreeTable() {
        int index = 1;
        int degree = 0;
        // Holds the number of consecutive touch angles assigned to the current mark: 8 for 0
        // (angles 0–7), 14 for each whole-five-minute mark (e.g. 24–37 for 30) and 4 for the
        // others (38–41 for 36).
        int numPositions = 8;
        for (int i = 0; i < 361; i++) {
            minuteToDegreeTable[i] = degree;
            if (index == numPositions) {
                degree += 6;
                // The last mark, 360, takes the seven angles 354–360, which handleTouch turns into
                // 0.
                if (degree == 360) {
                    numPositions = 7;
                } else {
                    numPositions = degree % 30 == 0 ? 14 : 4;
                }
                index = 1;
            } else {
                index += 1;
            }
        }
    }

    void readStyleAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Attributes missing from the style read as color 0, which is fully transparent; the
        // background instead falls back to a color resource.
        final Context context = getContext();
        final TypedArray a = getContext()
                .obtainStyledAttributes(
                        attrs, R.styleable.VRadialTimePickerView, defStyleAttr, defStyleRes);
        numbersTextColor = a.getColor(R.styleable.VRadialTimePickerView_minelin_numbersTextColor, 0);
        innerNumbersTextColor = a.getColor(
                R.styleable.VRadialTimePickerView_minelin_numbersInnerTextColor, 0);
        numbersColors[0] = numbersTextColor;
        numbersColors[1] = numbersTextColor;
        numbersColors[2] = innerNumbersTextColor;
        final int startColor = a.getColor(
                R.styleable.VRadialTimePickerView_minelin_numbersSelectorColor, 0);
        final int stopColor = a.getColor(
                R.styleable.VRadialTimePickerView_minelin_numberSelectorDotColor, 0);
        selectedTextColor  = a.getColor(
                R.styleable.VRadialTimePickerView_minelin_numberSelectorTextColor, 0);
        // The center dot and the selector share this color; the dot inside the selector uses the
        // second one.
        centerPaint.setColor(startColor);
        selectorColor = startColor;
        selectorDotColor = stopColor;
        backgroundPaint.setColor(a.getColor(
                R.styleable.VRadialTimePickerView_minelin_numbersBackgroundColor,
                context.getColor(R.color.minelin_vtimepicker_default_numbers_background_color)));
        // Recycled once every value is read; the array must not be used after this.
        a.recycle();
    }

    interface OnValueSelectedListener {
    }

    static {
        // Runs at class load, before any touch can reach minuteToDegrees.
        initDegreeTable();

        // Unit-circle offsets for the twelve dial positions, starting at the top
        double iconAngle = Math.PI / 2;
        // Steps 30° per slot; computeTextPositions subtracts these values, so the slots run
        // clockwise with slot 1 at one o'clock.
        double iconAngleIncrement = Math.PI / 6;
        for (int i = 0; i < 12; i++) {
            cosTable[i] = (float) Math.cos(iconAngle);
            sinTable[i] = (float) Math.sin(iconAngle);
            iconAngle += iconAngleIncrement;
        }
    }
}
