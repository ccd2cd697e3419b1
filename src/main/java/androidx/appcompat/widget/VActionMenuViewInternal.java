/*
 * Lays out toolbar action items in a horizontal row kept sorted by each item's order value.
 * addCustomView and creatMenuItem build a VMenuItemImpl, bind it to the toolbar given at
 * construction, insert its view through addMenuViewByOrder and return the item. Clicks reach
 * onClick, which maps the clicked view back to its VMenuItemImpl through ToolbarViewHelper and
 * passes it to the registered listener.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.RestrictTo;
import androidx.appcompat.widget.view.VMenuItemImpl;
import androidx.appcompat.widget.view.VMenuItemView;

import com.torviria.core.utils.VViewUtils;
import com.torviria.widget.toolbar.R;
import com.torviria.widget.toolbar.ToolbarViewHelper;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class VActionMenuViewInternal extends LinearLayout implements View.OnClickListener {

    /**
     * Null when built from the attribute-set constructors; handed to every item created here.
     */
    private final VToolbarInternal mVToolbarInternal;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    public VActionMenuViewInternal(Context context, VToolbarInternal vToolbarInternal) {
        this(context, null, -1, -1, vToolbarInternal);
        // Only the toolbar-owned instance receives this fixed id; the attribute-set constructors
        // leave the id unset.
        setId(R.id.torviria_vtoolbar_vtoolbarinternal_menulayout_container_rom14_0);
    }

    public VActionMenuViewInternal(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, -1, -1, null);
    }

    public VActionMenuViewInternal(Context context, AttributeSet attributeSet, int i) {
        this(context, attributeSet, i, -1, null);
    }

    public VActionMenuViewInternal(Context context, AttributeSet attributeSet, int i, int i2, VToolbarInternal vToolbarInternal) {
        super(context, attributeSet, i, i2);
        mVToolbarInternal = vToolbarInternal;
        init();
    }

    /**
     * Inserts after the last child whose item order is at or below the new order, so equal orders
     * keep insertion order; when no child qualifies, the view goes first. Example: child orders 1,
     * 3, 5 and new order 3 give index 2, between the 3 and the 5.
     */
    private void addMenuViewByOrder(View itemMenuView, int order, LinearLayout.LayoutParams layoutParams) {
        int index = 0;
        for (int i2 = getChildCount(); i2 >= 0; i2--) {
            // At i2 of 0 this asks for index -1, which ViewGroup answers with null, ending the
            // scan.
            View view = getChildAt(i2 - 1);
            if (view != null) {
                VMenuItemImpl menuItemImpl = ToolbarViewHelper.getMenuItemImpl(view);
                // Children with no VMenuItemImpl or a higher order are passed over and the scan
                // moves left.
                if (menuItemImpl != null && menuItemImpl.getOrder() <= order) {
                    index = i2;
                    break;
                }
            } else {
                break;
            }
        }
        addView(itemMenuView, index, layoutParams);
    }

    private void init() {
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public VMenuItemImpl addCustomView(int groupId, int order, View customView) {
        VMenuItemImpl vMenuItemImpl = new VMenuItemImpl(getContext());
        vMenuItemImpl.initActionView(groupId, order, customView, null, mVToolbarInternal);
        vMenuItemImpl.setGravity(Gravity.CENTER);
        vMenuItemImpl.setMenuViewUIMode(-1);
        // Only a custom view with no click handler of its own gets this container set as the
        // item's click listener.
        if (!customView.hasOnClickListeners()) {
            vMenuItemImpl.setOnClickListener(this);
        }
        VViewUtils.setClickAnimByTouchListener(customView);
        // Custom views wrap their width and fill the row height, while text items below wrap both.
        addMenuViewByOrder(customView, order, new LinearLayout.LayoutParams(-2, -1));
        return vMenuItemImpl;
    }

    public VMenuItemImpl creatMenuItem(int groupId, int order, CharSequence title, int itemViewUIMode) {
        VMenuItemImpl vMenuItemImpl = new VMenuItemImpl(getContext());
        vMenuItemImpl.initVMenuView(groupId, order, title, mVToolbarInternal);
        vMenuItemImpl.setGravity(Gravity.CENTER);
        vMenuItemImpl.setMenuViewUIMode(itemViewUIMode);
        vMenuItemImpl.setOnClickListener(this);
        VViewUtils.setClickAnimByTouchListener(vMenuItemImpl.getVMenuView());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        addMenuViewByOrder(vMenuItemImpl.getVMenuView(), order, layoutParams);
        return vMenuItemImpl;
    }

    /**
     * Only VMenuItemView children get the colors; other children are left as they are.
     */
    public void loadVToolbarColorFromAttrs(TypedArray typedArray, boolean isBlurEnable) {
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof VMenuItemView) {
                ((VMenuItemView) childAt).loadVToolbarColorFromAttrs(typedArray, isBlurEnable);
            }
        }
    }

    @Override
    public void onClick(View view) {
        VMenuItemImpl menuItemImpl = ToolbarViewHelper.getMenuItemImpl(view);
        // Clicks are dropped while no listener is set or when the view maps to no item; the
        // listener's boolean result is ignored.
        if (mOnMenuItemClickListener == null || menuItemImpl == null) {
            return;
        }
        mOnMenuItemClickListener.onMenuItemClick(menuItemImpl);
    }

    public boolean removeMenuItem(int groupId) {
        // Removes only the view found for groupId and reports false when there is none.
        View menuItemView = ToolbarViewHelper.findMenuItemView(this, groupId);
        if (menuItemView == null) {
            return false;
        }
        removeView(menuItemView);
        return true;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem menuItem);
    }
}
