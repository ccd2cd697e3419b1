/*
 * Holds one video track's size, bitrate, id, an optional name and an opaque internal object.
 * getTrackName builds a display label from whichever of size, bitrate and id are set, then falls
 * back to the stored name and finally to "unknown".
 */
package com.vivo.playersdk.model;

import java.util.Locale;

/**
 * Function: 媒体视频轨道信息
 */
public class VideoTrackInfo {

    // 可能的属性
    private int width;
    private int height;
    private int bitrate; // 单位是 bit/s
    private String trackID;

    /**
     * 有可能某些定制字段
     * 序列化
     * 或内部无法正常获取的信息
     */
    private String mTrackName;
    private Object internalObj;

    public VideoTrackInfo() {
    }

    public String getTrackName() {
        // 优先解析
        String trackName = buildResolutionString();
        // Example: 1920, 1080, 2500000 and id "3" give "1920x1080, 2.50Mbit, id:3".
        trackName = joinWithSeparator(trackName, buildBitrateString());
        trackName = joinWithSeparator(trackName, buildTrackIdString());
        if (trackName.length() == 0) {
            trackName = mTrackName; // 尝试直接获取
        }
        // Reached with an empty label when no part is set and no name was stored.
        return trackName == null || trackName.length() == 0 ? "unknown" : trackName;
    }

    public void setTrackName(String trackName) {
        this.mTrackName = trackName;
    }

    public Object getInternalObj() {
        return internalObj;
    }

    public void setInternalObj(Object internalObj) {
        this.internalObj = internalObj;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getTrackID() {
        return trackID;
    }

    public void setTrackID(String trackID) {
        this.trackID = trackID;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    private String buildResolutionString() {
        return width > 0 && height > 0 ? width + "x" + height : "";
    }

    private String buildBitrateString() {
        // Locale.US keeps the dot as the decimal separator on every device locale.
        return bitrate <= 0 ? "" : String.format(Locale.US, "%.2fMbit", bitrate / 1000000f);
    }

    private String buildTrackIdString() {
        return trackID == null ? "" : "id:" + trackID;
    }

    private String joinWithSeparator(String a, String b) {
        // Empty parts are skipped, so no leading, trailing or doubled separators appear.
        return a.length() == 0 ? b : (b.length() == 0 ? a : a + ", " + b);
    }

}
