/*
 * Models a localised change log: language codes, a header, head content, a right-to-left flag, an
 * optional recommended section and a list of titled sections, each with content lines. The
 * toString methods flatten it into newline-separated text.
 */
package com.evmerel.updater.bean;

import java.util.List;

public class UpdateLogInfo {
    /**
     * language : fr_BE
     * slanguage : zh_CN
     * isRtl : false
     * logHead :
     * headContent :
     * body : [{"title":"软件优化","content":["优化AI超级变焦画质清晰度","优化低档机和老机型部分会话卡顿问题"]}]
     */

    private String language = "";
    private String slanguage = "";
    private String logHead = "";
    private String headContent = "";
    private boolean isRtl = false;
    /**
     * Held apart from body and left out of toString.
     */
    private BodyBean recommend;
    private List<BodyBean> body;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSlanguage() {
        return slanguage;
    }

    public void setSlanguage(String slanguage) {
        this.slanguage = slanguage;
    }

    public String getLogHead() {
        return logHead;
    }

    public void setLogHead(String logHead) {
        this.logHead = logHead;
    }

    public String getHeadContent() {
        return headContent;
    }

    public void setHeadContent(String headContent) {
        this.headContent = headContent;
    }

    public boolean isRtl() {
        return isRtl;
    }

    public void setRtl(boolean rtl) {
        isRtl = rtl;
    }

    public BodyBean getRecommend() {
        return recommend;
    }

    public void setRecommend(BodyBean recommend) {
        this.recommend = recommend;
    }

    public List<BodyBean> getBody() {
        return body;
    }

    public void setBody(List<BodyBean> body) {
        this.body = body;
    }

    public static class BodyBean {

        /**
         * title : 软件优化
         * content : ["优化AI超级变焦画质清晰度","优化低档机和老机型部分会话卡顿问题"]
         */

        private String title = "";
        private List<String> content;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Exposed as getContents and setContents although the field is named content.
         */
        public List<String> getContents() {
            return content;
        }

        public void setContents(List<String> content) {
            this.content = content;
        }

        public String toString() {
            StringBuilder strBuild = new StringBuilder(title);
            // content must be non-null here, since the loop reads it directly; an empty list
            // prints only the title.
            for (String mContent : content) {
                strBuild.append("\n" + mContent);
            }

            // Title "A" with lines "x" and "y" gives "\nA\nx\ny", each part on its own line.
            return "\n" + strBuild;
        }
    }

    @Override
    public String toString() {
        StringBuilder strBuild = new StringBuilder();
        strBuild.append("\nlanguage:" + language);
        strBuild.append("\nslanguage:" + slanguage);
        strBuild.append("\nlogHead:" + logHead);
        strBuild.append("\nheadContent:" + headContent);
        strBuild.append("\nisRtl:" + isRtl);
        // body must be non-null here; the list's toString wraps the sections in brackets separated
        // by ", ", e.g. "[\nA\nx]".
        strBuild.append("\nbody:" + body.toString());

        return strBuild.toString();
    }
}
