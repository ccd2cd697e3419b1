package com.vivo.tipssdk.data.bean;

/**
 * Detail page info returned by the banner request: the H5 address to open.
 */
public class WebDetail {
    /**
     * No setter; stays null unless filled from outside this class's methods.
     */
    private String jumpH5Url;

    public String getJumpH5Url() {
        return jumpH5Url;
    }
}
