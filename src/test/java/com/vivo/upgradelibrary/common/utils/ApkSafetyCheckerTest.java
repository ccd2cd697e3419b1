/*
 * Checks the package-signature comparison that decides whether a downloaded apk may be installed.
 * signAs registers an archive path with a package name and a signature string. Only the archive
 * named after the installed package and carrying the same signature as the other signature string
 * passes. The archive under another package fails, and so does a path never registered, which
 * cannot be parsed.
 */
package com.vivo.upgradelibrary.common.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.evmerel.updater.selfupgrade.SelfUpgradeTest.signAs;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A downloaded apk is installed only when it parses and is signed like the installed package of its name. */
@RunWith(RobolectricTestRunner.class)
public class ApkSafetyCheckerTest {

    @Test
    public void onlyApksSignedLikeTheInstalledPackagePass() {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        signAs(app, "/data/same.apk", pkg, "3082");
        signAs(app, "/data/other-key.apk", pkg, "3083");
        signAs(app, "/data/not-installed.apk", "com.example.absent", "3082");
        assertTrue(ApkSafetyChecker.isApkSafe(app, "/data/same.apk"));
        assertFalse(ApkSafetyChecker.isApkSafe(app, "/data/other-key.apk"));
        assertFalse(ApkSafetyChecker.isApkSafe(app, "/data/not-installed.apk"));
        // Nothing was registered at this path, so it does not parse and is rejected.
        assertFalse(ApkSafetyChecker.isApkSafe(app, "/data/unparsed.apk"));
    }
}
