/*
 * Carries an integer event code and a string-keyed map of parameters built from flat key/value
 * argument lists.
 */
package com.evmerel.trialversion.net.request;

import android.text.TextUtils;

import java.util.HashMap;

public class EventPayload {

    private int code;
    private HashMap<String, Object> paramsMap = new HashMap<>();

    public EventPayload(int code, String... paramsArray) {
        this.code = code;
        putParams(paramsArray);
    }

    // 参数按 key, value 成对传入，末尾落单的 key 被忽略
    public void putParams(String... paramsArray) {
        if (paramsArray != null && paramsArray.length > 0) {
            // Steps in pairs. An empty key skips its pair, and a repeated key keeps the later
            // value: ("a","1","","2","a","3") stores only a→3.
            for (int i = 0; i <= paramsArray.length - 2; i += 2) {
                if (!TextUtils.isEmpty(paramsArray[i])) {
                    paramsMap.put(paramsArray[i], paramsArray[i + 1]);
                }
            }
        }
    }

}
