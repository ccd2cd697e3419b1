package com.vivo.strings;

import android.content.Context;

import com.evmerel.updater.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The pinned id 0x7f0f0119 must stay the packaged match_language string (export builds' log language). */
@RunWith(RobolectricTestRunner.class)
public class LanguageUtilsTest {

    @Test
    public void pinnedIdResolvesToMatchLanguage() {
        Context app = RuntimeEnvironment.getApplication();
        // If the resource set changes and R.string.match_language moves, this fails before the
        // lookup below can return another string.
        assertEquals(R.string.match_language, ResourceIds.StringIds.match_language);
        assertEquals(app.getString(R.string.match_language), LanguageUtils.getMatchLanguage(app));
    }
}
