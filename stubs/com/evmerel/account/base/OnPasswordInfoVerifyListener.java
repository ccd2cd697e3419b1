/*
 * Stand-in for the account SDK's com.evmerel.account.base.OnPasswordInfoVerifyListener, which is
 * not part of this build (the account SDK talks to the maker's account app, which does not exist
 * off the device). The verify result is handed over as a JSON string.
 */
package com.evmerel.account.base;

public interface OnPasswordInfoVerifyListener {
    void onPasswordInfoVerifyResult(String result);
}
