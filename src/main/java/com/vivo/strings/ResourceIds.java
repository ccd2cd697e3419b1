/*
 * Holds the fixed resource id that LanguageUtils passes to Context.getString.
 */
package com.vivo.strings;

public final class ResourceIds {
    public static final class StringIds {
        public static final int match_language = 0x7f0f0119;
    }
}
