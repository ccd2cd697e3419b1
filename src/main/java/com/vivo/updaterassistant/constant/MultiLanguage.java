/*
 * Lets a localized item report the code it is picked by.
 */
package com.vivo.updaterassistant.constant;

public interface MultiLanguage {
    String getCountryCode();
}
