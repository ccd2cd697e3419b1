/*
 * Declares the three hooks for securing traffic: URL transformation, POST parameter map
 * transformation and response decryption.
 */
package com.evmerel.account.base.utils.security;

import java.util.HashMap;

public interface SecurityInterface {

    /**
     * url使用
     */
    String toSecurityUrl(String url);

    /**
     * post请求数据使用，
     */
    HashMap<String, String> toSecurityMap(HashMap<String, String> map);

    /**
     * 响应后细节解析使用
     */
    String decryptResponse(String response);
}
