/*
 * Stand-in for tv.danmaku.ijk.media.player.misc.IjkMediaFormat of the IjkPlayer library, which is
 * not available here: the stream values the player SDK reads from a track format.
 */
package tv.danmaku.ijk.media.player.misc;

public class IjkMediaFormat implements IMediaFormat {

    public final StreamMeta mMediaFormat;

    public IjkMediaFormat(StreamMeta streamMeta) {
        mMediaFormat = streamMeta;
    }

    /**
     * IjkPlayer declares this type as IjkMediaMeta.IjkStreamMeta, not nested here.
     */
    public static class StreamMeta {
        public int mIndex;
        public long mBitrate;
        public int mWidth;
        public int mHeight;
    }
}
