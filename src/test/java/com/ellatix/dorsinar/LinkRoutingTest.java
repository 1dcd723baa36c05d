/*
 * Checks how the app's WebViewClient routes each URL the page tries to open. Web, blob, data,
 * about and javascript URLs stay in the WebView. Intent URLs load their https target or web
 * fallback, or start an app, and other schemes start a matching app. Any link with no app shows
 * the same toast. Starting an activity throws when nothing resolves, because checkActivities is
 * turned on in setUp.
 */
package com.ellatix.dorsinar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {

    /**
     * The toast text expected whenever no installed activity can handle the link.
     */
    private static final String NO_APP = "برنامه‌ای برای باز کردن این پیوند روی گوشی نیست.";

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startApp() {
        activity = StartTest.start();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
        // Makes startActivity throw ActivityNotFoundException when no activity matches, which is
        // how the no-app paths are reached in these tests.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void intentLinkWithoutItsAppLoadsTheWebFallback() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;"
                + "S.browser_fallback_url=https%3A%2F%2Fscanner.example%2Fget;end"));
        // The fallback parameter is percent-decoded before it is loaded.
        assertEquals("https://scanner.example/get", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void intentLinkWithoutAppOrWebFallbackShowsTheNoAppToast() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;"
                + "S.browser_fallback_url=market%3A%2F%2Fdetails%3Fid%3Dscanner;end"));
        // A market fallback is not a web URL, so it is not loaded and the WebView stays on the
        // portal home page it opened at start.
        assertEquals(NO_APP, ShadowToast.getTextOfLatestToast());
        assertEquals("https://portal.classroom.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void intentLinkWithWebDataStaysInTheWebView() {
        // With scheme=https the intent's host and path form the address that is loaded, and its
        // fallback is ignored.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://lessons.example/room/7#Intent;scheme=https;S.browser_fallback_url=https%3A%2F%2Fx.example;end"));
        assertEquals("https://lessons.example/room/7", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherSchemeOpensItsAppOrShowsTheNoAppToast() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "zoommtg://join?confno=1"));
        assertEquals(NO_APP, ShadowToast.getTextOfLatestToast());

        // Registers an activity whose VIEW filter has BROWSABLE, DEFAULT and the zoommtg scheme,
        // so the same link now resolves and starts it with the URL as its data.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("zoommtg");
        ComponentName meetings = new ComponentName("com.example.meetings", "com.example.meetings.Join");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(meetings);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(meetings, filter);

        assertTrue(client.shouldOverrideUrlLoading(webView, "zoommtg://join?confno=2"));
        assertEquals("zoommtg://join?confno=2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void webLinksStayInTheWebViewButCapacitorsInterceptorPathIsBlocked() {
        for (String url : new String[] {"https://portal.classroom.example/home", "HTTP://lessons.example/a",
                "blob:https://portal.classroom.example/1", "data:text/plain,hi", "about:blank", "javascript:void(0)"}) {
            // Returning false lets the WebView load the URL itself; the upper-case HTTP scheme is
            // matched as well.
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
        }
        // The interceptor path is consumed with true and nothing is started, even though the host
        // is the portal's.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "https://portal.classroom.example/_capacitor_http_interceptor_?u=https%3A%2F%2Fapi.example"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
