/*
 * A TextureView that, below API 19 and after a screen switch has been flagged through
 * setNeedChangeScreen, replaces its detach handling with reflective calls to a fixed set of
 * no-argument View methods instead of calling the superclass. The special path runs for one detach
 * only, because it clears the flag; on API 19 and above the flag is ignored by detach and never
 * cleared there.
 */
package com.vivo.playersdk.ui;

import android.content.Context;
import android.os.Build;
import android.view.TextureView;
import android.view.View;

import com.vivo.playersdk.common.LogEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CompatTextureView extends TextureView {
    private boolean needChangeScreen = false;

    public CompatTextureView(Context context) {
        super(context);
    }

    // Below API 19, skip the default detach handling while switching screens.
    @Override
    protected void onDetachedFromWindow() {
        LogEx.i("TextureRenderView", "onDetachedFromWindow");
        if (Build.VERSION.SDK_INT < 19
                && needChangeScreen) {
            LogEx.i("TextureRenderView", "Special Process");
            // call some hidden method
            invokeViewMethod("removeUnsetPressCallback");
            invokeViewMethod("removeLongPressCallback");
            invokeViewMethod("removePerformClickCallback");
            invokeViewMethod("removeSendViewScrolledAccessibilityEventCallback");
            invokeViewMethod("destroyDrawingCache");
            invokeViewMethod("resetRtlProperties");
            invokeViewMethod("resetAccessibilityStateChanged");

            // Clearing the flag here makes the special path one-shot: a later detach without a new
            // setNeedChangeScreen(true) goes to super.onDetachedFromWindow().
            needChangeScreen = false;
        } else {
            super.onDetachedFromWindow();
        }
    }

    public void setNeedChangeScreen(boolean need) {
        this.needChangeScreen = need;
    }

    /**
     * Looks the name up among View's own declared methods with no parameters and calls it on this
     * view; a missing or failing method is logged and skipped, so the remaining calls in
     * onDetachedFromWindow still run.
     */
    private void invokeViewMethod(String methodName) {
        try {
            Method method = View.class.getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            LogEx.e("TextureRenderView", "IllegalAccessException", e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            LogEx.e("TextureRenderView", "IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            LogEx.e("TextureRenderView", "IllegalAccessException", e);
        }
    }
}
