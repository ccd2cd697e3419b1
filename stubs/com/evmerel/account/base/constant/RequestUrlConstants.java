/*
 * Stand-in for the account SDK's com.evmerel.account.base.constant.RequestUrlConstants, which is
 * not part of this build (the account SDK talks to the maker's account app, which does not exist
 * off the device). The addresses of the maker's account server are not part of this build; each
 * is left empty, so HttpConnect reports a network failure (202) for it.
 */
package com.evmerel.account.base.constant;

public class RequestUrlConstants {
    public static final String ACCOUNT_GETTOKEN_URL = "";
    public static final String ACCOUNT_GETTOKEN_URL_ORGINAL = "";
    public static final String ACCOUNT_GET_OPEN_TOKEN_URL = "";
    public static final String ACCOUNT_GET_FREQUENCY_CONFIG_URL = "";
}
