/*
 * Contract for views that switch between a folded-screen layout and the default layout.
 */
package com.evmerel.updater.ui.widget;

interface CustomViewAdapt {

    void fitFoldLayout(boolean isFold);

    void fitDefaultLayout();
}
