package com.vivo.playersdk.model;

import android.media.MediaFormat;

/**
 * One track of a media file as listed by MediaExtractor: its index and format.
 */
public class MediaTrackInfo {

    private int trackIndex;
    private MediaFormat trackFormat;

    /**
     * The format is stored as the same object that is passed in; it is not copied.
     */
    public MediaTrackInfo(int trackIndex, MediaFormat trackFormat) {
        this.trackIndex = trackIndex;
        this.trackFormat = trackFormat;
    }

    public MediaFormat getTrackFormat() {
        return trackFormat;
    }
}
