/*
 * Data holder for one function entry: a name, an introduction text and an icon address, each with
 * a getter and setter, plus a toString that quotes all three.
 */
package com.vivo.tipssdk.data.bean;

/**
 * One new function listed in the features dialog.
 */
public class Function {
    private String funName;
    private String funIntroduction;
    private String funIcon;

    public String getFunName() {
        return funName;
    }

    public void setFunName(String funName) {
        this.funName = funName;
    }

    public String getFunIntroduction() {
        return funIntroduction;
    }

    public void setFunIntroduction(String funIntroduction) {
        this.funIntroduction = funIntroduction;
    }

    /**
     * An empty or null icon address makes FeaturesDialog hide the icon view.
     */
    public String getFunIcon() {
        return funIcon;
    }

    public void setFunIcon(String funIcon) {
        this.funIcon = funIcon;
    }

    @Override
    public String toString() {
        return "Function{funName='" + funName + "', funIntroduction='" + funIntroduction
                + "', funIcon='" + funIcon + "'}";
    }
}
