/*
 * Returns the context's localized text for the match_language string resource, resolved through
 * ResourceIds.
 */
package com.vivo.strings;

import android.content.Context;

public class LanguageUtils {
    public static String getMatchLanguage(Context context) {
        return context.getString(ResourceIds.StringIds.match_language);
    }
}
