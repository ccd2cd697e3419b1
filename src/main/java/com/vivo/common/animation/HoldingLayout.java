package com.vivo.common.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class HoldingLayout extends LinearLayout {
    /**
     * 初始化方法
     *
     * @param context 当前view的上下文
     */
    public HoldingLayout(Context context) {
        super(context);
    }

    /**
     * 初始化方法
     *
     * @param context 当前view的上下文
     * @param attrs   view属性
     */
    public HoldingLayout(Context context, AttributeSet attrs) {
        // Delegates with defStyleAttr 0, so no default style attribute is applied.
        this(context, attrs, 0);
    }

    /**
     * 初始化方法
     *
     * @param context      当前view的上下文
     * @param attrs        view属性
     * @param defStyleAttr 属性
     */
    public HoldingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 获取头部的View对象
     *
     * @return Map<String, Object>
     */
    public Map<String, Object> getHeaderSubViews() {
        // A new empty map is built on every call; changes to it are not kept.
        return new HashMap<String, Object>();
    }

    /**
     * 在head中增加view
     *
     * @param width  当前view的width
     * @param height 当前view的height
     */
    public void addSubViewsToHeader(int width, float height) {

    }

    /**
     * 在头部增加view
     *
     * @param view 头部组件
     */
    public void addSubViewsToHeader(View view) {

    }

    /**
     * ListView中是否可以拖动
     *
     * @param able 是否可以拖动
     */
    public void setInterceptEnabled(boolean able) {
    }

    /**
     * 设置列表
     *
     * @param view 当前列表
     */
    public void setListView(ListView view) {
    }

    /**
     * 回弹
     */
    public void springBack() {

    }
}
