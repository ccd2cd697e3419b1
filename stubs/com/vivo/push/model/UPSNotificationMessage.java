package com.vivo.push.model;

/**
 * Stand-in for the maker's push SDK model com.vivo.push.model.UPSNotificationMessage: a
 * notification message with its click ("skip") content and target content.
 */
public class UPSNotificationMessage {
    private String mSkipContent;
    private String mTragetContent;

    public UPSNotificationMessage(String skipContent, String tragetContent) {
        mSkipContent = skipContent;
        mTragetContent = tragetContent;
    }

    public String getSkipContent() {
        return mSkipContent;
    }

    public String getTragetContent() {
        return mTragetContent;
    }
}
