/*
 * Inflates a player layout, puts a CompatTextureView (or a SurfaceView when PlaySDKConfig forces
 * it) at the bottom of an aspect-ratio frame, and swaps a placeholder for a PlayerControlView.
 * setPlayer binds a UnitedPlayer: it attaches the surface, registers a size listener that resizes
 * the frame and reapplies the user's view mode, and adds a listener that clears any screenshot on
 * START or OPEN. For ExoPlayer on a TextureView, beginSwitchScreen installs its own
 * SurfaceTextureListener so the SurfaceTexture survives one destroy and is reattached on the next
 * availability, after which the earlier listener is restored. onPause chains beginSwitchScreen,
 * pause and capturePlayer, and needs a player to be set.
 */
package com.vivo.playersdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vivo.playersdk.common.Constants;
import com.vivo.playersdk.common.LogEx;
import com.vivo.playersdk.common.PlaySDKConfig;
import com.vivo.playersdk.common.ResourceHelper;
import com.vivo.playersdk.player.UnitedPlayer;
import com.vivo.playersdk.player.base.BasePlayerImpl;
import com.vivo.playersdk.player.base.IMediaPlayer;
import com.vivo.playersdk.player.base.IPlayerListener;
import com.vivo.playersdk.player.impl.ExoPlayerImpl;
import com.vivo.playersdk.player.impl.IjkPlayerImpl;

import java.util.Map;

public class VivoPlayerView extends FrameLayout {
    private static final String TAG = "VivoPlayerView";
    /**
     * Playback surface type
     */
    private static final int SURFACE_TYPE_NONE = 0;
    /**
     * The constructor picks TEXTURE_VIEW unless the config forces SURFACE_VIEW; NONE is never
     * chosen there.
     */
    private static final int SURFACE_TYPE_SURFACE_VIEW = 1;
    private static final int SURFACE_TYPE_TEXTURE_VIEW = 2;

    // 视频显示模式，见setCustomViewMode
    public static final int VIEW_MODE_FIT = 0;
    /**
     * These values are passed unchanged to AspectRatioFrameLayout.setResizeMode.
     */
    public static final int VIEW_MODE_FIX_WIDTH = 1;
    public static final int VIEW_MODE_FIT_HEIGHT = 2;
    public static final int VIEW_MODE_FILL = 3;

    // 切换屏幕时的截图层控件
    private final FrameLayout captureLayout;

    /**
     * Null when the inflated layout has no content frame; otherwise child 0 of contentFrame.
     */
    private final View surfaceView;

    // OVERLAY遮盖层控件
    private final FrameLayout overlayFrameLayout;

    // 控制器控件
    private final PlayerControlView controlView;

    /**
     * Can only start true when a control view exists; setUseController changes it later.
     */
    private boolean useController;
    /**
     * Applied to the controller on every maybeShowController call; 0 when there is no control
     * view.
     */
    private int controllerShowTimeoutMs;

    // 用户主动设置的窗口模式
    private int userCustomViewMode = -1;

    /**
     * Null when the layout lacks "player_content_frame", in which case size and view-mode changes
     * are ignored.
     */
    private final AspectRatioFrameLayout contentFrame;

    private ResourceHelper mResourceHelper;

    private UnitedPlayer mPlayer;

    /**
     * Registered only on players whose implementation is a BasePlayerImpl, in setPlayer.
     */
    private final BasePlayerImpl.PlayerViewListener sizeChangeListener = new BasePlayerImpl.PlayerViewListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (contentFrame != null) {
                // Undoes hideVideoSurface once a video size is known.
                surfaceView.setVisibility(VISIBLE);
                // Width is scaled by the pixel ratio, e.g. 1440 x 1080 with ratio 0.75 gives 1080
                // / 1080 = 1.0; a height of 0 yields 1 so nothing divides by zero.
                float videoAspectRatio = (height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
                contentFrame.setAspectRatio(videoAspectRatio);
                // A value of -1 means no user mode, so the frame keeps its current resize mode.
                if (userCustomViewMode >= 0) {
                    contentFrame.setResizeMode(userCustomViewMode);
                }
            }
        }
    };

    /**
     * Set by capturePlayer and cleared by CaptureResetListener on START or OPEN, limiting capture
     * to once per start.
     */
    private boolean mScreenCaptured = false; // 是否已经完成截图

    public VivoPlayerView(Context context) {
        this(context, null);
    }

    public VivoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mResourceHelper = new ResourceHelper(context);

        // Layout and view ids are resolved by name at runtime, so any view missing from the layout
        // leaves its field null and the code below handles that.
        int layoutId = mResourceHelper.getLayoutId("simple_player_view");
        int playerSurfaceType = SURFACE_TYPE_TEXTURE_VIEW;
        boolean useController = true;
        int controllerShowTimeoutMs = 3000;

        if (PlaySDKConfig.getInstance().isForceUseSurfaceView()) {
            playerSurfaceType = SURFACE_TYPE_SURFACE_VIEW;
        }

        LayoutInflater.from(context).inflate(layoutId, this);
        // Lets the view take focus only when no descendant wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        contentFrame = findViewById(mResourceHelper.getViewId("player_content_frame"));
        if (contentFrame != null) {
            setResizeModeRaw(contentFrame, VIEW_MODE_FIT);
        }

        if (contentFrame != null && playerSurfaceType != SURFACE_TYPE_NONE) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);

            // CompatTextureView is used so that its detach can be altered during a screen switch.
            View surfaceViewTmp = playerSurfaceType == SURFACE_TYPE_TEXTURE_VIEW
                    ? new CompatTextureView(context) : new SurfaceView(context);

            surfaceView = surfaceViewTmp;
            surfaceView.setLayoutParams(params);
            // Index 0 keeps the video surface beneath every other child of the content frame.
            contentFrame.addView(surfaceView, 0);
        } else {
            surfaceView = null;
        }

        overlayFrameLayout = findViewById(mResourceHelper.getViewId("player_overlay"));
        captureLayout = findViewById(mResourceHelper.getViewId("capture_layout"));

        // Controller
        View controllerPlaceholder = findViewById(mResourceHelper.getViewId("player_controller_placeholder"));
        if (controllerPlaceholder != null) {
            // 创建控制view
            controlView = new PlayerControlView(context);
            // The controller reuses the placeholder's layout params and its index in the parent,
            // so it keeps the placeholder's size and stacking order.
            controlView.setLayoutParams(controllerPlaceholder.getLayoutParams());

            // 用控制view替换占位View
            ViewGroup parent = (ViewGroup) controllerPlaceholder.getParent();
            int controllerIndex = parent.indexOfChild(controllerPlaceholder);
            parent.removeView(controllerPlaceholder);
            parent.addView(controlView, controllerIndex);
        } else {
            controlView = null;
        }

        // Without a control view the timeout becomes 0 and the controller is disabled for good,
        // since setUseController(true) would then dereference a null controlView.
        this.controllerShowTimeoutMs = controlView != null ? controllerShowTimeoutMs : 0;
        this.useController = controlView != null && useController;

        // The controller starts hidden; it is shown later by setPlayer, touch or showController.
        hideController();
    }

    /**
     * Returns the player currently set on this view, or null if no player is set.
     */
    public UnitedPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Sets the {@link UnitedPlayer} to use.
     *
     * @param player The {@link UnitedPlayer} to use, or {@code null} to detach the current one.
     */
    public void setPlayer(UnitedPlayer player) {
        // Setting the same player again is a no-op; each different player gets a new
        // CaptureResetListener and none is removed here.
        if (mPlayer == player) {
            return;
        }

        mPlayer = player;
        if (player != null) {
            // Buffering-speed updates are triggered for the two known implementations before the
            // player is bound.
            IMediaPlayer palyerImpl = player.getPlayerImpl();
            if (palyerImpl instanceof ExoPlayerImpl) {
                ((ExoPlayerImpl) palyerImpl).updateBufferingSpeed();
            } else if (palyerImpl instanceof IjkPlayerImpl) {
                ((IjkPlayerImpl) palyerImpl).updateBufferingSpeed();
            }

            player.addPlayListener(new CaptureResetListener());
        }

        // A true useController implies controlView is non-null.
        if (useController) {
            controlView.setPlayer(player);
        }

        if (player != null) {
            // The surface is attached according to the concrete view type; with a null surfaceView
            // neither branch runs.
            if (surfaceView instanceof TextureView) {
                player.setVideoTextureView((TextureView) surfaceView);
            } else if (surfaceView instanceof SurfaceView) {
                player.setVideoSurfaceView((SurfaceView) surfaceView);
            }

            IMediaPlayer palyerImpl = player.getPlayerImpl();

            if (palyerImpl instanceof ExoPlayerImpl) {
                ((ExoPlayerImpl) palyerImpl).attachListeners();
            }

            if (palyerImpl instanceof BasePlayerImpl) {
                ((BasePlayerImpl) palyerImpl).setPlayerViewListener(sizeChangeListener);
            }

            // Passing false shows the controller only when not playing or when it is sticky.
            maybeShowController(false);
        } else {
            // 这里是player = null
            hideController();
        }
    }

    /**
     * Detaches the player from the controller.
     */
    public void unbindPlayer() {
        // mPlayer is cleared only when a control view exists; the surface and listeners stay
        // attached to the player.
        if (controlView != null) {
            controlView.hide();
            controlView.setPlayer(null);
            mPlayer = null;
        }
    }

    public void hideVideoSurface() {
        // Throws when there is no surface view; the next video size change makes the surface
        // visible again.
        surfaceView.setVisibility(INVISIBLE);
    }

    /**
     * Shows the controller if needed.
     *
     * @param showAtOnce 是否强制显示.
     */
    public void maybeShowController(boolean showAtOnce) {
        if (!useController || mPlayer == null) {
            return;
        }

        Constants.PlayerState playstate = mPlayer.getCurrentPlayState();

        // Counts as playing only outside IDLE and PLAYBACK_COMPLETED and with playWhenReady set;
        // e.g. a paused player is not playing, so the controller shows.
        boolean playing = playstate != Constants.PlayerState.IDLE && playstate != Constants.PlayerState.PLAYBACK_COMPLETED && mPlayer.getPlayWhenReady();
        // Read before the next line resets the timeout; a visible controller with timeout <= 0 was
        // shown to stay, so it is shown again.
        boolean controllerHiddenOnTouch = controlView.isVisible() && controlView.getShowTimeoutMs() <= 0;
        controlView.setShowTimeoutMs(controllerShowTimeoutMs);
        if (showAtOnce || !playing || controllerHiddenOnTouch) {
            controlView.show();
        }
    }

    public boolean getUseController() {
        return useController;
    }

    public void setUseController(boolean useController) {
        if (this.useController == useController) {
            return;
        }
        this.useController = useController;
        if (useController) {
            // Enabling binds the current player to the controller; disabling hides and unbinds it
            // but keeps mPlayer.
            controlView.setPlayer(mPlayer);
        } else if (controlView != null) {
            controlView.hide();
            controlView.setPlayer(null);
        }
    }

    public void showController() {
        if (useController) {
            maybeShowController(true);
        }
    }

    public void hideController() {
        if (controlView != null) {
            controlView.hide();
        }
    }

    public void onPause() {
        // Arms SurfaceTexture saving before pausing; the frame capture runs after the pause.
        beginSwitchScreen();
        mPlayer.pause();
        capturePlayer();
    }

    private static void setResizeModeRaw(AspectRatioFrameLayout aspectRatioFrame, int resizeMode) {
        aspectRatioFrame.setResizeMode(resizeMode);
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        // Takes effect on the next maybeShowController call.
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    public void setControllerListener(PlayerControlView.ControllerListener listener) {
        // Requires a control view to exist.
        controlView.setControllerListener(listener);
    }

    /**
     * 保存用户设置的窗口模式，视频尺寸变化时会再次应用
     */
    public void setCustomViewMode(int customMode) {
        userCustomViewMode = customMode;
        if (contentFrame != null) {
            contentFrame.setResizeMode(customMode);
        }
    }

    public void clearCustomViewMode() {
        // -1 stops the size listener from reapplying a mode, and the frame returns to FIT.
        userCustomViewMode = -1;
        if (contentFrame != null) {
            contentFrame.setResizeMode(VIEW_MODE_FIT);
        }
    }

    /**
     * Gets the overlay {@link FrameLayout}, which can be populated with UI elements to show on top
     * of the player.
     * @return The overlay {@link FrameLayout}, or {@code null} if the layout doesn't have one.
     */
    public FrameLayout getOverlayFrameLayout() {
        return overlayFrameLayout;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN toggles the controller; returning true consumes that gesture, while
        // every other event returns false.
        if (!useController || mPlayer == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (controlView.isVisible()) {
            controlView.hide();
        } else {
            maybeShowController(true);
        }
        return true;
    }

    // Internal methods SurfaceTexture

    private boolean needSaveSurfaceTexture = false;
    /**
     * Texture kept across one destroy while switching screens; once set, it is never cleared in
     * this class.
     */
    private SurfaceTexture mSavedSurfaceTexture;

    /**
     * 保存的SurfaceTexture未释放且不是当前的SurfaceTexture时才能恢复
     */
    private boolean canSetSavedSurfaceTexture(SurfaceTexture surface){
        // On API levels below 26 there is no isReleased(), so any saved texture is accepted.
        if (mSavedSurfaceTexture == null)
            return false;
        if (Build.VERSION.SDK_INT < 26)
            return true;
        // Reattaching the very texture the view already holds is skipped.
        if (!mSavedSurfaceTexture.isReleased()
                && mSavedSurfaceTexture != surface)
            return true;
        return false;
    }

    /**
     * Listener that was on the view before beginSwitchScreen; it is put back on the next
     * onSurfaceTextureAvailable.
     */
    private TextureView.SurfaceTextureListener mOrigalExoSurfaceTextureListener;

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (mSavedSurfaceTexture != null
                    && surfaceView instanceof TextureView) {

                LogEx.i(TAG, "onSurfaceTextureAvailable, resume SurfaceTexture");
                // The original listener is restored whether or not the saved texture was reused.
                if (canSetSavedSurfaceTexture(surface))
                    ((TextureView) surfaceView).setSurfaceTexture(mSavedSurfaceTexture);
                ((TextureView) surfaceView).setSurfaceTextureListener(mOrigalExoSurfaceTextureListener);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Armed by beginSwitchScreen and consumed here, so only one destroy is saved per
            // switch.
            if (needSaveSurfaceTexture) {
                LogEx.i(TAG, "onSurfaceTextureDestroyed, save SurfaceTexture");
                mSavedSurfaceTexture = surface;
                needSaveSurfaceTexture = false;
            }
            // Returning false while a texture is saved tells TextureView not to release it, so it
            // can be set again on the next availability; with nothing saved it returns true.
            return mSavedSurfaceTexture == null;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    public void beginSwitchScreen() {
        LogEx.i(TAG, "call beginSwitchScreen");
        // Only ExoPlayer on a CompatTextureView takes part; mPlayer must be non-null.
        if (mPlayer.getPlayerType() == Constants.PlayerType.EXO_PLAYER
                && surfaceView instanceof CompatTextureView) {
            // Without an available texture there is nothing to save, so nothing is armed.
            if (!((CompatTextureView) surfaceView).isAvailable()) {
                LogEx.i(TAG, "the surfacetexture is null, so refuse to execute in beginSwitchScreen");
                return;
            }

            needSaveSurfaceTexture = true;

            TextureView.SurfaceTextureListener currentListener = ((CompatTextureView) surfaceView).getSurfaceTextureListener();
            // Prevents a second call from recording this class's own listener as the original,
            // which would leave it installed after restore.
            if (currentListener != surfaceTextureListener) {
                mOrigalExoSurfaceTextureListener = currentListener;
            }
            ((CompatTextureView) surfaceView).setSurfaceTextureListener(surfaceTextureListener);
            ((CompatTextureView) surfaceView).setNeedChangeScreen(true);
        }
    }

    // 原生系统截图
    public void capturePlayer() {
        // Captures only on API 22, only after playback has advanced past position 0, and once per
        // START or OPEN.
        if (surfaceView instanceof CompatTextureView
                && Build.VERSION.SDK_INT == 22
                && captureLayout != null
                && mPlayer.getCurrentPosition() > 0 // 起播截图判断
                && !mScreenCaptured) { // 每次起播截图一次
            // May be null; the view is added either way.
            Bitmap bitmap = ((CompatTextureView) surfaceView).getBitmap();

            ImageView iv = new ImageView(getContext());
            iv.setImageBitmap(bitmap);

            // 居中显示
            if (bitmap != null) {
                // A bitmap is centred at its own pixel size; a null bitmap gets an empty ImageView
                // with default layout params.
                FrameLayout.LayoutParams layoutParams
                        = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                layoutParams.gravity = Gravity.CENTER;

                captureLayout.addView(iv, layoutParams);
            } else {
                captureLayout.addView(iv);
            }

            mScreenCaptured = true;
            LogEx.i(TAG, "do capture");
        }
    }

    public void changeControlViewLayout(Context context, int currLayout) {
        // Layout changes are forwarded only while the controller is in use.
        if (useController && controlView != null) {
            controlView.changeViewLayout(context, currLayout);
        }
    }

    /**
     * Only onCmd acts; every other callback is empty.
     */
    private class CaptureResetListener implements IPlayerListener {
        @Override
        public void onStateChanged(Constants.PlayerState state) {

        }

        @Override
        public void onBufferingUpdate(int percentage) {

        }

        @Override
        public void onBufferingSpeedUpdate(long bytes) {

        }

        @Override
        public void onError(int code, String placeHolder, Map<String, Object> extra) {

        }

        @Override
        public void onVideoSizeChanged(int width, int height) {

        }

        @Override
        public void onCmd(Constants.PlayCMD cmd) {
            // A new START or OPEN removes the old screenshot and allows capturePlayer to run
            // again.
            if (captureLayout != null
                    && (cmd == Constants.PlayCMD.START
                    || cmd == Constants.PlayCMD.OPEN)) {
                captureLayout.removeAllViews();
                mScreenCaptured = false;
            }
        }

        @Override
        public void onTrackChanged(int trackType) {

        }

        @Override
        public void onReleased() {

        }
    }
}
