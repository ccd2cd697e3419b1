/*
 * A LinearLayout that shows a progress bar and one hint line for each stage of an update check or
 * log load, driven by setStatus. The constructor inflates the layout into itself. On Ocean builds
 * it restacks the bar above the text, and on Material You builds it swaps the bar's indeterminate
 * drawable. setStatus remembers the last status, resets the text style, then for each status picks
 * a string and calls UiUtils.appearView or disappearView; for the error and network states an
 * animation listener hides the bar. After every measure pass, removeBlank narrows a wrapped hint
 * to its widest line.
 */
package com.evmerel.updater.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.vgc.custom.VgcCustomManager;

public class CheckIndicatorView extends LinearLayout {
    private static final String TAG = "Updater/CheckIndicatorView";
    
    private LinearLayout mCheckIndicatorLayout;
    private ProgressBar mProgressBar;
    /**
     * Last status applied by setStatus. It is null until the first call and is used there to skip
     * a repeated status.
     */
    private CheckIndicatorStatus mStatus;
    private TextView mTextView;

    /**
     * Each constant maps to one case in setStatus; LOAD_SUCCEED is the only one that hides the
     * view instead of showing a message.
     */
    public enum CheckIndicatorStatus {
        CHECKING, UP_TO_DATE, ERROR_SERVER_RESPONSE,
        ERROR_CONNECT_TO_SERVER, ERROR_SDCARD_READ,
        ERROR_SDCARD_MOUNTED, ERROR_OUT_OF_SPACE, ERROR_UNKNOWN,
        GETTING_LOG, LOAD_SUCCEED, NETWORK_DISABLED, NETWORK_ROAMING_FORBID_UPDATE
    }
    
    public CheckIndicatorView(Context context) {
        this(context, null);
    }

    public CheckIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CheckIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public CheckIndicatorView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the returned root is this view itself and the three children
        // are looked up on it.
        View root = inflater.inflate(R.layout.view_check_indicator, this,true);
        mCheckIndicatorLayout = (LinearLayout)root.findViewById(R.id.check_indicator_layout);
        mTextView = (TextView)root.findViewById(R.id.checking_hint);
        mProgressBar = (ProgressBar)root.findViewById(R.id.checking_progressbar);
        // The Ocean restacking runs after the children are found and before any status has been
        // set.
        if (APIVersionUtils.isOcean()) {
            fitOcean();
        }
        if (UiUtils.isSupportMaterialYou()) {
            Drawable drawable = context.getDrawable(R.drawable.progress_bar_v31);
            mProgressBar.setIndeterminateDrawable(drawable);
        }
    }

    /**
     * Turns the bar-and-text row into a column: the bar is centered with no end margin, and the
     * text gets a top margin from check_hint_margin_top. Both children must sit in a LinearLayout,
     * since their layout params are cast to LinearLayout.LayoutParams.
     */
    private void fitOcean() {
        mCheckIndicatorLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams progressBarLayoutParams = (LayoutParams) mProgressBar.getLayoutParams();
        progressBarLayoutParams.gravity = Gravity.CENTER;
        progressBarLayoutParams.setMarginEnd(0);
        mProgressBar.setLayoutParams(progressBarLayoutParams);

        LayoutParams textLayoutParams = (LayoutParams) mTextView.getLayoutParams();
        int topMargin = getResources().getDimensionPixelSize(R.dimen.check_hint_margin_top);
        textLayoutParams.setMargins(0, topMargin, 0, 0);
        mTextView.setLayoutParams(textLayoutParams);
    }

    public CheckIndicatorStatus getStatus() {
        return mStatus;
    }

    /**
     * A repeat of the current status returns right after logging, so animations are not restarted.
     * Null returns early only while no status has been set; otherwise the switch on a null enum
     * throws NullPointerException, after mStatus has already been set to null.
     */
    public void setStatus(CheckIndicatorStatus status) {
        LogUtils.i(TAG, "Set check indicator status : " + status);
        if (mStatus == status) {
            return;
        }
        
        mStatus = status;
        // Every call starts again from the single-line style, so a style chosen by an earlier
        // status, such as UP_TO_DATE's normal style, does not carry over. The Ocean size and
        // weight are set after it, since setTextAppearance would replace them.
        mTextView.setTextAppearance(R.style.check_indicator_single_line);
        if (APIVersionUtils.isOcean()) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_14));
            UiUtils.setFontWeight(mTextView, 60);
        }
        switch (status) {
            case CHECKING:
                setText(StringUtils.getProgressString(getResources().getString(R.string.update_on_checking)));
                // With animations turned off, the bar is hidden and only this view is passed to
                // appearView; otherwise the bar and this view are passed together.
                if (UiUtils.isAnimationClosed(getContext())) {
                    UiUtils.appearView(0, this);
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    UiUtils.appearView(0, mProgressBar, this);
                }
                break;
            case UP_TO_DATE:
                mTextView.setTextAppearance(R.style.check_indicator_normal);
                // The view is hidden first. Outside Ocean, appearView brings it back after 500 ms,
                // and the listener hides the bar when that animation starts. On Ocean this case
                // makes no appearView call.
                setVisibility(View.GONE);
                if (!APIVersionUtils.isOcean()) {
                    UiUtils.appearView(new AnimatorListenerAdapter() {
                        
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }, 500, new View[]{this});
                }
                int resId = APIVersionUtils.isOcean() ? R.string.already_newest2 : R.string.already_newest;
                // The precautions custom type replaces either newest-version string with
                // no_update.
                setText(VgcCustomManager.getInstance().isPrecautionsCustomType() ? R.string.no_update : resId);
                break;
            case NETWORK_ROAMING_FORBID_UPDATE:
                // Each error and network case below follows the same pattern: show this view with
                // no delay, hide the bar once the animation starts, then set the message.
                UiUtils.appearView(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 0, new View[]{this});
                setText(R.string.unable_get_updates_under_roaming);
                break;
            case NETWORK_DISABLED:
                UiUtils.appearView(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 0, new View[]{this});
                setText(R.string.network_disabled);
                break;
            case ERROR_UNKNOWN:
                UiUtils.appearView(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 0, new View[]{this});
                // ERROR_UNKNOWN and ERROR_CONNECT_TO_SERVER show the same updater_log_load_failed
                // message.
                setText(R.string.updater_log_load_failed);
                break;
            case ERROR_OUT_OF_SPACE:
                UiUtils.appearView(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 0, new View[]{this});
                setText(R.string.data_out_of_space);
                break;
            case ERROR_SDCARD_MOUNTED:
                UiUtils.appearView(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 0, new View[]{this});
                setText(R.string.error_sdcard_mounted);
                break;
            case ERROR_SDCARD_READ:
                UiUtils.appearView(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 0, new View[]{this});
                setText(R.string.error_sdcard_read);
                break;
            case ERROR_CONNECT_TO_SERVER:
                UiUtils.appearView(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 0, new View[]{this});
                setText(R.string.updater_log_load_failed);
                break;
            case ERROR_SERVER_RESPONSE:
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 0, new View[]{this});
                setText(R.string.error_server_connect);
                break;
            case GETTING_LOG:
                // The bar follows the animation setting as in CHECKING, but this view appears
                // after a 500 ms delay instead of immediately.
                UiUtils.appearView(500, new View[]{this});
                mProgressBar.setVisibility(UiUtils.isAnimationClosed(getContext()) ?
                        View.GONE : View.VISIBLE);
                setText(R.string.webview_getting_log);
                break;
            case LOAD_SUCCEED:
                // Leaves the text and bar as they are and only passes this view to disappearView
                // with a 500 ms delay.
                UiUtils.disappearView(500, this);
                break;
            // Not reached for the current constants, which each have a case above.
            default:
                break;
        }
    }

    public void setText(int resId) {
        mTextView.setText(resId);
    }
    
    public void setText(String text) {
        mTextView.setText(text);
    }
    
    /**
     * When the hint wraps to two or three lines, caps the TextView's max width at its widest line.
     * Example: line widths of 180 and 240 px give a max width of 240. One line, or four or more
     * lines, leaves the width alone. getLayout can return null before the text has been laid out;
     * the exception that follows is caught and only logged.
     */
    private void removeBlank() {
        float w = 0;
        float w2 = 0;
        try {
            int count = mTextView.getLayout().getLineCount();
            if (count > 1 && count < 4) {
                for (int i = 0; i < count; ++i) {
                    w2 = mTextView.getLayout().getLineWidth(i);
                    w = Math.max(w2, w);
                }
                mTextView.setMaxWidth((int)w);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "removeBlank e:" + e.getMessage());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first, so the TextView has a layout for removeBlank to read.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        removeBlank();
    }
}
