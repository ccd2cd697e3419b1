package com.evmerel.updater.bean;

/**
 * Code marking which country an item belongs to.
 */
public interface MultiLanguage {
    String getCountryCode();
}
