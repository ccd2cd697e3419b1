/*
 * A ConstraintLayout that implements GridContainerHost by holding a GridContainerImpl and
 * returning it from getGridContainer. The three-argument constructor builds the helper, and the
 * one- and two-argument constructors reach it by chaining with null attributes and a zero style.
 * Each configuration change goes to the superclass first and then to the helper.
 */
package com.torviria.widget.responsive;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import grid.GridContainer;
import grid.GridContainerHost;
import grid.GridContainerImpl;

/**
 * <p><b>Description:</b>
 * <pre>
 *     自适应栅格布局(约束布局)
 * </pre>
 */
public class VGridConstraintLayout extends ConstraintLayout implements GridContainerHost {
    /**
     * Set only by the three-argument constructor; the protected no-argument constructor leaves it
     * unassigned.
     */
    private GridContainerImpl gridHelper;

    @Override
    public GridContainer getGridContainer() {
        return gridHelper;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after the superclass call, so ConstraintLayout handles the new configuration before
        // the grid helper receives it.
        gridHelper.onConfigurationChanged(newConfig);
    }

    protected VGridConstraintLayout() {
        super(null);
    }

    public VGridConstraintLayout(Context context) {
        this(context, null);
    }

    public VGridConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VGridConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The helper gets this layout as its host, the same context, attributes and style
        // attribute the view was built with, and a zero as its last argument.
        gridHelper = new GridContainerImpl(this, context, attrs, defStyleAttr, 0);
    }
}
