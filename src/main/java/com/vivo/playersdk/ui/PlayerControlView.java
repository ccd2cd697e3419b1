/*
 * Shows a playback control bar for a UnitedPlayer and keeps it in step with the player. It
 * inflates a layout looked up by name and binds its play, pause, exit and track-select buttons and
 * its seek bar. An inner listener receives player state changes and refreshes the buttons, time
 * labels, seek bar and track button; while the player is active, a self-reposting runnable keeps
 * the progress current. Clicks and seek-bar drags go to the player or to a ControllerListener set
 * by the caller. The bar hides itself after showTimeoutMs, and that deadline is kept across
 * detaching from and re-attaching to a window.
 */
package com.vivo.playersdk.ui;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vivo.playersdk.common.Constants;
import com.vivo.playersdk.common.ResourceHelper;
import com.vivo.playersdk.model.VideoTrackInfo;
import com.vivo.playersdk.player.UnitedPlayer;
import com.vivo.playersdk.player.base.IPlayerListener;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;

public class PlayerControlView extends FrameLayout {
    private static final String TAG = "PlayerControlView";

    public static final int DEFAULT_SHOW_TIMEOUT_MS = 3000;
    /**
     * Resolution of the seek bar: the whole duration maps to 0..1000. updateProgress also reuses
     * this value as a period in milliseconds when scheduling refreshes.
     */
    private static final int PROGRESS_BAR_MAX = 1000;

    // 未设置的时间值
    private static final long TIME_UNSET = -9223372036854775807L;

    private Context mContext;
    private UnitedPlayer mPlayer;
    /**
     * One handler serves all buttons and the seek bar; onClick tells the source apart by comparing
     * view references.
     */
    private final ComponentListener componentListener;
    /**
     * Added to the current player in setPlayer and removed before another player is set, so only
     * the current player drives these views.
     */
    private final PlayerListener playerListener;
    /**
     * Auto-hide delay; zero or a negative value turns the timer off in hideAfterTimeout.
     */
    private int showTimeoutMs;

    private ControllerListener controllerListener;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while it is set, updateProgress
     * leaves the position label and the thumb alone so playback does not move them under the user.
     */
    private boolean draggingSeekbar = false;
    /**
     * Backing buffer of formatter; stringForTime clears it before each format so both can be
     * reused across calls.
     */
    private final StringBuilder formatBuilder;
    private final Formatter formatter;

    // 控制栏中的按钮
    private View playButton;
    private View pauseButton;
    private View exitButton;
    private SeekBar progressBar;
    private TextView durationView;
    private TextView positionView;
    private View trackSelectButton;       //分辨率选择器按钮
    private TextView titleView;           //视频标题

    /**
     * While false, the update helpers skip their work and hideAfterTimeout stores the deadline
     * without posting it.
     */
    private boolean isAttachedToWindow;
    /**
     * Uptime deadline for auto-hide, or TIME_UNSET when none is pending; onAttachedToWindow uses
     * it to re-post or run a hide that was due during a detach.
     */
    private long hideAtMs = TIME_UNSET; //隐藏控制栏的时间戳, 用于延迟隐藏

    private ResourceHelper resourceHelper;

    public PlayerControlView(Context context) {
        this(context, null);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context.getApplicationContext();
        this.showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;
        this.resourceHelper = new ResourceHelper(context);
        // The layout id is resolved by name at runtime through ResourceHelper.
        int layoutId = resourceHelper.getLayoutId("default_playback_control_view");
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        componentListener = new ComponentListener();
        playerListener = new PlayerListener();

        // Inflating into this view adds the controls as children; bindViewListeners must run
        // afterwards because it finds them by id.
        LayoutInflater.from(context).inflate(layoutId, this);
        // Children get focus before this layout, so requestPlayPauseFocus can place focus on the
        // play or pause button.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        bindViewListeners();
    }

    /**
     * 给控制条内的大小按钮设置监听
     */
    private void bindViewListeners() {
        // A layout may leave out any control: a lookup may return null and every later use checks
        // for it.
        durationView = findViewById(resourceHelper.getId("total_play_duration"));
        positionView = findViewById(resourceHelper.getId("current_play_position"));
        progressBar = findViewById(resourceHelper.getId("play_progress"));

        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(componentListener);
            // Progress values are thousandths of the duration; progressBarValue and positionValue
            // convert in each direction.
            progressBar.setMax(PROGRESS_BAR_MAX);
        }

        playButton = findViewById(resourceHelper.getId("btn_play"));
        if (playButton != null) {
            playButton.setOnClickListener(componentListener);
        }
        pauseButton = findViewById(resourceHelper.getId("btn_pause"));
        if (pauseButton != null) {
            pauseButton.setOnClickListener(componentListener);
        }
        exitButton = findViewById(resourceHelper.getId("btn_exit"));
        if (exitButton != null) {
            exitButton.setOnClickListener(componentListener);
        }
        trackSelectButton = findViewById(resourceHelper.getId("track_select"));
        if (trackSelectButton != null) {
            trackSelectButton.setOnClickListener(componentListener);
        }
        titleView = findViewById(resourceHelper.getId("player_title"));
    }

    /**
     * 设置播放器并刷新控件
     */
    public void setPlayer(UnitedPlayer player) {
        // Setting the same player again returns here, so this method does not add the listener to
        // that player a second time.
        if (mPlayer == player) {
            return;
        }

        if (mPlayer != null) {
            mPlayer.removePlayListener(playerListener);
        }

        mPlayer = player;
        if (player != null) {
            player.addPlayListener(playerListener);
        }
        // updateAll returns early for a null player, so clearing the player leaves the views
        // showing their last values.
        updateAll();
    }

    /**
     * 设置控制栏监听
     */
    public void setControllerListener(ControllerListener listener) {
        this.controllerListener = listener;
    }

    /**
     * 控制栏是否可见
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * 隐藏控制栏
     */
    public void hide() {
        if (isVisible()) {
            setVisibility(GONE);
        }
        // The visibility callback fires even when the bar was already hidden.
        if (controllerListener != null) {
            controllerListener.onVisibilityChange(getVisibility());
        }
        // Both pending runnables are dropped and the deadline is cleared, so neither a progress
        // tick nor an old hide runs afterwards.
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
        hideAtMs = TIME_UNSET;
    }

    /**
     * 显示控制栏
     */
    public void show() {
        // Refresh and focus happen only when the bar goes from hidden to visible; calling show on
        // a visible bar only restarts the hide countdown.
        if (!isVisible()) {
            setVisibility(VISIBLE);
            if (controllerListener != null) {
                controllerListener.onVisibilityChange(getVisibility());
            }
            updateAll();
            requestPlayPauseFocus();
        }
        hideAfterTimeout();
    }

    /**
     * 当此 PlayerControlView 没有交互了，它会自动隐藏
     * 此方法可以修改自动隐藏的等待时间
     *
     * @param showTimeoutMs setting 0 toggle manually
     */
    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }


    public void updateVideoTitle() {
        // A null or empty title leaves the previous text in place.
        if (titleView != null && mPlayer != null && !TextUtils.isEmpty(mPlayer.getPlayingVideoTitle())) {
            titleView.setText(mPlayer.getPlayingVideoTitle());
        }
    }

    /**
     * 更新所有控件的状态
     */
    private void updateAll() {
        // The play/pause, navigation and progress helpers also return early when the bar is hidden
        // or detached.
        if (mPlayer == null) {
            return;
        }
        updateVideoTitle();
        updatePlayPauseButton();
        updateNavigation();
        updateProgress();
    }


    /**
     * 更新播放/暂停按钮
     */
    private void updatePlayPauseButton() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }
        if (mPlayer == null) {
            return;
        }

        boolean requestPlayPauseFocus = false;
        // STARTED and RENDER_STARTED both count as playing here, while requestPlayPauseFocus
        // checks for STARTED alone.
        boolean playing = mPlayer.getCurrentPlayState() == Constants.PlayerState.STARTED ||
                mPlayer.getCurrentPlayState() == Constants.PlayerState.RENDER_STARTED;
        if (playButton != null) {
            // If the button about to be hidden holds focus, focus is handed over; for example, in
            // STARTED with playButton focused, playButton is hidden and pauseButton then requests
            // focus.
            requestPlayPauseFocus |= playing && playButton.isFocused();
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            requestPlayPauseFocus |= !playing && pauseButton.isFocused();
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
        if (requestPlayPauseFocus) {
            requestPlayPauseFocus();
        }
    }

    /**
     * 更新导航按钮
     */
    private void updateNavigation() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }
    }


    /**
     * 更新时间标签 和 进度条位置
     */
    private void updateProgress() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }
        // With no player both values are 0, so the labels read 00:00 and the bar sits at 0.
        long duration = mPlayer == null ? 0 : mPlayer.getDuration();
        long position = mPlayer == null ? 0 : mPlayer.getCurrentPosition();
        if (durationView != null) {
            durationView.setText(stringForTime(duration));
        }
        // The label and thumb are skipped while dragging because onProgressChanged writes the
        // dragged time into the label; buffered progress still updates.
        if (positionView != null && !draggingSeekbar) {
            positionView.setText(stringForTime(position));
        }
        if (progressBar != null) {
            if (!draggingSeekbar) {
                progressBar.setProgress(progressBarValue(position));
            }
            long bufferedPosition = mPlayer != null ? mPlayer.getBufferedPosition() : 0;
            progressBar.setSecondaryProgress(progressBarValue(bufferedPosition));
        }

        // 如果正在播放 更新进度条位置
        removeCallbacks(updateProgressAction);
        // Any pending tick is removed first so at most one refresh is queued; a new one is posted
        // unless the player is idle or has completed.
        Constants.PlayerState state = mPlayer == null
                ? Constants.PlayerState.IDLE : mPlayer.getCurrentPlayState();
        if (state != Constants.PlayerState.IDLE && state != Constants.PlayerState.PLAYBACK_COMPLETED) {
            long delayMs = 1000;
            if (state == Constants.PlayerState.STARTED) {
                // In STARTED the next tick is aimed at the next whole second of position: position
                // 12,300 gives 1000 − 300 = 700 ms. Under 200 ms another second is added, so
                // position 12,850 gives 150 + 1000 = 1150 ms.
                delayMs = PROGRESS_BAR_MAX - (position % PROGRESS_BAR_MAX);
                if (delayMs < (PROGRESS_BAR_MAX / 5)) {
                    delayMs += PROGRESS_BAR_MAX;
                }
            }
            postDelayed(updateProgressAction, delayMs);
        }
    }

    /**
     * 更新分辨率选择按钮
     */
    private void updateTrackSelectButton() {
        // The button appears only when the player reports more than one video track; a null or
        // one-entry list hides it. This runs on state changes, not from updateAll.
        if (trackSelectButton == null) {
            return;
        }
        if (mPlayer != null) {
            ArrayList<VideoTrackInfo> trackList = mPlayer.getVideoTrackList();
            if (trackList != null && trackList.size() > 1) {
                trackSelectButton.setVisibility(VISIBLE);
            } else {
                trackSelectButton.setVisibility(GONE);
            }
        } else {
            trackSelectButton.setVisibility(GONE);
        }
    }

    /**
     * 根据播放状态设置焦点
     */
    private void requestPlayPauseFocus() {
        // When STARTED, the pause button takes focus if it exists; otherwise the play button does,
        // and nothing happens if it is missing.
        boolean playing = mPlayer != null && mPlayer.getCurrentPlayState() == Constants.PlayerState.STARTED;
        if (playing || playButton == null) {
            // Set the visible pause button to focused.
            if (playing && pauseButton != null) {
                pauseButton.requestFocus();
            }
        } else {
            // Set the visible play button to focused.
            playButton.requestFocus();
        }
    }

    private void hideAfterTimeout() {
        // Restarts the countdown by cancelling the old hide. The deadline is stored even while
        // detached: a timeout of 3000 at uptime 10,000 sets hideAtMs to 13,000.
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs;
            if (isAttachedToWindow) {
                postDelayed(hideAction, showTimeoutMs);
            }
        } else {
            // A timeout that is not positive keeps the bar up until hide is called.
            hideAtMs = TIME_UNSET;
        }
    }

    /**
     * 把毫秒转为字符串形式
     */
    private String stringForTime(long timeMs) {
        if (timeMs == TIME_UNSET) {
            timeMs = 0;
        }
        // Adding 500 rounds to the nearest second: 3,725,600 ms gives 3726 s, shown as 1:02:06,
        // and 65,400 ms gives 65 s, shown as 01:05.
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        // Formatter appends to its builder, so without this reset each result would carry the
        // earlier ones.
        formatBuilder.setLength(0);
        return hours > 0
                ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * 把视频全长按照1000分,返回进度
     */
    private int progressBarValue(long position) {
        long duration = mPlayer == null ? TIME_UNSET : mPlayer.getDuration();
        // An unset or zero duration gives 0 instead of dividing by zero; position 45,000 of
        // duration 180,000 gives 45,000 × 1000 / 180,000 = 250.
        return duration == TIME_UNSET || duration == 0 ? 0
                : (int) ((position * PROGRESS_BAR_MAX) / duration);
    }

    /**
     * 把进度按照的位置转为视频长度
     */
    private long positionValue(int progress) {
        long duration = mPlayer == null ? TIME_UNSET : mPlayer.getDuration();
        // Reverse mapping: progress 250 of duration 180,000 gives 45,000 ms; an unset duration
        // gives 0.
        return duration == TIME_UNSET ? 0 : ((duration * progress) / PROGRESS_BAR_MAX);
    }

    /**
     * Posted by hideAfterTimeout and onAttachedToWindow; cancelled by hide, by a detach and at the
     * start of a seek-bar drag.
     */
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Runs updateProgress, which posts this runnable again while the player stays active.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachedToWindow = true;
        // A deadline that passed while detached hides the bar at once; otherwise the hide is
        // posted for the time that remains.
        if (hideAtMs != TIME_UNSET) {
            long delayMs = hideAtMs - SystemClock.uptimeMillis();
            if (delayMs <= 0) {
                hide();
            } else {
                postDelayed(hideAction, delayMs);
            }
        }
        // Through updateProgress this also restarts the tick that the detach cancelled, when the
        // bar is visible and the player is active.
        updateAll();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
        // Pending runnables are dropped so none runs on a detached view; hideAtMs stays for the
        // next attach.
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
    }

    /**
     * Replaces the control layout: old children are removed, the new layout is inflated, its views
     * are rebound and then refreshed. Controls the new layout lacks become null.
     */
    public void changeViewLayout(Context context, int resId) {
        removeAllViews();
        LayoutInflater.from(context).inflate(resId, this);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        bindViewListeners();
        updateAll();
    }

    private final class PlayerListener implements IPlayerListener {

        @Override
        public void onCmd(Constants.PlayCMD cmd) {
            //暂时用不上
        }

        @Override
        public void onStateChanged(Constants.PlayerState state) {
            // Each state change refreshes the buttons, the progress (which also re-arms or ends
            // the tick) and the track button.
            updatePlayPauseButton();
            updateProgress();
            updateTrackSelectButton();
        }

        @Override
        public void onTrackChanged(int index) {
        }

        @Override
        public void onBufferingUpdate(int percentage) {
        }

        @Override
        public void onBufferingSpeedUpdate(long speed) {
        }

        @Override
        public void onError(int errorCode, String message, Map<String, Object> extra) {
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
        }

        @Override
        public void onReleased() {
        }
    }

    /**
     * UI控件监听
     */
    private final class ComponentListener implements OnClickListener, SeekBar.OnSeekBarChangeListener {
        @Override
        public void onClick(View view) {
            // With no player, clicks do nothing and do not restart the hide countdown.
            if (mPlayer != null) {
                if (playButton == view) {
                    mPlayer.start();
                } else if (pauseButton == view) {
                    mPlayer.pause();
                } else if (exitButton == view) {
                    if (controllerListener != null) {
                        controllerListener.onBackButtonClicked();
                    }
                } else if (trackSelectButton == view) {
                    if (controllerListener != null) {
                        controllerListener.onShowTrackSelectDialog(mPlayer.getVideoTrackList());
                    }
                }
                hideAfterTimeout();
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A user drag only updates the position label; the seek waits for onStopTrackingTouch.
            if (fromUser && positionView != null) {
                positionView.setText(stringForTime(positionValue(progress)));
            }
            // 非用户拖动引起的进度变化时 通知监听者
            if (!fromUser && controllerListener != null) {
                // Changes not made by the user, such as setProgress in updateProgress, are passed
                // on in thousandths.
                controllerListener.onProgressUpdated(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The hide timer stays off for the whole drag and is restarted in onStopTrackingTouch.
            removeCallbacks(hideAction);
            draggingSeekbar = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            draggingSeekbar = false;
            if (mPlayer != null) {
                // One seek per drag, to the thumb's final position converted back to milliseconds.
                mPlayer.seekTo(positionValue(seekBar.getProgress()));
            }
            hideAfterTimeout();
        }
    }

    /**
     * Host callbacks: progress in 0..1000 from changes not made by the user, the visibility after
     * hide or show, the track list when the track button is tapped, and exit-button taps.
     */
    public interface ControllerListener {

        void onProgressUpdated(int progress);

        void onVisibilityChange(int visibility);

        void onShowTrackSelectDialog(ArrayList<VideoTrackInfo> list);

        void onBackButtonClicked();
    }

}
