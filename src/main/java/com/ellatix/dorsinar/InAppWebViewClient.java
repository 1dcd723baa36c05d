package com.ellatix.dorsinar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Capacitor's {@code BridgeWebViewClient} with custom link routing:
 *
 *   1. {@code intent://…} links are parsed as intents and launched in their app, or the
 *      fallback web URL is loaded if no app handles them.
 *   2. links with other non-web schemes are handed to their app.
 *   3. http(s), blob, data, about and javascript links are left to the WebView.
 */
class InAppWebViewClient extends BridgeWebViewClient {

    private final Activity activity;

    InAppWebViewClient(Bridge bridge, Activity activity) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return route(view, request.getUrl());
    }

    /** Older Android calls this instead. */
    @Override
    @Deprecated
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return route(view, Uri.parse(url));
    }

    /**
     * Decides what to do with a navigation. Returning {@code true} means we handled (or blocked) it;
     * returning {@code false} means the WebView loads it itself.
     */
    private boolean route(WebView view, Uri uri) {
        // A scheme-less URI maps to "" and reaches default. The lowercasing lets "HTTPS" match.
        switch (uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT)) {
            case "intent":
                openIntentLink(view, uri.toString());
                return true;

            case "blob":
            case "data":
            case "about":
            case "javascript":
                return false;

            case "http":
            case "https": {
                String path = uri.getPath();
                // Returning true here cancels the navigation.
                if (path != null && path.startsWith(Bridge.CAPACITOR_HTTP_INTERCEPTOR_START)) {
                    return true; // Capacitor's internal interceptor path is not navigated to.
                }
                return false;
            }

            // Non-http links to other apps: hand to the app.
            default:
                openInItsApp(uri);
                return true; // being an unknown scheme, the WebView can't load it anyway
        }
    }

    /**
     * Launches an {@code intent://…} link. Web-page data is loaded in the WebView; otherwise the
     * intent is started, falling back to {@code browser_fallback_url} if no app handles it.
     */
    private void openIntentLink(WebView view, String url) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return; // malformed intent link: nothing useful to do
        }
        // Restrict to browsable activities and drop any explicit target.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Both the component and the selector are cleared, so only implicit resolution against
        // browsable activities can pick the target.
        intent.setComponent(null);
        intent.setSelector(null);

        String fallback = intent.getStringExtra("browser_fallback_url");
        // Intent links carrying http(s) data stay inside the WebView, and any fallback is then
        // ignored.
        if (isWebPage(intent.getData())) {
            view.loadUrl(intent.getData().toString());
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // App isn't installed: fall back to the web link if the page gave us one.
            if (fallback != null && isWebPage(Uri.parse(fallback))) {
                // The fallback is loaded only if it is http(s). Any other fallback leads to the
                // no-app note.
                view.loadUrl(fallback);
            } else {
                noApp();
            }
        }
    }

    /** Launches a plain {@code scheme://…} link in its app, with a note if no such app is installed. */
    private void openInItsApp(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            noApp();
        }
    }

    /**
     * Returns false for null or scheme-less URIs. The scheme check ignores case.
     */
    private static boolean isWebPage(Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        return scheme.equals("http") || scheme.equals("https");
    }

    private void noApp() {
        Toast.makeText(activity,
                "برنامه‌ای برای باز کردن این پیوند روی گوشی نیست.",
                Toast.LENGTH_LONG).show();
    }
}
