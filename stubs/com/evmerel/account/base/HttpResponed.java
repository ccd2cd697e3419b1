/*
 * Stand-in for the account SDK's com.evmerel.account.base.HttpResponed, which is not part of this
 * build (the account SDK talks to the maker's account app, which does not exist off the device).
 * The callback of HttpConnect: a status (300 = reply read, 202 = network failure, else the HTTP
 * status) and the reply.
 */
package com.evmerel.account.base;

import android.graphics.Bitmap;

public interface HttpResponed {
    void respond(HttpConnect connect, Object handlerInfo, int connectStatus, String result);

    void respond(HttpConnect connect, Object handlerInfo, int connectStatus, Bitmap bitmap);
}
