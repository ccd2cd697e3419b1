package com.vivo.push.model;

/**
 * Stand-in for the maker's push SDK model com.vivo.push.model.UnvarnishedMessage: a transmission
 * (pass-through) message.
 */
public class UnvarnishedMessage {
    private String mMessage;

    public String getMessage() {
        return mMessage;
    }
}
