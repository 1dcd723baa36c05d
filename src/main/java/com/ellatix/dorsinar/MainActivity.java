package com.ellatix.dorsinar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.CapConfig;
import com.getcapacitor.WebViewListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Capacitor host activity. It changes how navigations are routed and downloads handled, and
 * bridges WebRTC permission requests to Android.
 */
public class MainActivity extends BridgeActivity {

    /** Home host, and the host suffixes treated as first-party. */
    private static final String HOME_HOST = "portal.classroom.example";
    private static final String[] ALLOWED_SUFFIXES = {"classroom.example", "lessons.example"};

    private ActivityResultLauncher<String[]> mediaPermissionLauncher;
    /** The at-most-one pending WebRTC permission request, waiting on the system dialog. */
    private PermissionRequest pendingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration has to happen before the activity is started, so it is done in onCreate.
        mediaPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onMediaPermissionsResult);

        // Advertise a normal browser user agent instead of the WebView one.
        config = configWithBrowserUserAgent();
        // config is assigned first so it is already in place when super.onCreate sets up the
        // bridge.
        super.onCreate(savedInstanceState);

        // Without a bridge, none of the hooks below are installed.
        if (bridge == null) {
            return;
        }
        WebView webView = bridge.getWebView();

        // Let pages start audio and video without a user gesture.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.setWebChromeClient(new ClassroomChromeClient(bridge));
        bridge.setWebViewClient(new InAppWebViewClient(bridge, this));
        webView.setDownloadListener(new Downloads(this, webView));

        // Keep the screen awake on first-party pages other than the home host.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                // The URL is checked both when a page starts and when it finishes loading. A URL
                // that is not a lesson page clears the flag.
                updateKeepScreenOn(webView.getUrl());
            }

            @Override
            public void onPageLoaded(WebView webView) {
                updateKeepScreenOn(webView.getUrl());
                // Inject the blob registry + download-name hook into the loaded page.
                webView.evaluateJavascript(Downloads.NAME_HOOK, null);
            }
        });

        // Back navigates the web history first and only closes the app when there is nothing
        // to go back to.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = bridge != null ? bridge.getWebView() : null;
                if (wv != null && wv.canGoBack()) {
                    wv.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    private CapConfig configWithBrowserUserAgent() {
        CapConfig base = CapConfig.loadDefault(this);
        try {
            // Example: "(Linux; Android 13; wv) … Version/4.0 Chrome/…" becomes "(Linux; Android
            // 13) … Chrome/…".
            String userAgent = WebSettings.getDefaultUserAgent(this)
                    .replace("; wv)", ")")
                    .replaceAll(" Version/[\\d.]+", "");
            // Keep Capacitor's appended user-agent suffix, if any.
            String suffix = base.getAppendedUserAgentString();
            // This is a private field. If it cannot be found or set, the catch keeps the default
            // user agent.
            Field userAgentField = CapConfig.class.getDeclaredField("overriddenUserAgentString");
            userAgentField.setAccessible(true);
            userAgentField.set(base, suffix == null ? userAgent : userAgent + " " + suffix);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Keep Capacitor's default if the field can't be set.
        }
        return base;
    }

    /** Whether {@code host} is one of the allowed hosts or a subdomain of one. */
    static boolean isAllowedHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase();
        for (String suffix : ALLOWED_SUFFIXES) {
            // The leading dot is required: "x.classroom.example" matches, but "xclassroom.example"
            // does not.
            if (h.equals(suffix) || h.endsWith("." + suffix)) {
                return true;
            }
        }
        return false;
    }

    static boolean isAllowedOrigin(Uri uri) {
        // Only https counts as an allowed origin. http on an allowed host is rejected.
        return uri != null
                && "https".equals(uri.getScheme())
                && isAllowedHost(uri.getHost());
    }

    private void updateKeepScreenOn(String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        // The home host is allowed but excluded here. A null URL clears the flag.
        boolean lesson = isAllowedOrigin(uri) && !HOME_HOST.equalsIgnoreCase(uri.getHost());
        if (lesson) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // ------------------------------------------------------------------
    // WebRTC permission bridging
    // ------------------------------------------------------------------

    /** The Android permission that backs a given WebRTC resource, or null if none. */
    private static String androidPermissionFor(String webResource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(webResource)) {
            return Manifest.permission.CAMERA;
        }
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(webResource)) {
            return Manifest.permission.RECORD_AUDIO;
        }
        return null;
    }

    private boolean has(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Called from the chrome client's {@code onPermissionRequest} on the UI thread. */
    void handleWebPermissionRequest(PermissionRequest request) {
        // Only grant to allowed first-party origins.
        if (!isAllowedOrigin(request.getOrigin())) {
            request.deny();
            return;
        }

        List<String> missing = new ArrayList<>();
        for (String resource : request.getResources()) {
            String androidPermission = androidPermissionFor(resource);
            // Each permission is listed once. Resources with no mapped permission are never asked
            // for or granted.
            if (androidPermission != null && !has(androidPermission) && !missing.contains(androidPermission)) {
                missing.add(androidPermission);
            }
        }

        // When every permission is already held, the request is answered at once with no dialog.
        if (missing.isEmpty()) {
            grantWhatWeCan(request);
            return;
        }
        // One request at a time; an older pending one is denied.
        if (pendingRequest != null) {
            // Denying the older request ensures every PermissionRequest gets exactly one answer.
            pendingRequest.deny();
        }
        pendingRequest = request;
        mediaPermissionLauncher.launch(missing.toArray(new String[0]));
    }

    private void onMediaPermissionsResult(Map<String, Boolean> result) {
        // The result map is not used. Live permission state is rechecked, so a partial grant
        // yields only the matching resources. A request cancelled in the meantime is null here and
        // left alone.
        PermissionRequest request = pendingRequest;
        pendingRequest = null;
        if (request != null) {
            grantWhatWeCan(request);
        }
    }

    /** Grant the camera/microphone resources whose Android permission is held; deny if none. */
    private void grantWhatWeCan(PermissionRequest request) {
        List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            String androidPermission = androidPermissionFor(resource);
            if (androidPermission != null && has(androidPermission)) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) {
            request.deny();
        } else {
            // Only the permitted subset is granted, e.g. video only when just CAMERA is held.
            request.grant(granted.toArray(new String[0]));
        }
    }

    /** Chrome client that bridges WebRTC permission requests to the Android runtime permissions. */
    private class ClassroomChromeClient extends BridgeWebChromeClient {

        ClassroomChromeClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Handle on the UI thread.
            MainActivity.this.runOnUiThread(() -> handleWebPermissionRequest(request));
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Clearing the cancelled request keeps the permission result from answering it later.
            if (request == pendingRequest) {
                pendingRequest = null;
            }
        }
    }
}
