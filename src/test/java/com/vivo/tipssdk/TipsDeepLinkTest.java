package com.vivo.tipssdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.ui.widget.LogView;
import com.vivo.tipssdk.view.author.TipsDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import updateserver.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: a vivotips:// link in the update log opens the Tips SDK's own detail page (no Tips app here). */
@RunWith(RobolectricTestRunner.class)
public class TipsDeepLinkTest {
    /**
     * Root folder for the local server; tip pages placed under tips/ are the ones it serves.
     */
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @Test
    public void vivotipsLinkInUpdateLogOpensDetailPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File log = File.createTempFile("log", ".html");
        Files.write(log.toPath(), "<a href='vivotips://detail?id=42&jumpType=8'>tips</a>".getBytes());
        LogView logView = new LogView(host);
        // The listener is empty because the test drives the WebView client directly instead of
        // waiting on load callbacks.
        logView.setLogContent(log.getPath(), new LogView.OnLogLoadListener() {
            @Override public void loadStart() { }
            @Override public void loadSucceed() { }
            @Override public void loadFailed(int code) { }
        });
        WebView web = findWebView(logView);
        // Calling shouldOverrideUrlLoading directly is how the link tap is simulated; the activity
        // it starts is read next.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "vivotips://detail?id=42&jumpType=8");

        // getNextStartedActivity takes the oldest intent the application recorded, so each call
        // yields the next start.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(TipsDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("id"));
        assertEquals(5, started.getIntExtra("jumpType", -1));     // 8 = H5 page
        assertEquals("0", started.getStringExtra("fromFlag"));
        assertEquals("1", started.getStringExtra("backToHome"));

        // the Tips host is the updater's server setting: the update server stand-in, which has tip 42
        UpdateServer server = new UpdateServer(app, root.getRoot());
        root.newFolder("tips");
        Files.write(root.newFile("tips/42.html").toPath(), "<h1>Tip 42</h1>".getBytes());
        // Both properties are set so that the updater's server setting resolves to the local
        // server's base.
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
        try {
            // Built from the intent captured above, so the page reads the same id, jumpType and
            // flags.
            TipsDetailActivity detail = Robolectric.buildActivity(TipsDetailActivity.class, started).setup().get();
            WebView page = ReflectionHelpers.getField(detail, "mWebView");
            // the detail request names the tip and its type; the page it answers with is what the WebView opens
            assertTrue(Wait.until(() -> shadowOf(page).getLastLoadedUrl() != null, 10000));
            // The request carries the mapped type 5, not the link's 8.
            assertEquals("42 5", server.last("/v5/tips/getBannerInfoByType").param("id") + " "
                    + server.last("/v5/tips/getBannerInfoByType").param("type"));
            String url = shadowOf(page).getLastLoadedUrl();
            // The URL is passed as the failure message, so a mismatch shows what actually loaded.
            assertTrue(url, url.startsWith(server.base() + "tips/42.html?isSdk=true"));
            // once the WebView shows the page, the detail page shows it in place of the loading view
            shadowOf(page).getWebViewClient().onPageCommitVisible(page, url);
            assertEquals(View.VISIBLE, detail.findViewById(R.id.author_homepage_fl_content_container).getVisibility());
            assertEquals(View.GONE, detail.findViewById(R.id.loading_view).getVisibility());
            assertEquals(View.GONE, detail.findViewById(R.id.exception_view).getVisibility());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void deepLinkRules() {
        Application app = RuntimeEnvironment.getApplication();
        TipsSdk sdk = TipsSdk.getInstance();
        // No Tips app: the SDK's page opens; jumpType 7/8/9 become 6 (rich text) / 5 (H5) / 8 (H5 template).
        int[][] types = {{7, 6}, {8, 5}, {9, 8}};
        for (int[] t : types) {
            // fromFlag 3 comes back as the string "3" and hasShown true as backToHome "0". The
            // intent carries FLAG_ACTIVITY_NEW_TASK because it is started from the application
            // context.
            assertTrue(sdk.showDetailsByDeepLink(app, "vivotips://detail?id=7&jumpType=" + t[0], 3, true));
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(t[1], i.getIntExtra("jumpType", -1));
            assertEquals("7", i.getStringExtra("id"));
            assertEquals("3", i.getStringExtra("fromFlag"));
            assertEquals("0", i.getStringExtra("backToHome"));   // hasShown
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // A missing or unknown jumpType opens nothing.
        assertFalse(sdk.showDetailsByDeepLink(app, "vivotips://detail", 0, false));
        assertFalse(sdk.showDetailsByDeepLink(app, "vivotips://detail?jumpType=4", 0, false));
        // Neither rejected link left an intent behind.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A Tips app that takes deep links gets the link itself, with backToHome/fromFlag appended.
        PackageInfo tips = new PackageInfo();
        tips.packageName = "com.vivo.Tips";
        // Installed with version 11400 and both meta-data flags set true, the package counts as a
        // Tips app that takes deep links, as the ACTION_VIEW result below shows.
        tips.versionCode = 11400;
        tips.applicationInfo = new ApplicationInfo();
        tips.applicationInfo.packageName = tips.packageName;
        tips.applicationInfo.metaData = new Bundle();
        tips.applicationInfo.metaData.putBoolean("tips_sdk_support", true);
        tips.applicationInfo.metaData.putBoolean("aos_tips_sdk_support", true);
        shadowOf(app.getPackageManager()).installPackage(tips);
        assertTrue(sdk.showDetailsByDeepLink(app, "vivotips://detail?id=7&jumpType=8", 2, false));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("vivotips://detail?id=7&jumpType=8&backToHome=1&fromFlag=2", view.getDataString());
        assertTrue(sdk.showDetailsByDeepLink(app, "vivotips://home", 0, false));
        // A link without a query gets the parameters after a '?' instead of an '&'.
        assertEquals("vivotips://home?backToHome=1&fromFlag=0", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Depth-first search that returns the first WebView under v, or null when the tree has none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
