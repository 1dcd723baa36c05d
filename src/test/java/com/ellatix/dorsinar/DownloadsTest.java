/*
 * Drives the app's WebView download handling through Robolectric. Web URLs are handed to the
 * system DownloadManager with the page's cookie and user agent, while blob and data URLs make the
 * listener evaluate a script in the page that calls back into the Downloads JavaScript interface.
 * Each test starts the app and takes the listener and that interface from the WebView shadow.
 * readFromPage captures the 36-character token the script carries; save or failed is then called
 * with that token, and the main looper is idled before the toast and stored bytes are checked.
 */
package com.ellatix.dorsinar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Matches a quoted 36-character run of lowercase hex digits and hyphens, which is how the
     * token appears in the evaluated script; group 1 holds it without the quotes.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([0-9a-f-]{36})\"");

    private MainActivity activity;
    private WebView webView;
    private DownloadListener listener;
    private Downloads page;

    @Before
    public void startApp() {
        activity = StartTest.start();
        webView = activity.getBridge().getWebView();
        listener = shadowOf(webView).getDownloadListener();
        page = (Downloads) shadowOf(webView).getJavascriptInterface("DorsinarDownloads");
    }

    @Test
    public void webFileGoesToDownloadManagerWithThePagesCookies() {
        String url = "https://portal.classroom.example/files/report";
        CookieManager.getInstance().setCookie(url, "session=42");
        // The colon in the suggested name term:1.pdf must come back as term_1.pdf in both the
        // request title and the toast.
        listener.onDownloadStart(url, "Browser/1.0", "attachment; filename=\"term:1.pdf\"", "application/pdf", 10);

        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=42")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Browser/1.0")));
        assertEquals("application/pdf", request.getMimeType());
        assertEquals("term_1.pdf", request.getTitle());
        assertEquals("در حال دریافت «term_1.pdf»…", ShadowToast.getTextOfLatestToast());

        // An ftp URL is not queued, so the count stays at the one request made above.
        listener.onDownloadStart("ftp://files.example/a.pdf", "Browser/1.0", null, "application/pdf", 10);
        assertEquals(1, manager.getRequestCount());
    }

    @Test
    public void pageDataIsReadInThePageAndSavedToDownloads() {
        String token = readFromPage("blob:https://portal.classroom.example/9f1c");
        // The blob URL is embedded in the script as a quoted string with each slash escaped as \/.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript()
                .contains("\"blob:https:\\/\\/portal.classroom.example\\/9f1c\""));
        ByteArrayOutputStream file = stored(new ByteArrayOutputStream());

        // The base64 payload must decode to the two bytes hi, which end up in the registered
        // stream.
        page.save(token, "data:text/plain;base64,aGk=", "notes.txt", "text/plain");
        idle();
        assertEquals("hi", file.toString());
        assertEquals("«notes.txt» در پوشهٔ دانلود ذخیره شد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void plainDataIsDecodedAndSavedUnderASafeName() {
        String token = readFromPage("data:text/plain,a%20b");
        ByteArrayOutputStream file = stored(new ByteArrayOutputStream());

        // The percent-encoded body becomes a b, and both the slash and the question mark in the
        // name turn into underscores, giving week_1_.txt.
        page.save(token, "data:text/plain,a%20b", "week/1?.txt", "text/plain");
        idle();
        assertEquals("a b", file.toString());
        assertEquals("«week_1_.txt» در پوشهٔ دانلود ذخیره شد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failureOrStaleTokenIsAnsweredOnlyForTheLiveRead() {
        String stale = readFromPage("blob:https://portal.classroom.example/1");
        String live = readFromPage("blob:https://portal.classroom.example/2");

        // Calls with a token that a later read has replaced change nothing, so no toast is raised
        // at all.
        page.failed(stale, "TypeError");
        page.save(stale, "data:text/plain;base64,aGk=", "a.txt", "text/plain");
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // After failed uses up the live token, the save that follows with it is ignored, so the
        // latest toast is still the failure text and not the saved one.
        page.failed(live, "TypeError");
        page.save(live, "data:text/plain;base64,aGk=", "a.txt", "text/plain");
        idle();
        assertEquals("دریافت فایل انجام نشد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeErrorShowsTheNotSavedToast() {
        String token = readFromPage("blob:https://portal.classroom.example/3");
        // Every write throws, so the bytes never reach the downloads entry and the save must end
        // in the not-saved toast.
        stored(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });

        page.save(token, "data:text/plain;base64,aGk=", "a.txt", "text/plain");
        idle();
        assertEquals("ذخیرهٔ فایل انجام نشد.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts a download with no content disposition, runs the posted work, and pulls the token
     * from the last evaluated script; each call replaces that script, so only the newest token is
     * read.
     */
    private String readFromPage(String url) {
        listener.onDownloadStart(url, "Browser/1.0", null, "text/plain", 2);
        idle();
        Matcher token = TOKEN.matcher(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(token.find());
        return token.group(1);
    }

    /** Where the content resolver stores the first MediaStore insert, as MediaStore would. */
    private <T extends OutputStream> T stored(T out) {
        // Returning the same stream with its own type lets tests read a ByteArrayOutputStream
        // after save without a cast.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse("content://media/external/downloads/1"), out);
        return out;
    }

    /**
     * Runs every task queued on the main looper, so work the listener or save posted there has
     * finished before the test asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
