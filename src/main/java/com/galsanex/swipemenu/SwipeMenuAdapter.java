/*
 * A RecyclerView adapter base that creates each holder in two steps, onCreateMenuView and then
 * onCreateMenuViewHolder. When binding, it first passes the holder to each SwipeMenuView that is a
 * direct child of a SwipeMenuLayout item view, then delegates to onBindItemHolder. By default that
 * method forwards to the two-argument onBindViewHolder.
 */
package com.galsanex.swipemenu;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 侧滑菜单adapter
 */
public abstract class SwipeMenuAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view from onCreateMenuView is passed unchanged to onCreateMenuViewHolder.
        View menuView = onCreateMenuView(parent, viewType);
        return onCreateMenuViewHolder(menuView, viewType);
    }


    public abstract View onCreateMenuView(ViewGroup parent, int viewType);
    public abstract VH onCreateMenuViewHolder(View itemView, int viewType);

    /**
     * The default drops payloads and makes an unchecked cast to VH. Override this to bind using
     * payloads.
     */
    public void onBindItemHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        onBindViewHolder((VH) holder, position);
    }


    @Override
    public final void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        View itemView = holder.itemView;
        if (itemView instanceof SwipeMenuLayout) {
            int childCount = ((SwipeMenuLayout) holder.itemView).getChildCount();
            // Only direct children of the SwipeMenuLayout are checked; a nested SwipeMenuView does
            // not get the holder.
            for (int i = 0; i < childCount; i++) {
                View v = ((SwipeMenuLayout) holder.itemView).getChildAt(i);
                if (v instanceof SwipeMenuView) {
                    // 给menuView传递一下ViewHolder
                    ((SwipeMenuView) v).setViewHolder(holder);
                }
            }
        }
        onBindItemHolder(holder, position, payloads);
    }

     void setStateListener(listener.SwipeStateListener stateListener) {

    }

     void setEventListener(listener.SwipeEventListener eventListener) {

    }

}
