/*
 * Stand-in for tv.danmaku.ijk.media.player.MediaInfo of the IjkPlayer library, which is not
 * available here. Holds the decoder name the player SDK reads.
 */
package tv.danmaku.ijk.media.player;

public class MediaInfo {
    public String mVideoDecoder;
}
