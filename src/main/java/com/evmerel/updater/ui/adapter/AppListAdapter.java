/*
 * Fills a RecyclerView with one row per AppInfo, showing its icon, label and a reason message. The
 * constructor works out once the extra row height for an enlarged font and whether TalkBack is on,
 * and every bind uses both. VH caches the three child views so binding skips repeated lookups.
 * Under APIVersionUtils.isOcean() the bind also resizes text, icon and row, and in all cases it
 * clips the icon through an outline provider.
 */
package com.evmerel.updater.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evmerel.updater.R;
import com.evmerel.updater.config.Reason;
import com.evmerel.updater.config.bean.AppInfo;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.FontSizeLimitUtils;
import com.evmerel.updater.utils.UiUtils;
import com.vivo.content.IconRedrawManger;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.VH> {
    private Context mContext;
    private List<AppInfo> mData;
    private IconRedrawManger iconRedrawManger;
    /**
     * Extra row height in pixels, added only in the isOcean() layout: 20 dp when the font scale
     * level is above 1, else 0; at density 3.0 that is 60 px.
     */
    private double mFontIncremental = 0f;
    /**
     * Read only in the constructor, so a later TalkBack change takes effect only for a new
     * adapter.
     */
    private boolean isTalkBack;

    public AppListAdapter(Context context, List<AppInfo> data) {
        mContext = context;
        iconRedrawManger = IconRedrawManger.getInstance(mContext);
        mData = data;
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        if (FontSizeLimitUtils.getScaleByCurrLevel(mContext) > 1) {
            mFontIncremental = (double) (20 * metrics.density);
        } else {
            mFontIncremental = 0f;
        }
        isTalkBack = CommonUtils.isTalkBackServiceOn(context);
        
    }

    @Override
    public VH onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with the parent but not attaching gives itemView layout params before binding,
        // which the isOcean() branch edits.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_apps, viewGroup, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH vh, int i){
        AppInfo app = mData.get(i);

        // try to replace default icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later the icon is redrawn into a bitmap by the icon manager; earlier
            // versions show the stored drawable unchanged.
            Bitmap iconBitmap = iconRedrawManger.createIconBitmap(mContext, app.getIcon(),
                    app.getPkgName(), null, true);
            vh.appIconView.setImageBitmap(iconBitmap);
        } else {
            vh.appIconView.setImageDrawable(app.getIcon());
        }

        vh.appLabelView.setText(app.getLabel());

        vh.appMsgView.setText(Reason.getReasonByName(mContext, app.getReason()));
        
        // Selecting the message view lets a marquee ellipsize scroll if the layout sets one; the
        // TalkBack block clears it again.
        vh.appMsgView.setSelected(true);

        final boolean isOcean = APIVersionUtils.isOcean();
        if (isOcean) {
        	vh.appLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        	vh.appMsgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        	vh.appMsgView.setTextColor(mContext.getColor(R.color.app_msg_color_rom13));
        	((ConstraintLayout.LayoutParams)vh.appMsgView.getLayoutParams()).topMargin = (int) mContext.getResources().getDimension(R.dimen.dialog_list_app_msg_top_os2);
        	((ConstraintLayout.LayoutParams)vh.appLabelView.getLayoutParams()).topMargin = (int) mContext.getResources().getDimension(R.dimen.dialog_list_app_label_top_os2);
        	// This cast and the two above require the child views to sit directly in a
        	// ConstraintLayout, or they throw ClassCastException.
        	ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) vh.appIconView.getLayoutParams();
        	lp.height = lp.width = (int) mContext.getResources().getDimensionPixelSize(R.dimen.app_icon_width_height_rom13);
        	lp.topMargin = 0;
        	ViewGroup.LayoutParams params = vh.itemView.getLayoutParams();
        	params.width = (int) mContext.getResources().getDimension(R.dimen.app_width_rom13);
        	// Row height is the dimen plus mFontIncremental, e.g. 60 px more at density 3.0 with
        	// an enlarged font.
        	params.height = (int) (mContext.getResources().getDimension(R.dimen.app_list_item_height_os2) + mFontIncremental);
        }
        
        

        // A new provider is set on each bind and captures isOcean; without setClipToOutline below,
        // the outline would not clip the image.
        vh.appIconView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                if (ConstantsUtils.ISEXPORT) {
                    // Export builds clip to a circle whose diameter is the shorter side: a 48x52
                    // view gives a 48-pixel circle at the top-left.
                    int radius = Math.min(view.getWidth(), view.getHeight());
                    outline.setOval(0, 0, radius, radius);
                } else {
                    // The rounded square takes its size from the icon dimen, not from the view's
                    // measured size.
                    int radius = (int) mContext.getResources().getDimension(isOcean ? R.dimen.dialog_ic_radius_rom13 : R.dimen.dialog_ic_radius);
                    int icSize = (int) mContext.getResources().getDimension(isOcean ? R.dimen.app_icon_width_height_rom13 : R.dimen.app_icon_width_height);
                    outline.setRoundRect(0, 0, icSize, icSize, radius);
                }
            }
        });

        vh.appIconView.setClipToOutline(true);

        UiUtils.setNightMode(vh.appIconView, 0);
        UiUtils.setFontWeight(vh.appMsgView, ConstantsUtils.ISEXPORT ? 40 : 60);

        if (isTalkBack) {
            // let the whole item take screen reader focus instead of its children
            vh.appLabelView.setFocusable(false);
            // Deselecting undoes the setSelected(true) above, stopping the marquee before focus
            // moves to the row.
            vh.appMsgView.setSelected(false);
            vh.appMsgView.setFocusable(false);
            vh.appMsgView.setFocusableInTouchMode(false);
            vh.itemView.setScreenReaderFocusable(true);
            vh.itemView.setFocusable(true);
        }
        
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound.
        return null == mData ? 0 : mData.size();
    }

    /**
     * Holds the three child views found once per inflated row, so each rebind of a recycled row
     * reuses them.
     */
    static class VH extends RecyclerView.ViewHolder {
        private final ImageView appIconView;
        private final TextView  appLabelView;
        private final TextView  appMsgView;

        public VH(View itemView) {
            super(itemView);
            appIconView = itemView.findViewById(R.id.app_icon);
            appLabelView = itemView.findViewById(R.id.app_label);
            appMsgView = itemView.findViewById(R.id.app_msg);
        }
    }
}
