/*
 * Helpers for request URLs: splitting off the query, dropping empty parameters and the jvq_sign
 * key, serializing a map into a URL-encoded query string, and parsing a query into an ordered map.
 * Each works on its own input and keeps no state.
 */
package com.vivo.seckeysdk.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public final class UrlParams {
    public static String stripUrlQuery(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("?")) {
            return url.split("[?]")[0];
        }
        return null;
    }

    /**
     * Builds a new HashMap, so the caller's order is not kept. Entries with a null or empty value,
     * and any key equal to jvq_sign ignoring case, are left out. Null or empty input gives an
     * empty map.
     */
    public static Map<String, String> filterEmptyParams(Map<String, String> input) {
        Map<String, String> output = new HashMap<String, String>();
        if (input != null && input.size() > 0) {
            for (String key : input.keySet()) {
                String value = input.get(key);
                if (!(value == null || value.equals("") || key.equalsIgnoreCase("jvq_sign"))) {
                    output.put(key, value);
                }
            }
        }
        return output;
    }

    /**
     * Each key and value is URL-encoded unless empty, and pairs are joined as key=value with '&'
     * and no trailing separator. With sorting, {b=2, a=x y} gives a=x+y&b=2. With encodeResult the
     * whole string is encoded again, giving a%3Dx%2By%26b%3D2.
     */
    public static String buildQueryString(Map<String, String> param, boolean sortKeys, boolean encodeResult) throws UnsupportedEncodingException {
        List keys = new ArrayList(param.keySet());
        if (sortKeys) {
            Collections.sort(keys);
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            String value = (String) param.get(key);
            if (!TextUtils.isEmpty(key)) {
                key = URLEncoder.encode(key, "utf-8");
            }
            if (!TextUtils.isEmpty(value)) {
                value = URLEncoder.encode(value, "utf-8");
            }
            if (i == keys.size() - 1) {
                stringBuilder.append(key);
                stringBuilder.append("=");
                stringBuilder.append(value);
            } else {
                stringBuilder.append(key);
                stringBuilder.append("=");
                stringBuilder.append(value);
                stringBuilder.append("&");
            }
        }
        String query = stringBuilder.toString();
        if (encodeResult) {
            String charset = "utf-8";
            query = URLEncoder.encode(query, charset);
        }
        return query;
    }

    /**
     * Reads the part after '?' only when the URL splits into exactly two pieces, so a second '?'
     * or nothing after the '?' yields an empty map. Each &-separated item splits at its first '=',
     * a missing value becomes an empty string, and values are not decoded. For example, ?a=1&b
     * gives {a=1, b=}.
     */
    public static Map<String, String> parseQueryParams(String url) {
        Map params = new LinkedHashMap();
        if (TextUtils.isEmpty(url)) {
            return params;
        }
        String[] parts;
        String query = null;
        if (url.contains("?")) {
            parts = url.split("[?]");
            if (!(parts == null || 2 != parts.length)) {
                query = parts[1];
            }
        }
        if (TextUtils.isEmpty(query)) {
            return params;
        }
        Scanner scanner = null;
        try {
            scanner = new Scanner(query);
            scanner.useDelimiter("&");
            while (scanner.hasNext()) {
                parts = scanner.next().split("=", 2);
                if (parts.length > 2) {
                    throw new SecurityKeyException("bad parameter", 1000);
                }
                String key = parts[0];
                String value = parts.length == 1 ? "" : parts[1];
                // A repeated key throws, and the catch turns that into a null return rather than
                // an empty map, so callers must handle null.
                if (params.containsKey(key)) {
                    throw new SecurityKeyException("contain same key", 1000);
                }
                params.put(key, value);
            }
            return params;
        } catch (Exception exception) {
            SecurityKeyLogger.logWarning("SecurityKey", "parseRequestParam" + exception.getMessage());
            return null;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }
}
