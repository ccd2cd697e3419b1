package com.vivo.playersdk.player.base;

import com.vivo.playersdk.common.Constants;

import java.util.Map;

/**
 * Playback events that BasePlayerImpl posts to its listeners on the main thread.
 */
public interface IPlayerListener {

    void onCmd(Constants.PlayCMD cmd);

    void onStateChanged(Constants.PlayerState state);

    void onTrackChanged(int trackType);

    /**
     * Callbacks arrive on the main thread, so implementations must not block.
     */
    void onBufferingUpdate(int percent);

    void onBufferingSpeedUpdate(long speed);

    void onError(int errorCode, String errorMsg, Map<String, Object> extras);

    void onVideoSizeChanged(int width, int height);

    void onReleased();
}
