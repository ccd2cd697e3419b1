/*
 * Shows a one-line download status hint next to an animated row of dots. setStatus drives it,
 * mapping each DownloadIndicatorStatus to a show or hide animation, a hint text and the dot row's
 * visibility. refreshProgress stores the downloaded fraction and, while paused, rewrites the
 * "already downloaded" hint. recordTotalLength supplies the length that the fraction is multiplied
 * by. If it has not been called before a pause, the hint falls back to the plain paused text. At
 * construction the view's background is set from the theme's window background.
 */
package com.evmerel.updater.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;

/**
 * update page download indicator
 *
 */
public class DownloadIndicatorView extends LinearLayout {
    private static final String TAG = "Updater/DownloadStatusIndicator";
    /**
     * Holds the last status applied. It is null until the first setStatus, so the first call
     * always reaches the switches.
     */
    private DownloadIndicatorStatus mStatus;
    /**
     * Multiplied by mTotalLength to get the downloaded amount, so it is a fraction. Starting at -1
     * ensures the first non-negative value passed to refreshProgress is never discarded as a
     * repeat.
     */
    private float mPercent = -1;
    private TextView mDownloadHint;
    private DownloadingBallView mDownloadingBallView;
    private LinearLayout mIndicatorLayout;
    /**
     * Stays 0 until recordTotalLength, and getPausedString treats 0 as "total unknown".
     */
    private long mTotalLength = 0;
    /**
     * The total length already formatted by CommonUtils.getPackageSize. It is kept so the same
     * string is not rebuilt on every progress update.
     */
    private String mTotalSize = "";
    /**
     * Each constant is handled by exactly one of the two switches in setStatus.
     */
    public enum DownloadIndicatorStatus {
        // default to download normal state
        TO_DOWNLOAD,

        // downloading.
        DOWNLOAD_RUNNING,

        // preparing:
        DOWNLOAD_PREPARING,

        // download paused.
        DOWNLOAD_PAUSED,

        // downloading: wait for try again
        DOWNLOAD_WAITING_TO_RETRY,

        // download succeed.
        DOWNLOAD_SUCCEED,

        // download failed.
        DOWNLOAD_FAILED,

        // currently checking integrity.
        NTEGRITY_CHECKING,

        // integrity check succeed.
        NTEGRITY_CHECK_SUCCEED,

        // integrity check failed.
        NTEGRITY_CHECK_FAILED,

        // integrity check succeed (AB).
        NTEGRITY_CHECK_SUCCEED_AB,

        // Insufficient memory space
        INSUFFICIENT_SPACE,

        // cannot connect to server.
        CANNOT_CONNECT_SERVER,

        // checking.
        CHECKING,

        // on install.
        ON_INSTALL,

        // install paused.
        INSTALL_PAUSED,

        // install success.
        INSTALL_SUCCEED,

        // install failed.
        INSTALL_FAILED,

        // AB on finalizing .
        ON_AB_FINALIZING,

        // verifying paused.
        VERIFYING_PAUSED;
    }

    public DownloadIndicatorView(Context context) {
        this(context,null);
    }

    public DownloadIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public DownloadIndicatorView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // A LinearLayout without a background normally skips onDraw. This call makes the framework
        // call it.
        setWillNotDraw(false);
        View content = LayoutInflater.from(context).inflate(R.layout.view_download_indicator, this, true);
        mDownloadHint = content.findViewById(R.id.downloading_hint);
        mDownloadingBallView = content.findViewById(R.id.download_ball);
        mIndicatorLayout = content.findViewById(R.id.download_indicator_layout);
        final TypedValue typedValue = new TypedValue();
        // typedValue.data is used as a color, which only holds if the theme's windowBackground
        // resolves to a color value rather than a drawable.
        getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        mIndicatorLayout.setBackgroundColor(typedValue.data);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * A repeated status returns at once, so the fade animations are not restarted. This also means
     * the paused text is not rebuilt here; refreshProgress does that.
     */
    public void setStatus(DownloadIndicatorStatus status) {
        LogUtils.i(TAG, "Set download indicator status : " + status);
        if (mStatus == status) {
            return ;
        }
        mStatus = status;

        // The first switch covers download-phase statuses and the second covers verification and
        // install statuses. A status matches in only one of them, so the other does nothing.
        switch(mStatus) {
            // download
            case TO_DOWNLOAD:
            case CHECKING:
                UiUtils.disappearView(500, DownloadIndicatorView.this);
                break;
            case DOWNLOAD_RUNNING:
                UiUtils.appearView(500, DownloadIndicatorView.this);
                // Making the ball view VISIBLE starts its dot animation through its setVisibility
                // override, and GONE pauses it.
                mDownloadingBallView.setVisibility(VISIBLE);
                mDownloadHint.setText(getResources().getString(R.string.downloading));
                break;
            case DOWNLOAD_PREPARING:
                UiUtils.appearView(500, DownloadIndicatorView.this);
                // Resetting to 0 keeps the paused hint from showing a stale fraction. It also
                // means the next non-zero progress value passes the repeat filter in
                // refreshProgress.
                refreshProgress(0);
                mDownloadingBallView.setVisibility(GONE);
                mDownloadHint.setText(getResources().getString(R.string.preparefordownload));
                break;
            case DOWNLOAD_PAUSED:
                UiUtils.appearView(500, DownloadIndicatorView.this);
                mDownloadingBallView.setVisibility(GONE);
                mDownloadHint.setText(getPausedString());
                // The spoken description runs each size through getTTSNum. For example, with
                // mPercent 0.25 and mTotalLength 400, getPackageSize receives 100. Unlike the
                // visible text, this description is built even when mTotalLength is 0.
                String alreadyDownloadTips = StringUtils.getResFormatString(this.getContext(), R.string.has_already_downloaded_size, StringUtils.getTTSNum(this.getContext(), CommonUtils.getPackageSize((long) (mPercent * mTotalLength))) + "/" + StringUtils.getTTSNum(this.getContext(), mTotalSize));
                mDownloadHint.setContentDescription(alreadyDownloadTips);
                break;
            case DOWNLOAD_WAITING_TO_RETRY:
                UiUtils.appearView(500, DownloadIndicatorView.this);
                mDownloadingBallView.setVisibility(GONE);
                mDownloadHint.setText(getResources().getString(R.string.waiting_to_switch_network));
                UiUtils.disappearView(500, 1000, DownloadIndicatorView.this);
                break;
            case DOWNLOAD_FAILED:
                // Only mPercent changes here; no progress is drawn by this view. The stored value
                // is used the next time a paused hint is built.
                refreshProgress(1);
                mDownloadingBallView.setVisibility(GONE);
                mDownloadHint.setText(getResources().getString(R.string.download_failed_tips));
                UiUtils.disappearView(500, 1000, DownloadIndicatorView.this);
                break;
            case DOWNLOAD_SUCCEED:
                mDownloadingBallView.setVisibility(GONE);
                UiUtils.disappearView(500, DownloadIndicatorView.this);
                break;
        }

        switch(mStatus) {
            case NTEGRITY_CHECKING:
                refreshProgress(1);
                mDownloadingBallView.setVisibility(GONE);
                // This state hides the view at once, without an animation. The hint text is still
                // set, so it is correct whenever the view is shown again.
                this.setVisibility(GONE);
                mDownloadHint.setText(StringUtils.getProgressString(getResources().getString(R.string.install_on_checking), true));
                break;
            case NTEGRITY_CHECK_FAILED:
                refreshProgress(1);
                mDownloadingBallView.setVisibility(GONE);
                mDownloadHint.setText(getResources().getString(R.string.verify_error_and_redownload));
                UiUtils.disappearView(500, 1000, DownloadIndicatorView.this);
                break;
            case NTEGRITY_CHECK_SUCCEED:
                refreshProgress(1);
                mDownloadingBallView.setVisibility(GONE);
                UiUtils.disappearView(500, 1000, DownloadIndicatorView.this);
                break;
            case NTEGRITY_CHECK_SUCCEED_AB:
                refreshProgress(1);
                mDownloadingBallView.setVisibility(GONE);
                UiUtils.disappearView(500, 1000, DownloadIndicatorView.this);
                break;
            case INSUFFICIENT_SPACE:
                UiUtils.appearView(500, DownloadIndicatorView.this);
                mDownloadingBallView.setVisibility(GONE);
                mDownloadHint.setText(getResources().getString(R.string.space_not_enough_mtp));
                UiUtils.disappearView(500, 1000, DownloadIndicatorView.this);
                break;
            case CANNOT_CONNECT_SERVER:
                UiUtils.appearView(500, DownloadIndicatorView.this);
                mDownloadingBallView.setVisibility(GONE);
                mDownloadHint.setText(getResources().getString(R.string.error_server_connect));
                UiUtils.disappearView(500, 1000, DownloadIndicatorView.this);
                break;
            case ON_INSTALL:
                mDownloadingBallView.setVisibility(GONE);
                UiUtils.disappearView(500, DownloadIndicatorView.this);
                break;
            case ON_AB_FINALIZING:
                mDownloadingBallView.setVisibility(GONE);
                UiUtils.disappearView(500, DownloadIndicatorView.this);
                break;
            case INSTALL_PAUSED:
                mDownloadingBallView.setVisibility(GONE);
                UiUtils.disappearView(500, DownloadIndicatorView.this);
                break;
            case VERIFYING_PAUSED:
                mDownloadingBallView.setVisibility(GONE);
                UiUtils.disappearView(500, DownloadIndicatorView.this);
                break;
            case INSTALL_SUCCEED:
                mDownloadingBallView.setVisibility(GONE);
                UiUtils.disappearView(500, DownloadIndicatorView.this);
                break;
            case INSTALL_FAILED:
                refreshProgress(1);
                mDownloadingBallView.setVisibility(GONE);
                UiUtils.disappearView(500, DownloadIndicatorView.this);
                break;
        }

    }

    /**
     * Negative values and repeats of the stored fraction are ignored. Outside DOWNLOAD_PAUSED the
     * fraction is only stored for later. For example, refreshProgress(0.5) while paused with
     * mTotalLength 2000 rebuilds the hint from getPackageSize(1000).
     */
    public void refreshProgress(float percent) {
        LogUtils.i(TAG, "refreshProgress:"+percent);
        if(percent>=0 && percent != mPercent) {
            mPercent = percent;
            if(mStatus == DownloadIndicatorStatus.DOWNLOAD_PAUSED) {
                mDownloadHint.setText(getPausedString());
                String alreadyDownloadTips = StringUtils.getResFormatString(this.getContext(), R.string.has_already_downloaded_size, StringUtils.getTTSNum(this.getContext(), CommonUtils.getPackageSize((long) (mPercent * mTotalLength))) + "/" + StringUtils.getTTSNum(this.getContext(), mTotalSize));
                mDownloadHint.setContentDescription(alreadyDownloadTips);
            }
        }
    }

    /**
     * Builds the visible paused text. A zero total returns the plain paused string rather than a
     * meaningless "0/" size.
     */
    private String getPausedString() {
        if (mTotalLength == 0) {
            return getResources().getString(R.string.paused);
        }
        // The cast truncates toward zero, so the product 999.9 becomes 999. If no progress has
        // arrived yet, mPercent is still -1 and the product is negative.
        String size = CommonUtils.getPackageSize((long) (mPercent * mTotalLength)) + "/" +mTotalSize;
        // String.format uses the default locale to fill the has_already_downloaded_size pattern.
        return  String.format(getResources().getString(R.string.has_already_downloaded_size), size);
    }

    /**
     * Does not refresh the hint. A new total appears on the next pause, or on the next changed
     * progress value while paused.
     */
    public void recordTotalLength(long totalLength) {
        this.mTotalLength = totalLength;
        this.mTotalSize = CommonUtils.getPackageSize(mTotalLength);
    }


}
