/*
 * A vertical wheel picker view that draws a list of strings, lets the user drag or fling it, and
 * settles on a whole item. The scroll position lives in mCurrentScrollOffset, and onDraw turns it
 * into a selected index and a row position through computeSelectPosition, then paints three
 * clipped bands. Touch events move the offset directly; on release, fling or
 * ensureScrollWheelAdjusted starts the Scroller, and computeScroll copies its positions back until
 * the wheel goes idle. Selection changes reach the OnChangedListener from fling and from the idle
 * transition. Values must be loaded with setRange before any setScrollItemPosition call can match
 * them.
 */
package com.evmerel.updater.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.evmerel.updater.R;
import com.evmerel.updater.AppResources;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScrollTimePicker extends View {
    private final String TAG = "Updater/ScrollTimePicker";
    /**
     * Returned by both getTopFadingEdgeStrength and getBottomFadingEdgeStrength, so the two edges
     * fade equally.
     */
    private float TOP_AND_BOTTOM_FADING_EDGE_STRENGTH = 0.9F;
    private int DEFAULT_VISIBLE_ITEM_COUNT = 5;
    private int mSelfWidth = 0;
    private int mSelfHeight = 0;
    private List<String> mSelectList = new ArrayList<String>();
    @Deprecated
    private int mLeft;
    private String mNumberText = "";
    private boolean mItemHeightDefined = false;
    private int mItemHeight = 0;
    private int mPickerItemColor;
    private String mPickerTextStr;
    private int mScrollItemGap = 0;
    /**
     * Number of visible rows; setRange always makes it odd so the selected row has the same count
     * of rows above and below.
     */
    private int mItemCount = DEFAULT_VISIBLE_ITEM_COUNT;
    /**
     * Rows on each side of the selection, for example 2 when mItemCount is 5; it sets the heights
     * of the top and bottom draw bands.
     */
    private int mHalfScrollItemCount = mItemCount / 2;
    private int mSelectPosition = 0;
    private String mSelectItemText;
    /**
     * Pixel offset of the wheel; item pos is at rest when this equals -pos * mItemHeight, e.g.
     * -300 for pos 3 with 100 px rows. Dragging down adds to it.
     */
    private int mCurrentScrollOffset = 0;
    private float mLastDownY;
    private float mLastY;
    private int mTouchSlop;
    private int mMinimumFlingVelocity;
    private int mMaximumFlingVelocity;
    /**
     * Holds one of the OnScrollListener constants; onScrollStateChange acts only when this value
     * actually changes.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private VelocityTracker mVelocityTracker;
    private Scroller mScroller;
    /**
     * When true, indices wrap modulo the list size in both computeSelectPosition and drawContent.
     */
    private boolean mWrapWheel = true;
    private OnChangedListener mListener;
    /**
     * Gates computeScroll: it is set when fling starts a scroll and cleared on idle or by
     * stopFling.
     */
    private boolean isFling = false;
    /**
     * Content origin, recomputed on every draw by initDisplayParam from gravity, padding and
     * measured size.
     */
    private int mDisplayX = 0;
    private int mDisplayY = 0;
    private int mGravity;
    /**
     * Alignment of each value inside the widest value's width, applied by measureTextWidthOffset.
     */
    private int mItemGravity = Gravity.CENTER;

    private int mScrollItemColor;
    private int mSelectedItemColor;
    private Paint mPickerPaint;
    private Paint mScrollItemPaint;
    private Paint mSelectItemPaint;
    /**
     * Built once, on the first draw, from the scroll paint's color at that moment.
     */
    private Shader mShader;
    private float mDensity;

    public ScrollTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
        // Attributes are read by index, each with a pixel or color fallback. mItemHeightDefined
        // ends up true unless the resolved item height is zero or less.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.LogoStyleable.ScrollTimePicker, defStyle, 0);
        mItemHeight = typedArray.getDimensionPixelSize(4, 100);
        mScrollItemGap = typedArray.getDimensionPixelSize(5, 100);
        mGravity = typedArray.getInt(0, 17);
        mItemHeightDefined = (mItemHeight > 0);
        mPickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPickerPaint.setTextSize(typedArray.getDimensionPixelSize(2, 50));
        mPickerPaint.setColor(typedArray.getColor(1, Color.BLACK));

        mScrollItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScrollItemPaint.setTextSize(typedArray.getDimensionPixelSize(6, 50));
        mScrollItemColor = typedArray.getColor(3, Color.BLACK);
        mScrollItemPaint.setColor(mScrollItemColor);

        mSelectItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectItemPaint.setTextSize(typedArray.getDimensionPixelSize(8, 50));
        mSelectedItemColor = typedArray.getColor(7, getResources().getColor(R.color.vivo_blue));
        // When these APIVersionUtils checks hold, a different color resource replaces the selected
        // color. Because this runs after the styled read, it also overrides a value given in XML.
        if (!APIVersionUtils.isTier() && APIVersionUtils.isOverRom(12.0F) && !APIVersionUtils.isOcean()) {
            mSelectedItemColor = getResources().getColor(R.color.vivo_blue_12, null);
        }
        mSelectItemPaint.setColor(mSelectedItemColor);
        // The TypedArray is recycled only after the last attribute read above.
        typedArray.recycle();


        // A decelerating interpolator with factor 3 makes every fling and snap slow down sharply
        // near its end.
        mScroller = new Scroller(context, new DecelerateInterpolator(3));
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        mTouchSlop = viewConfiguration.getScaledTouchSlop();
        mMinimumFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        mMaximumFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
        // Sizes the fading edges from the current row height and row count.
        setScrollInfo();
        LogUtils.i("Updater/ScrollTimePicker", "ScrollTimePicker");
    }


    public ScrollTimePicker(Context context) {
        this(context, null);
    }

    public ScrollTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Deprecated
    public void setDisableRang(int disableStart, int disableEnd) {
    }

    /**
     * Text sizes are multiplied by the screen density, while the row height is taken as pixels.
     * Marking the height as defined stops onMeasure and measureScrollItemHeight from deriving it
     * again.
     */
    public void setScrollPickerParams(int itemSeparatorHeight, float scrollItemTextSize, float pickerTextSize, int scrollItemTextColor, int pickerItemTextColor) {
        mItemHeight = itemSeparatorHeight;
        mItemHeightDefined = true;
        mScrollItemPaint.setColor(scrollItemTextColor);
        mScrollItemPaint.setTextSize(scrollItemTextSize * mDensity);
        mPickerPaint.setTextSize(pickerTextSize * mDensity);
        mPickerPaint.setColor(pickerItemTextColor);
        setScrollInfo();
    }

    public int getSelectPosition() {
        return mSelectPosition;
    }

    public String getSelectItemText() {
        return mSelectItemText;
    }

    @Deprecated
    public void setInitialOffset(int initialOffset) {
    }

    /**
     * An explicit height is marked defined, so onMeasure keeps it even under an exact height spec.
     */
    public void setItemHeight(int itemHeight) {
        mItemHeight = itemHeight;
        mItemHeightDefined = true;
        setScrollInfo();
    }

    /**
     * The size is scaled by mDensity, just as in setScrollPickerParams.
     */
    public void setScrollItemTextSize(float itemTextSize) {
        mScrollItemPaint.setTextSize(itemTextSize * mDensity);
        setScrollInfo();
    }

    /**
     * Only the color changes, so a redraw is enough and no re-measure is needed.
     */
    public void setScrollItemTextColor(int itemTextColor) {
        mScrollItemColor = itemTextColor;
        mScrollItemPaint.setColor(mScrollItemColor);
        invalidate();
    }

    public void setScrollItemBackground(int drawableRes) {
    }

    public void setSelectedItemTextSize(float selectedItemTextSize) {
        mSelectItemPaint.setTextSize(selectedItemTextSize * mDensity);
        setScrollInfo();
    }

    public void setSelectedItemTextColor(int selectedItemTextColor) {
        mSelectedItemColor = selectedItemTextColor;
        mSelectItemPaint.setColor(mSelectedItemColor);
        invalidate();
    }

    public void setPickerTextSize(float pickerTextSize) {
        mPickerPaint.setTextSize(pickerTextSize * mDensity);
        setScrollInfo();
    }

    public void setPickerTextColor(int pickerTextColor) {
        mPickerItemColor = pickerTextColor;
        mPickerPaint.setColor(mPickerItemColor);
    }

    public void setPickText(String text) {
        mPickerTextStr = text;
    }

    @Deprecated
    public void setTextPadding(int left, int top, int right) {
    }

    @Deprecated
    public void setLeftPadding(int mLeft) {
        setPadding(mLeft, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    @Deprecated
    public void setListItemTextRightPadding(int padding) {
    }

    /**
     * Horizontal gap between the value column and the picker label; drawPickerText,
     * initDisplayParam and onMeasure all add it.
     */
    public void setPickerTextLeftPadding(int padding) {
        mScrollItemGap = padding;
    }

    /**
     * Builds each integer from min toward max inclusive, padding 0 to 9 with a leading zero;
     * negatives and values of 10 or more stay unpadded. For example, min 0 and max 59 give "00" to
     * "59", and min 5 and max 1 give "05", "04", "03", "02", "01".
     */
    public void setRange(int min, int max, int count) {
        int size = Math.abs(max - min) + 1;
        boolean positive = min < max;
        int offset = positive ? 1 : -1;
        String[] values = new String[size];
        for (int i = 0; i < size; ++i) {
            int whole = i * offset + min;
            String text = String.valueOf(whole);
            if (0 <= whole && whole < 10) {
                values[i] = new StringBuilder().append("0").append(text).toString();
            } else {
                values[i] = text;
            }
        }
        setRange(values, count);
    }

    /**
     * A null array is ignored and the old list is kept. Otherwise the list is replaced, but the
     * selection fields are left as they were.
     */
    public void setRange(String[] values, int count) {
        if (values == null) {
            return;
        }
        mSelectList.clear();
        Collections.addAll(mSelectList, values);
        // An even count is raised by one, so 4 becomes 5, with mHalfScrollItemCount 2.
        if (count % 2 == 0) {
            ++count;
        }
        mItemCount = count;
        mHalfScrollItemCount = mItemCount / 2;
        // Wrapping is switched off when there are fewer values than rows; this method never
        // switches it back on, which only setWrapWheel does.
        if (mSelectList.size() < mItemCount) {
            mWrapWheel = false;
        }
        setScrollInfo();
    }

    public void setWrapWheel(boolean wrapWheel) {
        mWrapWheel = wrapWheel;
    }

    public void setNumberText(String text) {
        mNumberText = text;
    }

    /**
     * Each entry is parsed with Integer.valueOf, so a non-numeric entry reached before a match
     * throws NumberFormatException. When nothing matches, the state stays unchanged. A match jumps
     * straight to the rest offset without animation or a listener call.
     */
    public void setScrollItemPositionByRange(int value) {
        for (int pos = 0; pos < mSelectList.size(); ++pos) {
            if (value == Integer.valueOf(mSelectList.get(pos))) {
                mSelectPosition = pos;
                mSelectItemText = mSelectList.get(pos);
                mCurrentScrollOffset = -pos * mItemHeight;
                invalidate();
                return;
            }
        }
    }

    /**
     * Takes the first entry equal to value; if none is equal, nothing changes.
     */
    public void setScrollItemPositionByRange(String value) {
        for (int pos = 0; pos < this.mSelectList.size(); ++pos) {
            if (this.mSelectList.get(pos).equals(value)) {
                this.mSelectPosition = pos;
                this.mSelectItemText = this.mSelectList.get(pos);
                this.mCurrentScrollOffset = -pos * mItemHeight;
                invalidate();
                break;
            }
        }
    }

    /**
     * An index outside the list is ignored; a valid one jumps without notifying the listener.
     */
    public void setScrollItemPositionByIndex(int pos) {
        if (pos < 0 || pos >= mSelectList.size()) {
            return;
        }
        mSelectPosition = pos;
        mSelectItemText = mSelectList.get(pos);
        mCurrentScrollOffset = -pos * mItemHeight;
        invalidate();
    }

    /**
     * After this call computeScroll ignores the Scroller, so the offset stays where the last frame
     * left it.
     */
    public void stopFling() {
        isFling = false;
        invalidate();
    }

    public void setOnSelectChangedListener(OnChangedListener listener) {
        mListener = listener;
    }

    /**
     * velocityY here is a distance in pixels, not a speed. The destination is looked up first,
     * then clamped to the list ends when wrapping is off, then animated. The listener is told
     * about the destination as soon as the scroll starts, and mSelectItemText is updated so the
     * later idle check does not report the same change twice.
     */
    private void fling(int velocityY) {
        isFling = true;
        int tempScrollOffset = mCurrentScrollOffset;
        // Trim the distance so the scroll ends on a whole item.
        velocityY -= (velocityY + tempScrollOffset) % mItemHeight;
        tempScrollOffset += velocityY;
        final int[] array = computeSelectPosition(tempScrollOffset);
        int destPos = array[0];
        log("fling   destination Postion is :" + destPos + "     wrapWheel : " + mWrapWheel);
        if (!mWrapWheel) {
            // Without wrapping, a target at or before the first item scrolls to offset 0, and one
            // at or past the last scrolls to -(size - 1) * mItemHeight.
            if (destPos <= 0) {
                velocityY = -mCurrentScrollOffset;
                destPos = 0;
            } else if (destPos >= mSelectList.size() - 1) {
                velocityY = -(mSelectList.size() - 1) * mItemHeight - mCurrentScrollOffset;
                destPos = mSelectList.size() - 1;
            }
        }
        // The duration is 100 ms per row travelled, but never under 1000 ms. For example, 350 px
        // with 100 px rows gives 1000, and 3000 px gives 3000.
        mScroller.startScroll(0, mCurrentScrollOffset, 0, velocityY, Math.max(1000, (Math.abs(velocityY) * 100 / mItemHeight)));
        invalidate();
        String destSelectText = mSelectList.get(destPos);
        if (!destSelectText.equals(mSelectItemText)) {
            onSelectChanged(destPos, destSelectText, mSelectItemText);
        }
        mSelectItemText = destSelectText;
    }

    private void ensureScrollWheelAdjusted() {
        // Remainder of the offset within one row; zero means the wheel already rests on an item
        // and nothing is started.
        final int distance = mCurrentScrollOffset % mItemHeight;
        if (distance != 0) {
            // A fifth of the remainder is passed on, and fling's trimming turns it into a
            // whole-row target. For example, offset -230 with 100 px rows gives v -6, trimmed to
            // 30, ending at -200.
            final int v = distance / 5;
            fling(v);
        }
    }

    private void onScrollStateChange(int newState) {
        if (mScrollState == newState) {
            return;
        }
        mScrollState = newState;
        // Going idle reports the item at mSelectPosition, as last computed by onDraw, when it
        // differs from the text reported before.
        if (newState == OnScrollListener.SCROLL_STATE_IDLE) {
            isFling = false;
            if (mSelectPosition >= 0 && mSelectPosition < mSelectList.size()) {
                String destSelectText = mSelectList.get(mSelectPosition);
                if (!destSelectText.equals(mSelectItemText)) {
                    onSelectChanged(mSelectPosition, destSelectText, mSelectItemText);
                }
                mSelectItemText = destSelectText;
            }
        }
    }


    /**
     * Called during each draw. While the Scroller runs, its y becomes the offset and invalidate
     * schedules another draw, and so another call. Once it finishes, the wheel goes idle.
     */
    @Override
    public void computeScroll() {
        if (!isFling) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            mCurrentScrollOffset = mScroller.getCurrY();
            invalidate();
            return;
        }
        onScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false, so the touch is not consumed.
        if (!isEnabled()) {
            return false;
        }
        // The tracker is obtained on the first event of a gesture and recycled on up or cancel.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mLastY = mLastDownY = event.getY();
                // A touch during a running scroll stops it where it is and goes idle, which
                // reports the item reached.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    onScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                final float y = event.getY();
                // The offset only starts following the finger after the drag passes the touch
                // slop. mLastY is updated on every move, so the wheel does not jump by the slop
                // distance.
                if (mScrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    if ((int) Math.abs(y - mLastDownY) > mTouchSlop) {
                        onScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    }
                } else {
                    final int yDiff = (int) (y - mLastY);
                    mCurrentScrollOffset += yDiff;
                    invalidate();
                }
                mLastY = y;
            }
            break;
            case MotionEvent.ACTION_UP: {
                final VelocityTracker tracker = mVelocityTracker;
                // Speed in pixels per second, capped at the system maximum. A fast release is
                // divided by 5 to give a distance, for example 2000 px/s becomes 400 px.
                tracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                final int yVelocity = (int) tracker.getYVelocity();
                if (Math.abs(yVelocity) > mMinimumFlingVelocity) {
                    fling(yVelocity / 5);
                } else {
                    ensureScrollWheelAdjusted();
                }
                // The FLING state is set after the scroll starts, so the later IDLE from
                // computeScroll counts as a change.
                onScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                ensureScrollWheelAdjusted();
                onScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            break;
        }
        return true;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return TOP_AND_BOTTOM_FADING_EDGE_STRENGTH;
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return TOP_AND_BOTTOM_FADING_EDGE_STRENGTH;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layout origin and selection are recomputed on every frame, so size, gravity and offset
        // changes take effect without extra bookkeeping.
        initDisplayParam();
        final int maxWidth = measureScrollItemWidth();
        final int displayPosX = mDisplayX;
        final int displayPosY = mDisplayY;
        int[] array = computeSelectPosition(mCurrentScrollOffset);
        // The first row starts one row above the content top, shifted by the offset remainder. At
        // rest this is displayPosY - mItemHeight.
        int yPos = array[1] + displayPosY;
        mSelectPosition = array[0];
        log("onDraw displayPosX  [" + displayPosX + "] displayPosY [" + displayPosY + "]");
        log("onDraw xPos [" + displayPosX + "] yPos [" + yPos + "]");
        log("onDraw mSelectPosition [" + mSelectPosition + "]");
        if (mShader == null) {
            final int scrollItemTextColor = mScrollItemPaint.getColor();
            // A vertical gradient that is transparent at both ends and strongest mid-height, built
            // from the scroll color with its alpha masked. It gives the non-selected rows their
            // fade.
            mShader = new LinearGradient(0, 0, 0, getHeight(), new
                    int[]{
                    0,
                            0x50ffffff & scrollItemTextColor,
                            0xc0ffffff & scrollItemTextColor,
                            0x50ffffff & scrollItemTextColor,
                            0
            }, new float[]{0.0f, 0.05f, 0.5f, 0.95f, 1.0f}, Shader
                    .TileMode.CLAMP);
            mScrollItemPaint.setShader(mShader);
        }
        // Draw the items above, at and below the selection, each clipped to its own band.
        int halfItemCountHeight = mHalfScrollItemCount * mItemHeight;
        // With 5 rows of 100 px, the bands are 0 to 200, 200 to 300 and 300 to 500 below
        // displayPosY. All three share yPos, so rows line up while the middle band uses the
        // selected paint.
        final Rect firstRect = new Rect(displayPosX, displayPosY, displayPosX + maxWidth, halfItemCountHeight + displayPosY);
        drawContent(canvas, displayPosX, yPos, firstRect, mScrollItemPaint);
        firstRect.top = halfItemCountHeight + displayPosY;
        firstRect.bottom = firstRect.top + mItemHeight;
        drawContent(canvas, displayPosX, yPos, firstRect, mSelectItemPaint);
        firstRect.top = halfItemCountHeight + mItemHeight + displayPosY;
        firstRect.bottom = firstRect.top + halfItemCountHeight;
        drawContent(canvas, displayPosX, yPos, firstRect, mScrollItemPaint);
        drawPickerText(canvas, displayPosX, displayPosY);
    }

    /**
     * Draws the label right of the value column, past the gap, with its baseline inside the
     * selected row's band.
     */
    private void drawPickerText(Canvas canvas, int displayPosX, int displayPosY) {
        if (TextUtils.isEmpty(mPickerTextStr)) {
            return;
        }
        int yMeasureOffset = measureTextHeightOffset(mPickerPaint);
        displayPosX += measureScrollItemWidth() + mScrollItemGap;
        displayPosY += (mHalfScrollItemCount * mItemHeight);
        canvas.drawText(mPickerTextStr, displayPosX, displayPosY + yMeasureOffset, mPickerPaint);
    }

    /**
     * Uses the size stored by onMeasure. For example, a 600 px tall view with no padding and 500
     * px of content centers at mDisplayY 50.
     */
    private void initDisplayParam() {
        int viewPaddingWidth = getPaddingLeft() + getPaddingRight();
        int viewPaddingHeight = getPaddingTop() + getPaddingBottom();
        int contentWidth = measureScrollItemWidth();
        int contentHeight = mItemHeight * mItemCount;
        if (!TextUtils.isEmpty(mPickerTextStr)) {
            contentWidth += (int) mPickerPaint.measureText(mPickerTextStr) + mScrollItemGap;
        }
        log("onDraw contentWidth [" + contentWidth + "] contentHeight [" + contentHeight + "]");
        log("onDraw mGravity = " + Integer.toHexString(mGravity));
        final int verticalGravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontalGravity = mGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        if (verticalGravity == Gravity.CENTER_VERTICAL) {
            mDisplayY = (mSelfHeight - viewPaddingHeight - contentHeight) / 2 + getPaddingTop();
        } else if (verticalGravity == Gravity.BOTTOM) {
            mDisplayY = mSelfHeight - getPaddingBottom() - contentHeight;
        } else {
            mDisplayY = getPaddingTop();
        }
        // START and END are resolved to RIGHT and LEFT in right-to-left layouts and to LEFT and
        // RIGHT otherwise, before the absolute checks below.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            if (horizontalGravity == Gravity.START) {
                horizontalGravity = Gravity.RIGHT;
            } else if (horizontalGravity == Gravity.END) {
                horizontalGravity = Gravity.LEFT;
            }
        } else {
            if (horizontalGravity == Gravity.START) {
                horizontalGravity = Gravity.LEFT;
            } else if (horizontalGravity == Gravity.END) {
                horizontalGravity = Gravity.RIGHT;
            }
        }
        if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
            mDisplayX = (mSelfWidth - viewPaddingWidth - contentWidth) / 2 + getPaddingLeft();
        } else if (horizontalGravity == Gravity.RIGHT) {
            mDisplayX = mSelfWidth - getPaddingEnd() - contentWidth;
        } else {
            mDisplayX = getPaddingStart();
        }
    }

    /**
     * Draws mItemCount + 2 rows starting one row above the first visible one, so rows that are
     * partly scrolled in at either edge are filled. The clip limits output to the given band.
     */
    private void drawContent(Canvas canvas, int xPos, int yPos, Rect rectDrawn, Paint mSelectPaint) {
        final int count = mSelectList.size();
        int yMeasureOffset = measureTextHeightOffset(mSelectPaint);
        canvas.save();
        canvas.clipRect(rectDrawn);
        log("drawContent mSelectPosition [" + mSelectPosition + "]");
        for (int i = 0; i < mItemCount + 1 + 1; ++i) {
            // With half 2 and selection 0, row 0 is item -3. Wrapping turns that into 57 for 60
            // items; without wrapping it is skipped by the range check.
            int itemPos = mSelectPosition - (mHalfScrollItemCount + 1) + i;
            if (mWrapWheel) {
                itemPos = (itemPos + count) % count;
            }
            if (0 <= itemPos && itemPos < count) {
                String itemText = new StringBuilder().append(mSelectList.get(itemPos)).append(mNumberText).toString();
                // Each value is drawn with the mNumberText suffix, shifted inside the widest
                // value's width by the item gravity.
                canvas.drawText(itemText, xPos + measureTextWidthOffset(mSelectPaint, itemText), yPos + yMeasureOffset, mSelectPaint);
            }
            yPos += mItemHeight;
        }
        canvas.restore();
    }

    /**
     * Returns the selected index and the y of the first row, relative to the content top. For
     * example, offset -250 with 100 px rows gives index 2 and y (-50 - 100) = -150. Without
     * wrapping, an offset dragged past either end can give an index outside the list.
     */
    private int[] computeSelectPosition(int offset) {
        int selectOffset = mItemHeight;
        int selectPos = -offset / selectOffset;
        int yPos = (offset % selectOffset) - selectOffset;
        if (mWrapWheel) {
            while (selectPos < 0) {
                selectPos += mSelectList.size();
            }
            while (selectPos >= mSelectList.size()) {
                selectPos -= mSelectList.size();
            }
        }
        return new int[]{selectPos, yPos};
    }

    /**
     * Half the total visible height: 5 rows of 100 px give (400 + 100) / 2 = 250.
     */
    private void setScrollInfo() {
        setFadingEdgeLength((mHalfScrollItemCount * 2 * mItemHeight + mItemHeight) / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // super.onMeasure supplies the defaults; the stored size is then replaced for any axis
        // whose spec is not EXACTLY.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mSelfHeight = getMeasuredHeight();
        mSelfWidth = getMeasuredWidth();
        // The content width is the widest value plus the label and gap. For AT_MOST it is clamped
        // to the spec size before padding is added, and the result is never below the minimum
        // width.
        if (widthMode != MeasureSpec.EXACTLY) {
            int maxWidth = measureScrollItemWidth();
            if (!TextUtils.isEmpty(mPickerTextStr)) {
                maxWidth += (int) mPickerPaint.measureText(mPickerTextStr) + mScrollItemGap;
            }
            if (widthMode == MeasureSpec.AT_MOST) {
                mSelfWidth = Math.min(maxWidth, MeasureSpec.getSize(widthMeasureSpec));
            } else {
                mSelfWidth = maxWidth;
            }
            mSelfWidth += getPaddingLeft() + getPaddingRight();
            mSelfWidth = Math.max(getMinimumWidth(), mSelfWidth);
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            int maxHeight = measureScrollItemHeight();
            if (heightMode == MeasureSpec.AT_MOST) {
                mSelfHeight = Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
            } else {
                mSelfHeight = maxHeight;
            }
            mSelfHeight += getPaddingTop() + getPaddingBottom();
            mSelfHeight = Math.max(getMinimumHeight(), mSelfHeight);
        } else {
            // Under an exact height with no defined row height, rows split the height evenly, for
            // example 500 / 5 = 100.
            if (!mItemHeightDefined) {
                if (mItemCount > 0) {
                    mItemHeight = mSelfHeight / mItemCount;
                }
            }
        }
        log("onMeasure selfWidth[" + mSelfWidth + "] selfHeight[" + mSelfHeight + "]");
        log("onMeasure mItemHeight[" + mItemHeight + "]");
        mItemHeight = Math.max(0, mItemHeight);
        setMeasuredDimension(mSelfWidth, mSelfHeight);
    }

    /**
     * The widest value plus suffix, measured with both the scroll and selected paints so either
     * style fits. Every draw and every drawn row call this, so its cost grows with the list
     * length.
     */
    private int measureScrollItemWidth() {
        int maxWidth = 0;
        for (String s : mSelectList) {
            String text = s + mNumberText;
            maxWidth = Math.max(maxWidth, (int) mScrollItemPaint.measureText(text));
            maxWidth = Math.max(maxWidth, (int) mSelectItemPaint.measureText(text));
        }
        log("measureScrollItemWidth : " + maxWidth);
        return maxWidth;
    }

    private int measureScrollItemHeight() {
        // The row height is derived from the taller text of the two paints, and only when there
        // are at least two values and no height was set.
        if (!mItemHeightDefined) {
            if (mSelectList.size() > 1) {
                final float scrollItemTextHeight = Math.abs(mScrollItemPaint.descent() - mScrollItemPaint.ascent());
                final float selectItemTextHeight = Math.abs(mSelectItemPaint.descent() - mSelectItemPaint.ascent());
                mItemHeight = (int) Math.max(scrollItemTextHeight, selectItemTextHeight);
            }
        }
        log("measureScrollItemHeight mItemHeight [" + mItemHeight + "]");
        return mItemCount * mItemHeight;
    }

    /**
     * Baseline offset inside a row: the text box is centered, then the ascent is added. For
     * example, a 100 px row with ascent -40 and descent 10 gives (100 - 50) / 2 + 40 = 65. The
     * result never goes below 0.
     */
    private int measureTextHeightOffset(Paint mPaint) {
        if (mPaint == null) {
            return 0;
        }
        final int textHeight = (int) Math.abs(mPaint.descent() - mPaint.ascent());
        int diff = (mItemHeight - textHeight) / 2;
        diff += (int) Math.abs(mPaint.ascent());
        return Math.max(diff, 0);
    }

    private int measureTextWidthOffset(Paint mSelectPaint, String itemName) {
        if (mSelectPaint == null || TextUtils.isEmpty(itemName)) {
            return 0;
        }
        final int totalWidth = measureScrollItemWidth();
        final int textSize = (int) mSelectPaint.measureText(itemName);
        int offset = 0;
        // LEFT keeps 0, RIGHT right-aligns, and any other gravity centers within the widest width.
        switch (mItemGravity) {
            case Gravity.LEFT: {
            }
            break;
            case Gravity.RIGHT: {
                offset = totalWidth - textSize;
            }
            break;
            default: {
                offset = (totalWidth - textSize) / 2;
            }
            break;
        }
        return Math.abs(offset);
    }

    /**
     * The listener gets the old text first, then the new one; subclasses can override this to
     * react to every change.
     */
    protected void onSelectChanged(int destPos, String destSelectText, String oldSelectText) {
        if (mListener != null) {
            log("onSelectChanged, desPos:" + destPos + " old:" + mSelectItemText + " new:" + destSelectText);
            mListener.onChanged(oldSelectText, destSelectText);
        }
    }

    public static interface OnScrollListener {
        /**
         * Values stored in mScrollState; the view moves between them in onTouchEvent and
         * computeScroll.
         */
        public static final int SCROLL_STATE_IDLE = 0;
        public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
        public static final int SCROLL_STATE_FLING = 2;

        void onScrollStateChange(ScrollTimePicker picker, int scrollState);
    }

    /**
     * Receives the previous and new selected texts when the selection changes.
     */
    public static interface OnChangedListener {
        void onChanged(final String oldValue, final String newValue);
    }

    /**
     * All debug output uses the fixed tag through LogUtils.debug.
     */
    private void log(String message) {
        LogUtils.debug("Updater/ScrollTimePicker", message);
    }
}
