package com.vivo.push.model;

/**
 * Stand-in for the maker's push SDK model com.vivo.push.model.UnvarnishedMessage: a transmission
 * (pass-through) message, with the text the push delivered.
 */
public class UnvarnishedMessage {
    private String mMessage;

    public UnvarnishedMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
