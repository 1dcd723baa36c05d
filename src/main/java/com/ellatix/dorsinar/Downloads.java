package com.ellatix.dorsinar;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Saves files the app's WebView asks to download, since Android WebViews don't do this on their own.
 *
 *  - ordinary http(s) URLs → hand to DownloadManager (with our cookies/user-agent as headers);
 *  - blob:/data: URLs → DownloadManager can't see those, so the page reads the bytes and passes
 *    them back to us through the JS interface.
 *
 * Results are announced with a toast.
 */
class Downloads implements DownloadListener {

    /** Name of the JS interface exposed to the page (keep in sync with the scripts below). */
    static final String JS_NAME = "DorsinarDownloads";

    /**
     * Injected into pages. It (a) keeps a registry of the last blobs created via
     * URL.createObjectURL, so a blob can still be read after the page revoked its URL, and
     * (b) remembers the `download=` attribute of the anchor being clicked, to use as file name.
     * Reading the blob out of `__dzBlobs` takes precedence; `fetch()` is the fallback.
     */
    static final String NAME_HOOK = "(function(){"
            + "if(window.__dzDl)return;window.__dzDl=1;"
            + "var m=window.__dzBlobs=new Map(),cu=URL.createObjectURL;"
            + "URL.createObjectURL=function(o){var u=cu.apply(URL,arguments);"
            + "if(o instanceof Blob){m.set(u,o);if(m.size>20)m.delete(m.keys().next().value);}return u;};"
            // Capture the requested filename from clicked/called download anchors (capture phase).
            + "var rec=function(a){if(a&&a.hasAttribute&&a.hasAttribute('download'))"
            + "window.__dzDownloadName=a.getAttribute('download')||'';};"
            + "document.addEventListener('click',function(e){rec(e.target&&e.target.closest&&e.target.closest('a[download]'));},true);"
            + "var c=HTMLAnchorElement.prototype.click;"
            + "HTMLAnchorElement.prototype.click=function(){rec(this);return c.apply(this,arguments);};"
            + "})();";

    private final Activity activity;
    private final WebView webView;
    /** Unique token for the blob currently being round-tripped to JS (null = idle). */
    private volatile String pendingToken;

    Downloads(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // Scripts call this object by the name DorsinarDownloads, so JS_NAME and the scripts must
        // be renamed together.
        webView.addJavascriptInterface(this, JS_NAME);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        // blob: and data: URLs exist only inside the page, so the bytes are read there. Any other
        // scheme is dropped silently, with no toast.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            readFromPage(url, mimeType);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            enqueue(url, userAgent, contentDisposition, mimeType);
        }
        // Other schemes are ignored.
    }

    // ---------------------------------------------------------------------------------------
    // ordinary URL → DownloadManager
    // ---------------------------------------------------------------------------------------

    private void enqueue(String url, String userAgent, String contentDisposition, String mimeType) {
        // The guessed name is used as a path segment, so path separators are replaced, e.g.
        // "a/b.pdf" becomes "a_b.pdf".
        String fileName = safeName(URLUtil.guessFileName(url, contentDisposition, mimeType));

        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        // DownloadManager fetches outside the WebView, so the page session's cookies are sent as a
        // header. getCookie returns null when none are stored.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            req.addRequestHeader("Cookie", cookies);
        }
        if (userAgent != null) {
            req.addRequestHeader("User-Agent", userAgent);
        }
        if (mimeType != null) {
            req.setMimeType(mimeType);
        }
        req.setTitle(fileName);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        } else {
            req.setDestinationInExternalFilesDir(
                    activity, Environment.DIRECTORY_DOWNLOADS, fileName); // app-private Downloads dir
        }

        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(req);
        toast("در حال دریافت «" + fileName + "»…");
    }

    // ---------------------------------------------------------------------------------------
    // blob:/data: URL → read it inside the page, hand the bytes back
    // ---------------------------------------------------------------------------------------

    private void readFromPage(String url, String mimeType) {
        // Each read gets a new token and overwrites the previous one. A later result from an
        // earlier read then fails the token check and is dropped.
        String token = UUID.randomUUID().toString();
        pendingToken = token;

        // The arguments go through JSONObject.quote, so quotes or backslashes in the URL stay
        // inside JS string literals.
        String js = "(async function(u,t,m){try{"
                // Filename captured by the in-page hook when the download anchor was clicked.
                + "var n=window.__dzDownloadName||'';"
                // Inline data: URLs carry the whole file — hand them over as-is.
                + "if(u.indexOf('data:')===0){DorsinarDownloads.save(t,u,n,m);return;}"
                // blob: URL → take the Blob from the page's registry, else fetch it.
                + "var b=(window.__dzBlobs&&window.__dzBlobs.get(u))||await (await fetch(u)).blob();"
                + "var r=new FileReader();r.onloadend=function(){"
                + "DorsinarDownloads.save(t,String(r.result),n,b.type||m||'');};r.readAsDataURL(b);"
                + "}catch(e){DorsinarDownloads.failed(t,String(e));}})("
                + JSONObject.quote(url) + "," + JSONObject.quote(token) + ","
                + JSONObject.quote(mimeType == null ? "" : mimeType) + ");";

        // Posting runs evaluateJavascript on the WebView's thread whatever thread calls this.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /** Called (off the UI thread) by the page with the downloaded file as a data URL. */
    @JavascriptInterface
    public void save(String token, String dataUrl, String fileName, String mimeTypeFallback) {
        // Only the latest token is accepted. Clearing it before decoding means a repeated call
        // with the same token is ignored.
        if (token == null || !token.equals(pendingToken)) {
            return;
        }
        pendingToken = null;

        // Input without "data:" or a comma is dropped without a toast. The token is already
        // cleared by this point.
        int comma = dataUrl.indexOf(',');
        if (comma < 0 || !dataUrl.startsWith("data:")) {
            return;
        }
        byte[] bytes;
        String header = dataUrl.substring(0, comma);
        // For example, "data:text/plain;base64,aGk=" has the header "data:text/plain;base64", and
        // its payload decodes to "hi". Other payloads are percent-decoded text.
        if (header.endsWith(";base64")) {
            bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
        } else {
            bytes = Uri.decode(dataUrl.substring(comma + 1)).getBytes();
        }

        // With no name from the page, a name is guessed from the MIME type alone.
        String name = safeName(fileName == null || fileName.isEmpty()
                ? URLUtil.guessFileName(null, null, mimeTypeFallback)
                : fileName);
        // Any failure while writing ends in the failure toast, and the exception is not passed on.
        try {
            write(name, mimeTypeFallback, bytes);
            toast("«" + name + "» در پوشهٔ دانلود ذخیره شد.");
        } catch (Exception e) {
            toast("ذخیرهٔ فایل انجام نشد.");
        }
    }

    /** Called by the page when the blob could not be read. */
    @JavascriptInterface
    public void failed(String token, String reason) {
        if (token != null && token.equals(pendingToken)) {
            pendingToken = null;
            toast("دریافت فایل انجام نشد.");
        }
    }

    /**
     * On Q and later, this adds an entry to the MediaStore Downloads collection, and a null insert
     * result throws so the caller shows the failure toast. Earlier versions write to the
     * app-specific Downloads dir, where a file with the same name is overwritten.
     */
    private void write(String name, String mimeType, byte[] data) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            if (mimeType != null && !mimeType.isEmpty()) {
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            }
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IllegalStateException("no uri");
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                out.write(data);
            }
        } else {
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(data);
            }
        }
    }

    /** Strip characters that aren't safe in a filename. */
    private static String safeName(String name) {
        if (name == null) {
            name = "";
        }
        // Example: " a/b:c?.pdf " becomes "a_b_c_.pdf". A name that ends up empty becomes
        // "download".
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return name.isEmpty() ? "download" : name;
    }

    private void toast(String msg) {
        // save and failed run off the UI thread, so the toast is moved onto it.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }
}
