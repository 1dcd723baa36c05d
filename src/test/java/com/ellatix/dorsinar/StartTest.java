/*
 * Starts MainActivity under Robolectric for every test class and checks its WebView setup. The
 * test covers the portal URL it loads, the user agent rewritten from the default, media playback
 * without a gesture, the app's own clients and download listener, and the script evaluated once a
 * page finishes.
 */
package com.ellatix.dorsinar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Sets a current WebView package with a version name before building, so startup code that
     * asks for it gets one. setup then runs create, start and resume, and the main looper is idled
     * so work posted during startup is done before callers use the bridge.
     */
    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensThePortalInTheAppsWebView() {
        // The default is set so the rewrite can be seen: the wv token and Version/4.0 are removed
        // and the rest is kept in order.
        ShadowWebSettings.setDefaultUserAgent(
                "Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 Version/4.0 Chrome/130.0 Mobile");
        WebView webView = start().getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);

        assertEquals("https://portal.classroom.example", shadow.getLastLoadedUrl());
        assertEquals("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/130.0 Mobile",
                webView.getSettings().getUserAgentString());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertTrue(shadow.getWebViewClient() instanceof InAppWebViewClient);
        assertTrue(shadow.getDownloadListener() instanceof Downloads);
        assertEquals("ClassroomChromeClient", shadow.getWebChromeClient().getClass().getSimpleName());

        shadow.getWebViewClient().onPageFinished(webView, "https://portal.classroom.example/");
        assertEquals(Downloads.NAME_HOOK, shadow.getLastEvaluatedJavascript());
    }
}
