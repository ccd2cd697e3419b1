/*
 * Stand-in for the account SDK's com.evmerel.account.base.OnAccountPhotoDataListener, which is not
 * part of this build (the account SDK talks to the maker's account app, which does not exist off
 * the device). Only used as a parameter type here, so it declares no callback.
 */
package com.evmerel.account.base;

public interface OnAccountPhotoDataListener {
}
