package com.vivo.playersdk.common;

/**
 * Player types, player states and playback commands shared by the player implementations and
 * their listeners.
 */
public class Constants {

    public enum PlayerType {
        EXO_PLAYER,
        MEDIA_PLAYER,
        MEDIA_PLAYER_ORI,
        IJK_PLAYER
    }

    /**
     * These states are reported through IPlayerListener.onStateChanged.
     */
    public enum PlayerState {
        IDLE,
        PREPARING,
        PREPARED,
        STARTED,
        RENDER_STARTED,
        BEGIN_PLAY,
        BUFFERING_START,
        BUFFERING_END,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        ERROR,
        END
    }

    /**
     * These commands are reported through IPlayerListener.onCmd, separately from the states they
     * lead to.
     */
    public enum PlayCMD {
        OPEN,
        START,
        PAUSE,
        STOP,
        SEEK
    }
}
