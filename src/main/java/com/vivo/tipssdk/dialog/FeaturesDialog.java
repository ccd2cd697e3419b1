/*
 * Builds a dialog in code, not from a layout: a scrollable list with one row per Function, and
 * below it a row of buttons. setFunctions must run before the dialog is first shown, since
 * onCreate reads the list and the tips id once to build the views. Each row's icon is fetched
 * through FileCacheManager on TaskExecutor and posted back to its ImageView, so rows appear at
 * once and icons fill in later or vanish when they fail. A positive tips id adds a button that
 * opens the article through TipsUtil.
 */
package com.vivo.tipssdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vivo.tipssdk.R;
import com.vivo.tipssdk.cache.FileCacheManager;
import com.vivo.tipssdk.callback.DialogReportListener;
import com.vivo.tipssdk.data.bean.Function;
import com.vivo.tipssdk.util.TaskExecutor;
import com.vivo.tipssdk.util.TipsUtil;
import com.vivo.tipssdk.util.TipsUtil2;

import java.io.File;
import java.util.List;

/**
 * Lists the new functions of the host app version. When the features belong to a Tips article, a
 * "learn more" button opens it in the Tips app.
 */
public class FeaturesDialog extends Dialog {
    private final Activity mActivity;
    private DialogReportListener mReportListener;
    private List<Function> mFunctions;
    /**
     * Zero, the default, or any negative value leaves out the learn-more button.
     */
    private int mTipsId;

    public FeaturesDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    public void setDialogReportListener(DialogReportListener listener) {
        mReportListener = listener;
    }

    public void setFunctions(List<Function> functions, int tipsId) {
        mFunctions = functions;
        mTipsId = tipsId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tips_sdk_features_dialog_title);
        // 16dp, converted to pixels, is reused for the row spacing (half on top and half on
        // bottom) and for the gap after each icon.
        int padding = TipsUtil2.dpToPx(mActivity, 16);
        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        ScrollView scrollView = new ScrollView(mActivity);
        LinearLayout list = new LinearLayout(mActivity);
        list.setOrientation(LinearLayout.VERTICAL);
        if (mFunctions != null) {
            for (Function function : mFunctions) {
                list.addView(createFunctionView(function, padding));
            }
        }
        scrollView.addView(list);
        // Zero height with weight 1 gives the scroll view the space left after the button row, so
        // a long list scrolls instead of pushing the buttons out.
        root.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(mActivity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        if (mTipsId > 0) {
            Button learnMore = new Button(mActivity);
            learnMore.setText(R.string.tips_sdk_features_learn_more);
            learnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TipsUtil.startArticleDetail(mActivity, mTipsId);
                    dismiss();
                }
            });
            // Width 0 with weight 1 on each button splits the row evenly; with no learn-more
            // button, OK takes the whole width.
            buttons.addView(learnMore, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        Button ok = new Button(mActivity);
        ok.setText(R.string.tips_sdk_features_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }

    private View createFunctionView(Function function, int padding) {
        LinearLayout row = new LinearLayout(mActivity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, padding / 2, 0, padding / 2);

        int iconSize = TipsUtil2.dpToPx(mActivity, 40);
        ImageView icon = new ImageView(mActivity);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMarginEnd(padding);
        row.addView(icon, iconParams);
        // The icon view is added before its image exists; loadIcon fills or hides it later.
        loadIcon(icon, function.getFunIcon());

        LinearLayout texts = new LinearLayout(mActivity);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(mActivity);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setText(function.getFunName());
        texts.addView(name);
        TextView introduction = new TextView(mActivity);
        introduction.setText(function.getFunIntroduction());
        texts.addView(introduction);
        // The text column takes the width left beside the fixed 40dp icon.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Fetches the icon into the file cache off the main thread and shows it when it arrives.
     */
    private void loadIcon(final ImageView imageView, final String iconUrl) {
        if (TextUtils.isEmpty(iconUrl)) {
            // GONE drops the icon's space and its margin too, so the text starts at the row edge.
            imageView.setVisibility(View.GONE);
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks this task while a missing file downloads. A failed download is only
                // logged, so the existence check below decides what happens next.
                FileCacheManager.getInstance().prepareFile(iconUrl, true);
                File file = FileCacheManager.getInstance().getCachedFile(iconUrl);
                // decodeFile gives null for a file it cannot decode, which is handled the same as
                // a missing file.
                final Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
                // The bitmap is handed to the view through post, which runs the update on the
                // view's UI thread.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }
}
