/*
 * Enables or disables a spring-style overscroll on list, scroll and recycler views by finding
 * platform methods through reflection at call time and invoking them. For AbsListView, ScrollView
 * and HorizontalScrollView, the view's own setter pair is resolved and called with the flag and
 * with its inverse for the edge effect. For RecyclerView, the code reaches through private fields
 * to the OverScroller and calls OverScroller-level setters with a Context and, when enabling,
 * fixed physics values. The three cached Method fields are shared by both paths and overwritten by
 * each lookup, so each public entry re-runs the matching lookup before invoking.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SpringEffectHelper {
    private static final String TAG = "SpringEffectHelper";

    /**
     * These six constants reach only setSpringEffectParam in hookOverScroller, passed in the order
     * fling friction, speed, cubic friction, cubic tension, bounce friction, bounce tension.
     */
    private static final double CUBIC_TENSION = 100.0;
    private static final double CUBIC_FRICTION = 17.0;
    private static final double FLIING_FRICTION = 2.5;

    private static final double BOUNCE_TENSION = 100.0;
    private static final double BOUNCE_FRICTION = 22.0;
    private static final double SPEED = 0.8;

    /**
     * After initMethod, sMethod_setSpringEffect holds a one-argument view setter; after
     * initOverScrollerMethod, it holds a (Context, boolean) OverScroller setter, so its arity
     * depends on which lookup ran last.
     */
    private static Method sMethod_setSpringEffect;
    private static Method sMethod_setEdgeEffect;
    private static Method sMethod_setSpringEffectParam;

    // Turns the spring overscroll effect on or off through hidden framework methods.
    public static boolean setSpringEffect(Context context, View view, boolean enabled) {
        // The result is true for view types this code does not handle, because nothing is
        // attempted for them; for handled types it reflects lookup success and whether the setters
        // threw.
        boolean changed = false;
        if(view instanceof AbsListView || view instanceof ScrollView || view instanceof HorizontalScrollView){
            // The lookup is redone on every call because a previous RecyclerView call may have
            // left OverScroller methods in the shared fields.
            changed = initMethod(view);
            if(sMethod_setSpringEffect!=null){
                try {
                    sMethod_setSpringEffect.invoke(view, enabled);
                }catch (Exception e) {
                    changed = false;
                    LogUtils.e(TAG, "setSpringEffect e: " + e.getMessage());
                }
            }

            if(sMethod_setEdgeEffect!=null){
                try {
                    // The edge glow is set to the opposite of enabled, so turning the spring on
                    // turns the edge effect off; a failure here returns false even when the spring
                    // setter succeeded.
                    sMethod_setEdgeEffect.invoke(view, enabled?false:true);
                }catch (Exception e) {
                    LogUtils.e(TAG, "setSpringEffect e: " + e.getMessage());
                    return false;
                }
            }
        }else if (view instanceof RecyclerView) {
            changed = hookRecyclerView(context, (RecyclerView)view, enabled);
        }else {
            changed =  true;
        }
        return changed;
    }

    /**
     * Branches are tried in order and the framework class is named explicitly, so subclasses of
     * these views resolve the same methods; HorizontalScrollView uses a differently named spring
     * setter. Returns true only when both lookups in the chosen branch succeed.
     */
    private static boolean initMethod(View view){
        try{
            if(view instanceof AbsListView){
                Class<?> cls = Class.forName("android.widget.AbsListView");
                sMethod_setSpringEffect = cls.getMethod("setSpringEffect", boolean.class);
                sMethod_setEdgeEffect = cls.getMethod("setEdgeEffect", boolean.class);

            }else if(view instanceof ScrollView){
                Class<?> cls = Class.forName("android.widget.ScrollView");
                sMethod_setSpringEffect = cls.getMethod("setSpringEffect", boolean.class);
                sMethod_setEdgeEffect = cls.getMethod("setEdgeEffect", boolean.class);

            }else if(view instanceof HorizontalScrollView){
                Class<?> cls = Class.forName("android.widget.HorizontalScrollView");
                sMethod_setSpringEffect = cls.getMethod("setMaterialSpringEffect", boolean.class);
                sMethod_setEdgeEffect = cls.getMethod("setEdgeEffect", boolean.class);
            }
            return true;
        }catch (Exception e){
            LogUtils.e(TAG, "initMethod fail e: " + e.getMessage());
        }
        return false;
    }

    /**
     * Follows RecyclerView's mViewFlinger field to its mScroller and hooks that object only if it
     * is an OverScroller; otherwise the result is just whether the OverScroller methods were
     * found. A missing field or a null flinger lands in the catch and gives false.
     */
    private static boolean hookRecyclerView(Context context, RecyclerView recyclerView, boolean enabled){
        if (recyclerView == null) {
            return false;
        }
        boolean changed = initOverScrollerMethod();
        try {
            // getDeclaredField searches only the runtime class itself, so for a subclass of
            // RecyclerView the field is not found and the method returns false.
            Field field = recyclerView.getClass().getDeclaredField("mViewFlinger");
            field.setAccessible(true);
            Object objectFlinger = field.get(recyclerView);
            Field field2 = objectFlinger.getClass().getDeclaredField("mScroller");
            field2.setAccessible(true);
            Object objectScroller = field2.get(objectFlinger);
            if(objectScroller instanceof OverScroller){
                changed = hookOverScroller(context, (OverScroller) objectScroller, enabled);
            }
        } catch (Exception e) {
            changed = false;
            LogUtils.e(TAG, "flinger exception : " + e);
        }
        return changed;
    }

    /**
     * Must follow initOverScrollerMethod, as hookRecyclerView does, so the cached handles take
     * (Context, ...) arguments. A throw from the first invoke sets the result false, but the
     * parameter call still runs. Parameters are applied only when enabling, and a throw there
     * returns false.
     */
    public static boolean hookOverScroller(Context context, OverScroller overScroller, boolean enabled) {
        if (overScroller == null) {
            return false;
        }
        boolean changed = true;
        try {
            if (sMethod_setSpringEffect != null) {
                changed = true;
                sMethod_setSpringEffect.invoke(overScroller, context, enabled);
            }
        }catch (Exception e) {
            changed = false;
            LogUtils.e(TAG, "setSpringEffect e: " + e);
        }

        try {
            if (sMethod_setSpringEffectParam != null && enabled) {
                sMethod_setSpringEffectParam.invoke(overScroller, context,
                        FLIING_FRICTION, SPEED,
                        CUBIC_FRICTION, CUBIC_TENSION,
                        BOUNCE_FRICTION, BOUNCE_TENSION);
            }
            return changed;
        }catch (Exception e){
            LogUtils.e(TAG, "setSpringEffect e: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns true only when both OverScroller methods are found; if the second lookup fails, the
     * first stays cached.
     */
    private static boolean initOverScrollerMethod(){
        boolean changed = false;
        try{
            Class<?> cls = Class.forName("android.widget.OverScroller");
            sMethod_setSpringEffect = cls.getMethod("setSpringEffect", Context.class, boolean.class);
            sMethod_setSpringEffectParam = cls.getMethod("setSpringEffectParam", Context.class, double.class, double.class, double.class, double.class, double.class, double.class);
            changed = true;

        }catch (Exception e){
            LogUtils.e(TAG, "initMethod fail e: " + e.getMessage());
        }
        return changed;
    }
}
