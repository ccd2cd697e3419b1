/*
 * A ViewGroup that wraps a single child as tip content and draws a filled triangular arrow on one
 * side of it. The constructor reads the arrow direction, arrow size, color and content background
 * from styled attributes. onMeasure adds arrowHeight along the arrow's axis, onLayout shifts the
 * child by arrowHeight when the arrow is on the top or left, and dispatchDraw paints the arrow
 * after the child so it lies on top. computeArrowAnchor and offsetArrowPoint together give the
 * arrow tip that drawArrow uses, and each setter stores its value and requests a new layout.
 */
package com.galsanex.helptips;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.evmerel.updater.R;

/**
 * Tips
 * <p>
 * 描述：必须保证layout有且只有一个childView
 */
public class BbkTipsLayout extends ViewGroup {
    /**
     * Only Gravity.TOP, LEFT, BOTTOM and RIGHT are handled by the switches; any other value
     * reserves no arrow space, leaves the anchor at (0,0) and draws an empty path.
     */
    private int gravity; // 箭头方向
    private int arrowWidth; // 箭头宽度
    /**
     * Depth of the arrow in pixels from its base to its tip; onMeasure and onLayout reserve
     * exactly this much room beside the child.
     */
    private int arrowHeight; // 箭头高度
    private int backgroundColor; // 背景色
    /**
     * Shift of the tip along the side the arrow sits on: added to x for TOP and BOTTOM, to y for
     * LEFT and RIGHT. Only drawing uses it, not measuring or layout.
     */
    private float arrowOffset = 0; // 偏移量
    /**
     * Stays null when the attribute is absent; otherwise applyContentStyle tints it with
     * backgroundColor and sets it on the child.
     */
    private Drawable contentBackground = null; // 内容背景
    /**
     * Paint and path are reused on every draw, and drawArrow resets the path before building the
     * triangle.
     */
    private Paint arrowPaint = new Paint();
    private Path arrowPath = new Path();
    private View tipsContent = null;

    public BbkTipsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.BbkHelpTipsStyle);
    }

    public BbkTipsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.BbkHelpTips);
    }

    /**
     * Defaults when attributes are missing: gravity TOP, arrow width, height and color 0, and no
     * content background.
     */
    public BbkTipsLayout(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BbkHelpTips,
                defStyleAttr, defStyleRes);
        gravity = a.getInt(R.styleable.BbkHelpTips_android_gravity, Gravity.TOP);
        arrowWidth = a.getDimensionPixelSize(R.styleable.BbkHelpTips_tipsArrowWidth, 0);
        arrowHeight = a.getDimensionPixelSize(R.styleable.BbkHelpTips_tipsArrowHeight, 0);
        backgroundColor = a.getColor(R.styleable.BbkHelpTips_tipsBackgroundColor, 0);
        contentBackground = a.getDrawable(R.styleable.BbkHelpTips_tipsContentBackground);
        a.recycle();
    }


    /**
     * 计算箭头所指锚点坐标，原点在childView左上角
     */
    protected PointF computeArrowAnchor() {
        // Example with a 200x80 child: TOP gives (100,0) and LEFT gives (0,40). BOTTOM and RIGHT
        // use this layout's own measured size, so with arrowHeight 20 and no padding BOTTOM gives
        // (100,100).
        PointF offset = new PointF(0f, 0f);
        View child = this.getChildAt(0);
        if (null == child) {
            return offset;
        }

        int childW = child.getMeasuredWidth();
        int childH = child.getMeasuredHeight();
        switch (gravity)
        {
            case Gravity.TOP:
                offset.x = childW / 2.0f;
                offset.y = 0;
                break;
            case Gravity.LEFT:
                offset.x = 0;
                offset.y = childH / 2.0f;
                break;
            case Gravity.BOTTOM:
                offset.x = childW / 2.0f;
                offset.y = getMeasuredHeight();
                break;
            case Gravity.RIGHT:
                offset.x = getMeasuredWidth();
                offset.y = childH / 2.0f;
                break;
        }
        return offset;
    }

    /**
     * 计算箭头顶点坐标
     */
    public PointF getArrowTopPoint() {
        // Each call returns a new point. Example: TOP, child width 200, offset 30 gives (130,0).
        return offsetArrowPoint(computeArrowAnchor());
    }

    /**
     * 对箭头锚点坐标做偏移
     */
    protected PointF offsetArrowPoint(PointF point) {
        // Changes the passed point in place and returns that same object.
        switch (gravity)
        {
            case Gravity.TOP:
            case Gravity.BOTTOM:
                point.x += arrowOffset;
                break;
            case Gravity.LEFT:
            case Gravity.RIGHT:
                point.y += arrowOffset;
                break;
        }
        return point;
    }

    /**
     * 绘制箭头
     */
    protected void drawArrow(Canvas canvas) {

        Log.d("BbkTipsLayout", "drawArrow mGravity:" + gravity + " mArrowWidth: " + arrowWidth
                + " mArrowHeight:" + arrowHeight + " mArrowTopOffset:" + arrowOffset);
        // Color is set on every draw, so a value changed through setBackgroundColor is picked up
        // on the next frame.
        arrowPaint.setColor(backgroundColor);
        arrowPaint.setAntiAlias(true);

        // 绘制箭头
        arrowPath.reset();
        View child = this.getChildAt(0);
        if (null == child) {
            return;
        }
        int childW = child.getMeasuredWidth();
        int childH = child.getMeasuredHeight();
        // The tip comes from the same anchor and offset math that getArrowTopPoint exposes to
        // callers.
        PointF anchor = getArrowTopPoint(); // 箭头顶点

        switch (gravity)
        {
            // Base corners lie on y = arrowHeight, half of arrowWidth either side of the tip.
            // arrowWidth / 2 is integer division, so a width of 15 gives 7 on each side.
            case Gravity.TOP:
                 // triangle
                arrowPath.moveTo(anchor.x - arrowWidth / 2, arrowHeight);
                arrowPath.lineTo( anchor.x, anchor.y);
                arrowPath.lineTo( anchor.x + arrowWidth / 2, arrowHeight);

                break;
            case Gravity.LEFT:
                arrowPath.moveTo(arrowHeight, anchor.y - arrowWidth / 2);
                arrowPath.lineTo( anchor.x, anchor.y);
                arrowPath.lineTo( arrowHeight, anchor.y + arrowWidth / 2);
                break;
            // The base sits on y = childH, while the tip's y is this layout's measured height.
            case Gravity.BOTTOM:
                arrowPath.moveTo(anchor.x - arrowWidth / 2, childH);
                arrowPath.lineTo( anchor.x, anchor.y);
                arrowPath.lineTo( anchor.x + arrowWidth / 2, childH);
                break;
            // The base sits on x = childW, while the tip's x is this layout's measured width.
            case Gravity.RIGHT:
                arrowPath.moveTo(childW, anchor.y - arrowWidth / 2);
                arrowPath.lineTo( anchor.x, anchor.y);
                arrowPath.lineTo( childW, anchor.y + arrowWidth / 2);
                break;
        }
        canvas.drawPath(arrowPath, arrowPaint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the arrow is painted over the content.
        super.dispatchDraw(canvas);
        drawArrow(canvas);
    }


    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;

        applyContentStyle();
        requestLayout();
    }

    public void setArrowWidth(int arrowWidth) {
        this.arrowWidth = arrowWidth;

        requestLayout();
    }

    public void setArrowHeight(int arrowHeight) {
        this.arrowHeight = arrowHeight;

        requestLayout();
    }

    public int getArrowWidth() {
        return arrowWidth;
    }

    public int getArrowHeight() {
        return arrowHeight;
    }

    public void setArrowGravity(int gravity) {
        this.gravity = gravity;

        requestLayout();
    }

    public void setArrowOffset(float arrowOffset) {
        this.arrowOffset = arrowOffset;

        requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only child 0 is measured and placed; with no child the layout measures 0x0.
        View child = this.getChildAt(0);
        if (null == child) {
            setMeasuredDimension(0, 0);
            return;
        }

        // 必须保证childView仅有一个！
        measureChild(child, widthMeasureSpec, heightMeasureSpec);
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        int childState = child.getMeasuredState();
        int measuredWidth = 0, measuredHeight = 0;

        childState = View.combineMeasuredStates(0, childState);

        measuredWidth = childWidth + this.getPaddingLeft() + this.getPaddingRight();
        measuredHeight = childHeight + this.getPaddingTop() + this.getPaddingBottom();

        // 如果箭头方向在上下，高度加上箭头高度
        // 如果箭头方向在左右，宽度加上箭头高度（这个指高度而不是宽度）
        switch (gravity) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
                measuredWidth += arrowHeight;
                break;
            case Gravity.TOP:
            case Gravity.BOTTOM:
                measuredHeight += arrowHeight;
                break;
        }

        // resolveSizeAndState limits each size to its spec and marks the state as too small when
        // an AT_MOST bound cuts the desired size.
        setMeasuredDimension(
                resolveSizeAndState(measuredWidth, widthMeasureSpec, childState),
                resolveSizeAndState(measuredHeight,
                        heightMeasureSpec, childState));

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = this.getChildAt(0);
        if (null == child) {
            return;
        }

        Log.d("BbkTipsLayout", "onLayout mGravity:" + gravity);
        // The child starts at the padding. BOTTOM and RIGHT keep this position because their arrow
        // space lies past the child's far edge.
        int childLeft = this.getPaddingLeft();
        int childTop = this.getPaddingTop();
        int childRight = childLeft + child.getMeasuredWidth();
        int childBottom = childTop + child.getMeasuredHeight();

        // 如果箭头方向在上，需增加top
        // 如果箭头方向在左，需增加left
        switch (gravity)
        {
            // Example: paddingTop 8, arrowHeight 20, child height 80 puts the child's top at 28
            // and its bottom at 108.
            case Gravity.TOP:
                childTop += arrowHeight;
                childBottom = childTop + child.getMeasuredHeight();
                break;
            case Gravity.LEFT:
                childLeft += arrowHeight;
                childRight = childLeft + child.getMeasuredWidth();
                break;
        }

        child.layout(childLeft, childTop, childRight, childBottom);
    }

    public Size getContentSize(){
        // Also caches child 0 in tipsContent. Its current measured width and height are passed
        // straight to measure() as the spec arguments, and the size read afterwards is returned.
        // Returns null when there is no child.
        tipsContent = this.getChildAt(0);
        if (tipsContent != null) {
            tipsContent.measure(tipsContent.getMeasuredWidth(), tipsContent.getMeasuredHeight());
            return new Size(tipsContent.getMeasuredWidth(), tipsContent.getMeasuredHeight());
        }

        return null;
    }

    public void applyContentStyle()
    {
        // Has an effect only once a child exists and contentBackground is non-null, so calling it
        // before the child is added leaves the content without a background.
        tipsContent = this.getChildAt(0);
        Log.d("BbkTipsLayout", "BbkTipsLayout mTipsContent: " + tipsContent);
        if (tipsContent != null) {
            if (contentBackground != null) {
                contentBackground.setTint(backgroundColor);
                tipsContent.setBackground(contentBackground);
            }
        }
    }

}
