/*
 * Holds the wording and styling of one piece of changed text. Setters store values unchecked, and
 * the getters for text size, script state and script size replace out-of-range values with
 * defaults when they are read.
 */
package com.evmerel.updater.bean;

public class CrossNameBean {

    /*
     * String text String，变更文案
     * int font_weight int，文案字体加粗
     * int text_color int，文案字体颜色
     * float text_size float，文案字体大小
     * int script state int，文案上下标状态
     * double script size double，文案上下标对文案字体大小的比例 取值0~1
     * */
    private String mText;
    private int mFontWeight;
    private int mTextColor;
    private float mTextSize;
    private int mScriptState;
    private double mScriptSize;


    public CrossNameBean() {

    }

    public CrossNameBean(String text, int fontWeight, int textColor, float textSize, int scriptState, double scriptSize) {
        mText = text;
        mFontWeight = fontWeight;
        mTextColor = textColor;
        mTextSize = textSize;
        mScriptState = scriptState;
        mScriptSize = scriptSize;
    }


    public int getFontWeight() {
        return mFontWeight;
    }


    /**
     * Only values strictly between 0 and 1 pass. For example, 0, 1 and -0.2 all read back as 0.5,
     * while 0.3 is returned unchanged.
     */
    public double getScriptSize() {
        if (mScriptSize <= 0 || mScriptSize >= 1) {
            return 0.5;
        }
        return mScriptSize;
    }


    /**
     * Any state other than 1 reads as 0, so 2 or -1 behave the same as 0.
     */
    public int getScriptState() {
        if (mScriptState == 1) {
            return 1;
        }
        return 0;
    }


    public String getText() {
        return mText;
    }


    public int getTextColor() {
        return mTextColor;
    }


    /**
     * Sizes outside 25 to 35 inclusive fall back to 30. For example, 25 and 35 pass unchanged,
     * while 24.9 and 40 both return 30.
     */
    public float getTextSize() {
        if (mTextSize < 25 || mTextSize > 35) {
            return 30;
        }
        return mTextSize;
    }


    public void setFontWeight(int fontWeight) {
        mFontWeight = fontWeight;
    }


    public void setScriptSize(double scriptSize) {
        mScriptSize = scriptSize;
    }


    public void setScriptState(int scriptState) {
        mScriptState = scriptState;
    }


    public void setText(String text) {
        mText = text;
    }


    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }


    public void setTextSize(float textSize) {
        mTextSize = textSize;
    }


    /**
     * Prints the raw stored fields, so its values can differ from what the clamping getters
     * return.
     */
    @Override
    public String toString() {
        return "CrossNameBean{" +
                "text='" + mText + '\'' +
                ", fontWeight=" + mFontWeight +
                ", textColor=" + mTextColor +
                ", textSize=" + mTextSize +
                ", scriptState=" + mScriptState +
                ", scriptSize=" + mScriptSize +
                '}';
    }
}
