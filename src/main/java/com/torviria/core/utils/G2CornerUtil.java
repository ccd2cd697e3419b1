/*
 * Builds rounded-rectangle Paths whose corners ease into the straight edges, and applies them to
 * View outlines, Outlines and Canvases. The Path overloads all lead to one builder that draws each
 * rounded corner as a cubic, a short circular arc and a mirrored cubic. When the rectangle is too
 * small for that shape, it hands off to a plain quarter-arc builder. The View setters install
 * ViewOutlineProviders that rebuild the outline from the view's current size. The Canvas and
 * Outline helpers look up extra platform methods by reflection and cache them in static fields.
 * Most of them fall back to the standard API when a lookup finds nothing.
 */
package com.torviria.core.utils;

import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import java.lang.reflect.Method;

/**
 * G2Corner圆角工具
 */
public class G2CornerUtil {

    /**
     * 短边大于 radius * DEFAULT_RADIUS 时使用常规控制参数，否则使用小尺寸参数
     */
    public static final float DEFAULT_RADIUS = 2.6f;
    /**
     * These are multiplied by the radius to shift the cubic control points next to each arc. For
     * radius 10 they give cornerControlX = -0.13 and cornerControlY = 6.1. They are used only when
     * the short side exceeds radius * DEFAULT_RADIUS.
     */
    public static final float CONTROL_X = -0.013f;
    public static final float CONTROL_Y = 0.61f;


    /**
     * The small set applies when the short side is at most radius * 2.6 but radius * 2.2 still
     * fits in both sides. For radius 10, a 24x24 rect uses this set: controls -0.08 and 4, and
     * edge offset 11. A 21-wide rect falls back to the plain path.
     */
    public static final float DEFAULT_RADIUS_SMALL = 2.2f;
    public static final float CONTROL_X_SMALL = -0.008f;
    public static final float CONTROL_Y_SMALL = 0.4f;

    /**
     * The property is read once, when the class is initialized, so later changes to it are not
     * seen in this process. Only the value 1 enables the reflective call in setPathG2Style.
     */
    public static final boolean G2_PATH_STYLE = VSystemPropertiesUtils.get("com.torviria.debug.g2path.style", 0) == 1;

    // 平滑角半径参数。越大弧线与中间段转变越平滑
    public static final float SMOOTH_RADIUS = 1.3f;

    // 平滑角半径参数（小尺寸）
    public static final float SMOOTH_RADIUS_SMALL = 1.1f;

    /**
     * 圆角弧度的起始点角度
     */
    public static final float SMOOTH_ANGLE = 25.0f;

    /**
     * 圆角弧度的起始点到终点的角度大小
     */
    public static final float SWEEP_ANGLE = 40.0f;

    public static final float G2_RADIUS_SCALE = 1.0f;

    // 25度对应的弧度
    public static final double ANGLE_COS_25 = Math.cos(0.4363323129985824);
    /**
     * These give the arc endpoints' offsets from the corner. For radius 10, 10 - 10*cos is about
     * 0.94 and 10 - 10*sin is about 5.77.
     */
    public static final double ANGLE_SIN_25 = Math.sin(0.4363323129985824);
    /**
     * These cached reflective handles are shared by every caller. Null means the lookup has not
     * found the method yet. Each helper repeats the lookup on every call while its field stays
     * null.
     */
    private static Method sMethodOutlineSetRoundRect = null;
    private static Method sMethodCanvasDrawG2RoundRect = null;
    private static Method sMethodCanvasDrawG2RoundRectRadii = null;
    private static Method sMethodCanvasDrawG2RoundRectF = null;
    private static Method sMethodPathAddG2RoundRect = null;
    private static Method sMethodCanvasClipG2Path = null;
    private static Method sMethodCanvasClipG2PathRegion = null;
    private static Method sMethodCanvasClipG2OutPath = null;

    /**
     * 获取G2圆角半径
     *
     * @param radius              半径
     * @param g2WindowCornerRadio 半径调整因子，当前未使用
     * @return 取整后的半径
     */
    public static int getG2Radius(float radius, float g2WindowCornerRadio) {
        // The cast truncates toward zero, so 12.9 gives 12 and -1.5 gives -1.
        return (int) radius;
    }

    /**
     * 获取G2圆角半径
     *
     * @param radius 半径
     * @return 取整后的半径
     */
    public static int getG2Radius(float radius) {
        return getG2Radius(radius, 1.0f);
    }

    /**
     * 获取四角都为圆角的矩形路径
     *
     * @param width  宽度
     * @param height 高度
     * @param radius 半径
     * @return
     */
    public static Path getG2RoundConerPath(float width, float height, float radius) {
        // Starts at origin (0,0), always allocates a new Path and rounds all four corners.
        return getG2RoundConerPath(null, 0, 0, width, height, radius, true, true, true, true);
    }

    /**
     * 获取圆角矩形（上下标注可设置）
     *
     * @param width       宽度
     * @param height      高度
     * @param radius      半径
     * @param topRound    上是否圆角
     * @param bottomRound 下是否圆角
     * @return
     */
    public static Path getG2RoundConerPath(float width, float height, float radius, boolean topRound, boolean bottomRound) {
        // The one topRound flag controls both top corners, and bottomRound controls both bottom
        // corners.
        return getG2RoundConerPath(null, 0,
                0, width, height, radius,
                topRound, topRound,
                bottomRound, bottomRound);
    }

    /**
     * 获取圆角矩形（上下标注可设置）
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param radius      半径
     * @param topRound    上是否圆角
     * @param bottomRound 下是否圆角
     * @return
     */
    public static Path getG2RoundConerPath(float left, float top, float right, float bottom, float radius, boolean topRound, boolean bottomRound) {
        // Same as the width/height form, but placed at the given bounds rather than at the origin.
        return getG2RoundConerPath(null, left, top, right, bottom,
                radius, topRound, topRound, bottomRound, bottomRound);
    }

    /**
     * 获取四角都为圆角的矩形路径
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param radius 半径
     * @return
     */
    public static Path getG2RoundConerPath(float left, float top, float right, float bottom, float radius) {
        return getG2RoundConerPath(null, left, top, right, bottom, radius, true, true, true, true);
    }

    /**
     * 获取圆角矩形（左上、右上、右下、左下可设置）
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param radius               半径
     * @param topLeftRound         左上是否圆角
     * @param topRightRound        右上是否圆角
     * @param bottomRightRound     右下是否圆角
     * @param bottomLeftRound      左下是否圆角
     * @return
     */
    public static Path getG2RoundConerPath(float left, float top, float right, float bottom, float radius,
                                           boolean topLeftRound, boolean topRightRound, boolean bottomRightRound, boolean bottomLeftRound) {
        return getG2RoundConerPath(null, left, top, right, bottom,
                radius, topLeftRound, topRightRound, bottomRightRound, bottomLeftRound);
    }

    /**
     * The given path is reset and refilled, so the caller gets back the same instance with its old
     * contours discarded.
     */
    public static Path getG2RoundConerPath(Path path, float width, float height, float radius) {
        return getG2RoundConerPath(path, 0, 0, width, height, radius, true, true, true, true);
    }

    /**
     * 获取圆角矩形（左上、右上、右下、左下可设置），方向为顺时针
     *
     * @param path
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param radius
     * @param topLeftRound
     * @param topRightRound
     * @param bottomRightRound
     * @param bottomLeftRound
     * @return
     */
    public static Path getG2RoundRectPath(Path path, float left, float top, float right, float bottom, float radius,
                                          boolean topLeftRound, boolean topRightRound, boolean bottomRightRound, boolean bottomLeftRound) {
        // The direction is fixed to clockwise here.
        return getG2RoundRectPath(path, left, top, right, bottom, radius,
                topLeftRound, topRightRound, bottomRightRound, bottomLeftRound, Path.Direction.CW);
    }

    /**
     * 获取圆角矩形（左上、右上、右下、左下可设置）
     *
     * @param path
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param radius
     * @param topLeftRound
     * @param topRightRound
     * @param bottomRightRound
     * @param bottomLeftRound
     * @param direction        路径方向，当前未使用
     * @return
     */
    public static Path getG2RoundRectPath(Path path, float left, float top, float right, float bottom, float radius,
                                          boolean topLeftRound, boolean topRightRound, boolean bottomRightRound, boolean bottomLeftRound, Path.Direction direction) {
        // The result is the same clockwise path that getG2RoundConerPath builds.
        return getG2RoundConerPath(path, left, top, right, bottom,
                radius, topLeftRound, topRightRound, bottomRightRound, bottomLeftRound);
    }

    /**
     * 获取圆角矩形（左上、右上、右下、左下可设置）, path -> smoothPath this is g2 style path
     *
     * @param smoothPath
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param radius              半径
     * @param topLeftRound        左上是否圆角
     * @param topRightRound       右上是否圆角
     * @param bottomRightRound    右下是否圆角
     * @param bottomLeftRound     左下是否圆角
     * @return
     */
    public static Path getG2RoundConerPath(Path smoothPath, float left, float top, float right, float bottom, float radius,
                                           boolean topLeftRound, boolean topRightRound, boolean bottomRightRound, boolean bottomLeftRound) {
        // Reusing the caller's Path avoids an allocation per call. Without the reset, the new
        // contour would be appended to whatever the path already held.
        if (smoothPath == null) {
            smoothPath = new Path();
        } else {
            smoothPath.reset();
        }

        final float width = right - left;
        final float height = bottom - top;
        // A negative size returns an empty path, not null. Zero size passes this check and then
        // takes the plain-corner branch below whenever radius is positive.
        if (width < 0 || height < 0) {
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.i("getG2RoundConerPath is  null");
            }
            return smoothPath;
        }
        // The eased corner needs about 2.2 radii per side. With radius 10 and width 21, 22 > 21,
        // so the plain quarter-arc path is used, and it clamps the radius to half the short side.
        if (radius * DEFAULT_RADIUS_SMALL > width || radius * DEFAULT_RADIUS_SMALL > height) {
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.i("Return to normal rounded corners, g2 corner path radius max is " + radius);
            }
            return getNormalCornerPath(smoothPath, left, top, right, bottom, radius, topLeftRound,
                    topRightRound, bottomRightRound, bottomLeftRound);
        }

        // 圆弧起止点相对角点的偏移
        float arcPathX = (float) (radius - radius * ANGLE_COS_25);
        // Both values are measured from the corner of the radius-sized circle. With radius 10, the
        // arc start sits 0.94 in from the side and 5.77 along it, so arcPathX ≈ 0.94 and arcPathY
        // ≈ 5.77.
        float arcPathY = (float) (radius - radius * ANGLE_SIN_25);
        // 圆角控制点
        float cornerControlX = radius * CONTROL_X_SMALL;
        // These start as the small-size values and are replaced below for larger rects.
        // shortSmoothRadius is the distance from each corner at which the straight edge ends.
        float cornerControlY = radius * CONTROL_Y_SMALL;

        // 边直
        float shortSmoothRadius = radius * SMOOTH_RADIUS_SMALL;
        // With radius 10 the threshold is 26. A 100x100 rect switches to cornerControlY = 6.1 and
        // shortSmoothRadius = 13, while a 24x24 rect keeps 4 and 11.
        if (Math.min(width, height) > radius * DEFAULT_RADIUS) {
            // 边长较大时使用常规参数
            cornerControlX = radius * CONTROL_X;
            cornerControlY = radius * CONTROL_Y;
            shortSmoothRadius = radius * SMOOTH_RADIUS;
        }
        // 从左边起点开始
        smoothPath.moveTo(left, top + shortSmoothRadius);

        // The outline runs clockwise from the left edge: top-left, top edge, top-right, right
        // edge, bottom-right, bottom edge, bottom-left, then back up the left edge. Each rounded
        // corner is a cubic into an arc, then a cubic out of it.
        if (topLeftRound) {
            // The curve runs from the edge point (left, top+shortSmoothRadius) to the arc start
            // (left+arcPathX, top+arcPathY). For radius 10 that is (left+0.94, top+5.77). Its
            // second control point is nudged sideways by cornerControlX.
            smoothPath.cubicTo(left, top + shortSmoothRadius - cornerControlY, left + arcPathX - cornerControlX, top + arcPathY, left + arcPathX, top + arcPathY);
            // The arc spans 205° to 245° on the circle centred one radius inside the corner,
            // symmetric about the 225° diagonal. Because the cubic ends exactly at the arc start,
            // arcTo's joining line has zero length.
            smoothPath.arcTo(new RectF(left, top, left + radius * 2, top + radius * 2), 180 + SMOOTH_ANGLE, SWEEP_ANGLE);
            // The arc ends at (left+arcPathY, top+arcPathX), with the x and y offsets swapped.
            // This cubic mirrors the first one across the diagonal and ends on the top edge at
            // left+shortSmoothRadius.
            smoothPath.cubicTo(left + arcPathY, top + arcPathX - cornerControlX, left + shortSmoothRadius - cornerControlY, top, left + shortSmoothRadius, top);
        } else {
            // For a square corner, the path goes to the corner point and back out to the edge
            // offset, so the following straight segment starts where a rounded corner would have
            // ended.
            smoothPath.lineTo(left, top);
            smoothPath.lineTo(left + shortSmoothRadius, top);
        }

        // Straight top edge between the two corner regions; each side loses shortSmoothRadius at
        // each end.
        smoothPath.lineTo(right - shortSmoothRadius, top);
        if (topRightRound) {
            // Same construction as the top-left corner, rotated 90°: the arc covers 295° to 335°,
            // and the offsets are applied from the right/top sides.
            smoothPath.cubicTo(right - shortSmoothRadius + cornerControlY, top, right - arcPathY, top + arcPathX - cornerControlX, right - arcPathY, top + arcPathX);
            smoothPath.arcTo(new RectF(right - radius * 2, top, right, top + radius * 2), 270 + SMOOTH_ANGLE, SWEEP_ANGLE);
            smoothPath.cubicTo(right - arcPathX + cornerControlX, top + arcPathY, right, top + shortSmoothRadius - cornerControlY, right, top + shortSmoothRadius);
        } else {
            smoothPath.lineTo(right, top);
            smoothPath.lineTo(right, top + shortSmoothRadius);
        }

        smoothPath.lineTo(right, bottom - shortSmoothRadius);
        // The arc covers 25° to 65° on the circle inset from the bottom-right corner, with the
        // cubics again mirrored about the diagonal.
        if (bottomRightRound) {
            smoothPath.cubicTo(right, bottom - shortSmoothRadius + cornerControlY, right - arcPathX + cornerControlX, bottom - arcPathY, right - arcPathX, bottom - arcPathY);
            smoothPath.arcTo(new RectF(right - radius * 2, bottom - radius * 2, right, bottom), SMOOTH_ANGLE, SWEEP_ANGLE);
            smoothPath.cubicTo(right - arcPathY, bottom - arcPathX + cornerControlX, right - shortSmoothRadius + cornerControlY, bottom, right - shortSmoothRadius, bottom);
        } else {
            smoothPath.lineTo(right, bottom);
            smoothPath.lineTo(right - shortSmoothRadius, bottom);
        }

        smoothPath.lineTo(left + shortSmoothRadius, bottom);
        // The arc covers 115° to 155° on the circle inset from the bottom-left corner, then the
        // path climbs back to the left-edge start point.
        if (bottomLeftRound) {
            smoothPath.cubicTo(left + shortSmoothRadius - cornerControlY, bottom, left + arcPathY, bottom - arcPathX + cornerControlX, left + arcPathY, bottom - arcPathX);
            smoothPath.arcTo(new RectF(left, bottom - radius * 2, left + radius * 2, bottom), 90 + SMOOTH_ANGLE, SWEEP_ANGLE);
            smoothPath.cubicTo(left + arcPathX - cornerControlX, bottom - arcPathY, left, bottom - shortSmoothRadius + cornerControlY, left, bottom - shortSmoothRadius);
        } else {
            smoothPath.lineTo(left, bottom);
            smoothPath.lineTo(left, bottom - shortSmoothRadius);
        }

        // Returns to the moveTo point before closing, so close() adds no extra segment.
        smoothPath.lineTo(left, top + shortSmoothRadius);
        smoothPath.close();
        // Both builders apply the optional style flag to the finished path. It has no effect
        // unless G2_PATH_STYLE is on.
        setPathG2Style(smoothPath, true);
        return smoothPath;
    }

    /**
     * 普通圆角路径
     */
    public static Path getNormalCornerPath(Path smoothPath, float left, float top, float right, float bottom, float radius,
                                           boolean topLeftRound, boolean topRightRound, boolean bottomRightRound, boolean bottomLeftRound) {
        // Same reuse-or-allocate rule as the eased builder: a passed path is reset and refilled.
        if (smoothPath == null) {
            smoothPath = new Path();
        } else {
            smoothPath.reset();
        }

        // The sizes are truncated to int, so a 40.9-wide rect is treated as 40 wide in the radius
        // check below. The drawing still uses the float bounds.
        int width = (int) (right - left);
        int height = (int) (bottom - top);
        if (width < 0 || height < 0) {
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.i("getNormalCornerPath is  null");
            }
            // Here a negative size yields null instead of an empty path.
            return null;
        }
        // 圆角超过半边长时取短边的一半
        if (radius * 2 > width || radius * 2 > height) {
            // The radius is clamped to half the short side. Radius 30 in a 40x100 rect becomes 20,
            // which gives a fully rounded short end.
            radius = Math.min(width, height) / 2f;
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.i("normal corner path radius max is " + radius);
            }
        }

        // The plain path starts on the left edge one radius below the top and runs clockwise, like
        // the eased path.
        smoothPath.moveTo(left, top + radius);

        // 左上
        if (topLeftRound) {
            // Each rounded corner is a 90° arc in a 2r square at that corner. arcTo's joining line
            // has zero length because the path already sits at the arc start.
            smoothPath.arcTo(new RectF(left, top, left + radius * 2, top + radius * 2), 180, 90);
        } else {
            smoothPath.lineTo(left, top);
            smoothPath.lineTo(left + radius, top);
        }

        smoothPath.lineTo(right - radius, top);
        // 右上
        if (topRightRound) {
            smoothPath.arcTo(new RectF(right - radius * 2, top, right, top + radius * 2), 270, 90);
        } else {
            smoothPath.lineTo(right, top);
            smoothPath.lineTo(right, top + radius);
        }

        smoothPath.lineTo(right, bottom - radius);
        // 右下
        if (bottomRightRound) {
            smoothPath.arcTo(new RectF(right - radius * 2, bottom - radius * 2, right, bottom), 0, 90);
        } else {
            smoothPath.lineTo(right, bottom);
            smoothPath.lineTo(right - radius, bottom);
        }

        smoothPath.lineTo(left + radius, bottom);
        // 左下
        if (bottomLeftRound) {
            smoothPath.arcTo(new RectF(left, bottom - radius * 2, left + radius * 2, bottom), 90, 90);
        } else {
            smoothPath.lineTo(left, bottom);
            smoothPath.lineTo(left, bottom - radius);

        }
        // Closes back at the start point, one radius below the top of the left edge.
        smoothPath.lineTo(left, top + radius);
        smoothPath.close();
        setPathG2Style(smoothPath, true);
        return smoothPath;
    }

    /**
     * 设置View的G2圆角轮廓（四角都为圆角，尺寸取View宽高）
     *
     * @param view
     * @param radius 半径
     * @return 是否设置成功
     */
    public static boolean setViewG2Corner(View view, float radius) {
        // Zero width and height mean the outline follows the view's size each time it is queried.
        return setViewG2Corner(view, 0, 0, radius, true, true, true, true);
    }

    /**
     * 设置View的G2圆角轮廓（四角都为圆角）
     *
     * @param view
     * @param width  宽度，小于等于0时取View宽度
     * @param height 高度，小于等于0时取View高度
     * @param radius 半径
     * @return 是否设置成功
     */
    public static boolean setViewG2Corner(View view, float width, float height, float radius) {
        return setViewG2Corner(view, width, height, radius, true, true, true, true);
    }

    /**
     * 设置View的G2圆角轮廓（尺寸取View宽高）
     *
     * @param view
     * @param radius            半径
     * @param leftTopCorner     左上是否圆角
     * @param rightTopCorner    右上是否圆角
     * @param rightBottomCorner 右下是否圆角
     * @param leftBottomCorner  左下是否圆角
     * @return 是否设置成功
     */
    public static boolean setViewG2Corner(View view, float radius, boolean leftTopCorner, boolean rightTopCorner,
                                          boolean rightBottomCorner, boolean leftBottomCorner) {
        return setViewG2Corner(view, 0, 0, radius, leftTopCorner, rightTopCorner, rightBottomCorner, leftBottomCorner);
    }

    /**
     * 设置View的G2圆角轮廓，低于Android 13或路径为空时使用普通圆角
     *
     * @param view
     * @param width             宽度，小于等于0时取View宽度
     * @param height            高度，小于等于0时取View高度
     * @param radius            半径
     * @param leftTopCorner     左上是否圆角
     * @param rightTopCorner    右上是否圆角
     * @param rightBottomCorner 右下是否圆角
     * @param leftBottomCorner  左下是否圆角
     * @return 是否设置成功
     */
    public static boolean setViewG2Corner(View view, float width, float height, float radius, boolean leftTopCorner,
                                          boolean rightTopCorner, boolean rightBottomCorner, boolean leftBottomCorner) {
        // A null view returns false and installs nothing.
        if (view == null) {
            return false;
        }
        // The provider captures the arguments. The framework calls getOutline each time the
        // outline is invalidated, so every view gets its own provider and its own G2PathCache.
        view.setOutlineProvider(new ViewOutlineProvider() {
            private G2PathCache g2PathCache = new G2PathCache();

            @Override
            public void getOutline(View view, Outline outline) {
                // The size is resolved on every call, so passing 0 follows later layout changes
                // instead of the size at install time.
                float outlineWidth = width <= 0 ? view.getWidth() : width;
                float outlineHeight = height <= 0 ? view.getHeight() : height;
                // Below API 33 (TIRAMISU), the outline is a standard round rect with the raw float
                // radius.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    outline.setRoundRect(0, 0, (int) outlineWidth, (int) outlineHeight, radius);
                    return;
                }
                // The outline path is built in the view's local space starting at (0,0), whatever
                // the view's position.
                Path path = g2PathCache.getG2RoundConerPath(radius, 0, 0, outlineWidth, outlineHeight,
                        leftTopCorner, rightTopCorner, rightBottomCorner, leftBottomCorner);
                // An empty path from the cache falls back to the standard round rect, so the
                // outline is never set from an empty path.
                if (path.isEmpty()) {
                    outline.setRoundRect(0, 0, (int) outlineWidth, (int) outlineHeight, radius);
                    return;
                }
                outline.setPath(path);
                outline.setAlpha(0.99f);
            }
        });
        // Clipping is enabled only for a positive radius, so radius 0 or less installs the
        // provider without clipping.
        view.setClipToOutline(radius > 0);
        return true;
    }

    /**
     * 设置View的G2圆角矩形轮廓（四角都为圆角，尺寸取View宽高）
     *
     * @param view
     * @param radius 半径
     * @return 是否设置成功
     */
    public static boolean setViewG2RoundRect(View view, float radius) {
        return setViewG2RoundRect(view, 0, 0, radius, true, true, true, true);
    }

    /**
     * 设置View的G2圆角矩形轮廓，低于Android 13时使用普通圆角
     *
     * @param view
     * @param width             宽度，小于等于0时取View宽度
     * @param height            高度，小于等于0时取View高度
     * @param radius            半径
     * @param leftTopCorner     左上是否圆角
     * @param rightTopCorner    右上是否圆角
     * @param rightBottomCorner 右下是否圆角
     * @param leftBottomCorner  左下是否圆角
     * @return 是否设置成功
     */
    public static boolean setViewG2RoundRect(View view, float width, float height, float radius, boolean leftTopCorner,
                                             boolean rightTopCorner, boolean rightBottomCorner, boolean leftBottomCorner) {
        if (view == null) {
            return false;
        }
        // Works like setViewG2Corner, but the cache is switched to its round-rect mode. There is
        // no empty-path fallback on API 33 and above.
        view.setOutlineProvider(new ViewOutlineProvider() {
            private G2PathCache g2PathCache = new G2PathCache();

            @Override
            public void getOutline(View view, Outline outline) {
                float outlineWidth = width <= 0 ? view.getWidth() : width;
                float outlineHeight = height <= 0 ? view.getHeight() : height;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    outline.setRoundRect(0, 0, (int) outlineWidth, (int) outlineHeight, radius);
                    return;
                }
                // The mode is set on every getOutline call, before the path is fetched.
                g2PathCache.setG2RoundRect(true);
                outline.setPath(g2PathCache.getG2RoundConerPath(radius, 0, 0, outlineWidth, outlineHeight,
                        leftTopCorner, rightTopCorner, rightBottomCorner, leftBottomCorner));
                outline.setAlpha(0.99f);
            }
        });
        view.setClipToOutline(radius > 0);
        return true;
    }

    /**
     * 设置Canvas圆角通过G2Path
     *
     * @param canvas
     * @param path
     * @return 设置成功
     */
    public static boolean canvasClipG2Path(Canvas canvas, Path path) {
        // There is no fallback clip: false means the canvas was left unclipped and the caller must
        // clip some other way.
        if (canvas == null || path == null) {
            return false;
        }
        // The lookup runs lazily on the first call with a canvas, and again later while it still
        // finds nothing.
        if (sMethodCanvasClipG2Path == null) {
            sMethodCanvasClipG2Path = VReflectionUtils.getDeclaredMethod(canvas,
                    "clipG2Path",
                    new Class[]{Path.class});
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.d("canvasClipG2Path canvas:" + canvas +
                        ",sMethodCanvasClipG2Path" +
                        ":" + sMethodCanvasClipG2Path);
            }
        }

        // Any exception from the reflective call is swallowed and reported as false.
        try {
            if (sMethodCanvasClipG2Path != null) {
                sMethodCanvasClipG2Path.invoke(canvas, path);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 设置Canvas圆角通过G2Path
     *
     * @param canvas
     * @param path
     * @param op
     * @return 设置成功
     */
    public static boolean canvasClipG2PathRegion(Canvas canvas, Path path, Region.Op op) {
        if (canvas == null || path == null) {
            return false;
        }
        // This uses its own cache field because it looks up the clipG2Path overload that also
        // takes a Region.Op.
        if (sMethodCanvasClipG2PathRegion == null) {
            sMethodCanvasClipG2PathRegion = VReflectionUtils.getDeclaredMethod(canvas,
                    "clipG2Path",
                    new Class[]{Path.class, Region.Op.class});
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.d("canvasClipG2PathRegion canvas:" + canvas +
                        ",sMethodCanvasClipG2PathRegion" +
                        ":" + sMethodCanvasClipG2PathRegion);
            }
        }

        try {
            if (sMethodCanvasClipG2PathRegion != null) {
                sMethodCanvasClipG2PathRegion.invoke(canvas, path, op);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 设置Canvas圆角通过G2Path
     *
     * @param canvas
     * @param path
     * @return 设置成功
     */
    public static boolean canvasClipG2OutPath(Canvas canvas, Path path) {
        if (canvas == null || path == null) {
            return false;
        }
        // Same lazy lookup and no-fallback behaviour as canvasClipG2Path, for the clipG2OutPath
        // method.
        if (sMethodCanvasClipG2OutPath == null) {
            sMethodCanvasClipG2OutPath = VReflectionUtils.getDeclaredMethod(canvas,
                    "clipG2OutPath",
                    new Class[]{Path.class});
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.d("canvasClipG2OutPath canvas:" + canvas +
                        ",sMethodCanvasClipG2OutPath" +
                        ":" + sMethodCanvasClipG2OutPath);
            }
        }
        try {
            if (sMethodCanvasClipG2OutPath != null) {
                sMethodCanvasClipG2OutPath.invoke(canvas, path);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * 获取普通圆角回退时使用的半径
     *
     * @param radius              期望获取的半径
     * @param g2WindowCornerRadio 半径调整因子，当前未使用
     * @return 取整后的半径
     */
    public static int getDefaultRadiusByG2(float radius, float g2WindowCornerRadio) {
        // Truncation toward zero, so 8.6 becomes 8. Every standard-API fallback in this class
        // passes its radius through here.
        return (int) radius;
    }

    /**
     * 绘制G2圆角矩形，不支持时回退为普通圆角矩形
     *
     * @param canvas
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param corner               X方向半径
     * @param g2SurfaceCornerRadio Y方向半径
     * @param paint
     * @return 是否绘制成功
     */
    public static boolean canvasDrawG2RoundRect(Canvas canvas, float left, float top, float right, float bottom,
                                                float corner, float g2SurfaceCornerRadio, Paint paint) {
        // A null canvas returns false before any lookup, so the cache is never filled from a null
        // target.
        if (canvas == null) {
            return false;
        }
        if (sMethodCanvasDrawG2RoundRect == null) {
            sMethodCanvasDrawG2RoundRect = VReflectionUtils.getDeclaredMethod(canvas,
                    "drawG2RoundRect",
                    new Class[]{float.class, float.class, float.class, float.class,
                            float.class, float.class, Paint.class});
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.d("canvasDrawG2RoundRect canvas:" + canvas +
                        ",sMethodCanvasDrawG2RoundRect" +
                        ":" + sMethodCanvasDrawG2RoundRect);
            }
        }

        try {
            // When the reflective method exists, all seven arguments are passed unchanged.
            if (sMethodCanvasDrawG2RoundRect != null) {
                sMethodCanvasDrawG2RoundRect.invoke(canvas, left, top, right, bottom, corner, g2SurfaceCornerRadio, paint);
                return true;
            } else {
                // Without the platform method, a standard round rect is drawn with the radii
                // truncated to int, so 12.7 becomes 12.
                canvas.drawRoundRect(left, top, right, bottom, getDefaultRadiusByG2(corner, 1), getDefaultRadiusByG2(g2SurfaceCornerRadio, 1), paint);
                return true;
            }
        } catch (Exception e) {
        }
        // Only an exception reaches this point, for example one thrown during the reflective
        // invoke. Nothing is drawn in that case.
        return false;
    }

    /**
     * 绘制G2圆角矩形，不支持时回退为普通圆角矩形
     *
     * @param canvas
     * @param rect
     * @param rx                   X方向半径
     * @param g2SurfaceCornerRadio Y方向半径
     * @param paint
     * @return 是否绘制成功
     */
    public static boolean canvasDrawG2RoundRectF(Canvas canvas, RectF rect, float rx, float g2SurfaceCornerRadio, Paint paint) {
        if (canvas == null) {
            return false;
        }
        // Looks up the RectF overload separately from the float-bounds one, since the two have
        // different parameter lists.
        if (sMethodCanvasDrawG2RoundRectF == null) {
            sMethodCanvasDrawG2RoundRectF = VReflectionUtils.getDeclaredMethod(canvas,
                    "drawG2RoundRect",
                    new Class[]{RectF.class, float.class, float.class, Paint.class});
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.d("canvasDrawG2RoundRectF canvas:" + canvas +
                        ",sMethodCanvasDrawG2RoundRectF" +
                        ":" + sMethodCanvasDrawG2RoundRectF);
            }
        }

        try {
            if (sMethodCanvasDrawG2RoundRectF != null) {
                sMethodCanvasDrawG2RoundRectF.invoke(canvas, rect, rx, g2SurfaceCornerRadio, paint);
                return true;
            } else {
                // A null rect reaches drawRoundRect here, and any exception it throws is caught
                // and returns false.
                canvas.drawRoundRect(rect, getDefaultRadiusByG2(rx, 1), getDefaultRadiusByG2(g2SurfaceCornerRadio, 1), paint);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 按四角半径绘制G2圆角矩形，不支持时使用G2路径绘制
     *
     * @param canvas
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param radii  四角半径（顺时针，每角两个值）
     * @param paint
     * @return 是否绘制成功
     */
    public static boolean canvasDrawG2RoundRectRadii(Canvas canvas, float left, float top, float right, float bottom, float[] radii, Paint paint) {
        if (canvas == null) {
            return false;
        }
        // Looks up the overload that takes a per-corner radii array.
        if (sMethodCanvasDrawG2RoundRectRadii == null) {
            sMethodCanvasDrawG2RoundRectRadii = VReflectionUtils.getDeclaredMethod(canvas,
                    "drawG2RoundRect",
                    new Class[]{float.class, float.class, float.class, float.class, float[].class, Paint.class});
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.d("canvasDrawG2RoundRectRadii canvas:" + canvas +
                        ",sMethodCanvasDrawG2RoundRectRadii" +
                        ":" + sMethodCanvasDrawG2RoundRectRadii);
            }
        }

        try {
            if (sMethodCanvasDrawG2RoundRectRadii != null) {
                sMethodCanvasDrawG2RoundRectRadii.invoke(canvas, left, top, right, bottom, radii, paint);
                return true;
            } else {
                // The fallback reads the x radius of each corner at indices 0, 2, 4 and 6, in
                // clockwise order from top-left, matching getRoundRectRadiiCW. A null array or one
                // shorter than 7 throws inside the try and returns false.
                boolean corner0 = radii[0] > 0;
                boolean corner1 = radii[2] > 0;
                boolean corner2 = radii[4] > 0;
                boolean corner3 = radii[6] > 0;
                // The fallback path uses one radius for all rounded corners, the largest x radius.
                // For {8,8,0,0,12,12,0,0}, the top-left and bottom-right corners are rounded with
                // radius 12.
                float maxCorner = Math.max(radii[0], Math.max(radii[2], Math.max(radii[4], radii[6])));
                // This path goes through the eased builder, so a rect too small for the eased
                // shape is drawn with plain quarter arcs.
                Path path = getG2RoundConerPath(null, left, top, right, bottom,
                        getDefaultRadiusByG2(maxCorner, 1), corner0, corner1, corner2, corner3);
                canvas.drawPath(path, paint);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 将圆角半径转化为cw圆角行列信息
     *
     * @param radius
     * @param topLeftRound
     * @param topRightRound
     * @param bottomRightRound
     * @param bottomLeftRound
     * @return cw圆角行列信息
     */
    public static float[] getRoundRectRadiiCW(float radius,
                                              boolean topLeftRound, boolean topRightRound,
                                              boolean bottomRightRound, boolean bottomLeftRound) {
        // Each flag either keeps the radius or zeroes that corner.
        float leftTopRadius = topLeftRound ? radius : 0;
        float rightTopRadius = topRightRound ? radius : 0;
        float rightBottomRadius = bottomRightRound ? radius : 0;
        float bottomLeftRadius = bottomLeftRound ? radius : 0;
        // The array holds x,y pairs clockwise from top-left, the layout of Path.addRoundRect with
        // a radii array. Radius 16 with only the top corners rounded gives {16,16,16,16,0,0,0,0}.
        return new float[]{
                leftTopRadius, leftTopRadius,
                rightTopRadius, rightTopRadius,
                rightBottomRadius, rightBottomRadius,
                bottomLeftRadius, bottomLeftRadius};
    }

    /**
     * 短边是否足够大以支持G2算法
     *
     * @param with
     * @param height
     * @param radius
     * @return
     */
    public static boolean isAlgorithmG2Support(int with, int height, float radius) {
        // The short side must exceed 2.8 radii. For radius 10, a 29-pixel short side passes and 28
        // fails.
        return Math.min(with, height) > radius * 2.0f * 1.4f;
    }

    /**
     * 通过反射设置Outline的G2圆角，不支持时回退为普通圆角
     *
     * @param outline
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param radius
     * @return 是否设置成功
     */
    public static boolean setOutLineG2RoundRect(Outline outline, int left, int top,
                                                int right, int bottom, float radius) {
        // A null outline returns false and leaves the cached lookup untouched.
        if (outline == null) {
            return false;
        }
        // Looks up a six-argument setRoundRect on the Outline; the standard method takes only five
        // arguments.
        if (sMethodOutlineSetRoundRect == null) {
            sMethodOutlineSetRoundRect = VReflectionUtils.getDeclaredMethod(outline,
                    "setRoundRect",
                    new Class[]{int.class, int.class, int.class, int.class, float.class, boolean.class});
            if (VLogUtils.sIsDebugOn) {
                VLogUtils.d("setOutLineG2RoundRect outline:" + outline +
                        ",sMethodOutlineSetRoundRect" +
                        ":" + sMethodOutlineSetRoundRect);
            }
        }

        try {
            if (sMethodOutlineSetRoundRect != null) {
                // The reflective call passes the standard five arguments plus a trailing true.
                sMethodOutlineSetRoundRect.invoke(outline, left, top, right, bottom, radius, true);
                return true;
            } else {
                // Fallback uses the standard five-argument setRoundRect with the radius truncated
                // to int.
                outline.setRoundRect(left, top, right, bottom, getDefaultRadiusByG2(radius, 1));
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 设置路径参数
     *
     * @param path
     * @param style
     * @return
     */
    public static boolean setPathG2Style(Path path, boolean style) {
        // When the property flag is off, or the path is null, nothing is invoked and the result is
        // false. A true result only means the invocation was attempted.
        if (path != null && G2_PATH_STYLE) {
            VReflectionUtils.invokeMethod(path, "setG2Style",
                    new Class[]{boolean.class}, new Object[]{style});
            return true;
        } else {
            return false;
        }
    }

    /**
     * 使用G2圆角设置View轮廓
     *
     * @param view
     * @param radius 半径
     * @return 是否设置成功
     */
    public static boolean setViewOutLineG2RoundRect(View view, float radius) {
        if (view == null) {
            return false;
        }
        // Each getOutline call uses the view's current width and height, so the outline follows
        // layout changes.
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                setOutLineG2RoundRect(outline, 0, 0, view.getWidth(), view.getHeight(), radius);
                outline.setAlpha(0.99f);
            }
        });
        // Unlike setViewG2Corner, clipping is enabled regardless of the radius value.
        view.setClipToOutline(true);
        return true;
    }
}
