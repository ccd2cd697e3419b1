/*
 * Stand-in for tv.danmaku.ijk.media.player.misc.IMediaFormat of the IjkPlayer library, which is
 * not available here.
 */
package tv.danmaku.ijk.media.player.misc;

/**
 * Empty here; IjkPlayer's interface declares getters for format values.
 */
public interface IMediaFormat {
}
