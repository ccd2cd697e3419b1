/*
 * Stand-in for tv.danmaku.ijk.media.player.misc.IjkTrackInfo of the IjkPlayer library, which is
 * not available here: one track's type and format.
 */
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo {

    public static final int MEDIA_TRACK_TYPE_VIDEO = 1;

    private final int trackType;
    private final IMediaFormat format;

    /**
     * IjkPlayer builds a track from its stream meta; here type and format are passed in directly.
     */
    public IjkTrackInfo(int trackType, IMediaFormat format) {
        this.trackType = trackType;
        this.format = format;
    }

    public int getTrackType() {
        return trackType;
    }

    public IMediaFormat getFormat() {
        return format;
    }
}
