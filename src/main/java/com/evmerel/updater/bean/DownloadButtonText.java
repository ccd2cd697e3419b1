/*
 * Carries a download button's text, size and a colour for each theme, and can remember each
 * colour's original alpha as a fraction from 0 to 1.
 */
package com.evmerel.updater.bean;

import android.graphics.Color;

/**
 * 下载按钮文案
 */
public class DownloadButtonText {
    // 文案
    private CharSequence text;
    // 文字大小
    private float textSize;
    // 浅色主题下的文字颜色
    private int colorLight;
    private float colorLightOriginAlpha;
    // 深色主题下的文字颜色
    private int colorDark;
    private float colorDarkOriginAlpha;

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getColorLight() {
        return colorLight;
    }

    public void setColorLight(int colorLight) {
        // Leaves colorLightOriginAlpha as it was; only the two-argument form with true records it.
        setColorLight(colorLight, false);
    }

    public void setColorLight(int colorLight, boolean inBackup) {
        this.colorLight = colorLight;

        if (inBackup) {
            // Converts the 0 to 255 alpha channel to a fraction, e.g. 0x80FFFFFF gives 128/255 ≈
            // 0.502; it stays 0 until first recorded.
            colorLightOriginAlpha = (float) Color.alpha(colorLight) / 255f;
        }
    }

    public int getColorDark() {
        return colorDark;
    }

    public void setColorDark(int colorDark) {
        setColorDark(colorDark, false);
    }

    public void setColorDark(int colorDark, boolean inBackup) {
        this.colorDark = colorDark;

        if (inBackup) {
            // Same conversion for the dark colour, so 0xFF000000 records 1.0.
            colorDarkOriginAlpha = (float) Color.alpha(colorDark) / 255f;
        }
    }

    public float getColorLightOriginAlpha() {
        return colorLightOriginAlpha;
    }

    public float getColorDarkOriginAlpha() {
        return colorDarkOriginAlpha;
    }
}
