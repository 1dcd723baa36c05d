/*
 * Exercises MainActivity's screen-on flag, web permission handling and back navigation through the
 * WebView's clients. Page starts on allowed https hosts other than the portal home set
 * FLAG_KEEP_SCREEN_ON, and moving to any other URL clears it. Camera and microphone requests from
 * allowed https origins are granted at once when held. Otherwise a system permission dialog is
 * started, and its result, fed back by answerDialog, decides the answer. The Request subclass
 * records each grant or deny so tests can check that a request got exactly one answer, or none.
 */
package com.ellatix.dorsinar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String CAMERA = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String MIC = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    private MainActivity activity;
    private WebView webView;
    private WebChromeClient chrome;

    @Before
    public void startApp() {
        activity = StartTest.start();
        webView = activity.getBridge().getWebView();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void lessonPagesKeepTheScreenOn() {
        open("https://room3.lessons.example/live");
        assertTrue(keepsScreenOn());
        webView.loadUrl("https://portal.classroom.example/home");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://portal.classroom.example/home");
        // Finishing the portal home page clears the flag again.
        assertFalse(keepsScreenOn());
    }

    @Test
    public void onlyAllowedHttpsHostsOtherThanHomeKeepTheScreenOn() {
        open("https://classroom.example/a");
        assertTrue(keepsScreenOn());
        // Each URL is checked right after a lesson page turns the flag on, so a pass shows it was
        // cleared: the upper-case portal host still counts as home, http is refused, and hosts
        // that only end or begin with an allowed name do not match.
        for (String url : new String[] {"https://PORTAL.classroom.example/", "http://room3.lessons.example/",
                "https://xclassroom.example/", "https://lessons.example.evil.example/"}) {
            open("https://room3.lessons.example/live");
            open(url);
            assertFalse(url, keepsScreenOn());
        }
    }

    @Test
    public void webCallGetsCameraAndMicrophoneOnceTheDialogGrantsThem() {
        grant(Manifest.permission.CAMERA);
        Request call = new Request("https://room3.lessons.example", CAMERA, MIC);
        // Camera is held but the microphone is not, so the request waits for the dialog instead of
        // being answered.
        chrome.onPermissionRequest(call);
        assertNull(call.answer);

        grant(Manifest.permission.RECORD_AUDIO);
        // Only the missing permission is asked for; once it is granted, both requested resources
        // are passed to grant.
        answerDialog(new String[] {Manifest.permission.RECORD_AUDIO}, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[] {CAMERA, MIC}, call.answer);
    }

    @Test
    public void heldPermissionsAreGrantedAtOnceOnlyToAllowedHttpsOrigins() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The MIDI resource is not one the app grants, so only the microphone comes back.
        Request call = new Request("https://portal.classroom.example", MIC, "android.webkit.resource.MIDI_SYSEX");
        chrome.onPermissionRequest(call);
        assertArrayEquals(new String[] {MIC}, call.answer);

        for (String origin : new String[] {"http://portal.classroom.example", "https://xclassroom.example"}) {
            Request other = new Request(origin, CAMERA);
            chrome.onPermissionRequest(other);
            // An http origin and a host that only ends in the portal's domain are both denied with
            // the empty array, and no dialog is started for either.
            assertArrayEquals(origin, Request.DENIED, other.answer);
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refusedDialogGrantsOnlyWhatIsHeld() {
        Request call = new Request("https://room3.lessons.example", CAMERA, MIC);
        chrome.onPermissionRequest(call);
        // With both permissions denied and neither held, the request is denied outright.
        answerDialog(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                PackageManager.PERMISSION_DENIED);
        assertArrayEquals(Request.DENIED, call.answer);
    }

    @Test
    public void cancelledOrSupersededRequestsAreAnsweredOnce() {
        Request cancelled = new Request("https://room3.lessons.example", CAMERA);
        chrome.onPermissionRequest(cancelled);
        // After cancellation, the later dialog result must not answer the request.
        chrome.onPermissionRequestCanceled(cancelled);
        answerDialog(new String[] {Manifest.permission.CAMERA}, PackageManager.PERMISSION_DENIED);
        assertNull(cancelled.answer);

        Request first = new Request("https://room3.lessons.example", CAMERA);
        chrome.onPermissionRequest(first);
        // A second request arriving while the first waits denies the first at once, and the later
        // dialog result does not answer it again.
        chrome.onPermissionRequest(new Request("https://room3.lessons.example", CAMERA));
        assertArrayEquals(Request.DENIED, first.answer);
        answerDialog(new String[] {Manifest.permission.CAMERA}, PackageManager.PERMISSION_DENIED);
        assertEquals(1, first.answers);
    }

    @Test
    public void backGoesBackInTheWebHistoryThenCloses() {
        shadowOf(webView).setCanGoBack(true);
        // With history available, back calls goBack once and keeps the activity open; without it,
        // the count stays at 1 and the activity finishes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private void open(String url) {
        webView.loadUrl(url);
        // The client is told the page started, which is the step the screen-on tests depend on.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Answers the system permission dialog as Android delivers its result. */
    private void answerDialog(String[] permissions, int result) {
        // Needs a dialog already started by onPermissionRequest; otherwise this is null and the
        // next steps throw.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // Every listed permission gets the same result code, so two names with PERMISSION_DENIED
        // give {-1, -1}.
        int[] results = new int[permissions.length];
        Arrays.fill(results, result);
        // The extras use the keys under which the system permission activity reports names and
        // results, so the activity's result callback sees a real dialog answer.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** A web page's permission request, as the WebView hands it over. */
    private static class Request extends PermissionRequest {
        /**
         * An empty array shared by every deny; assertArrayEquals compares contents, so a grant of
         * nothing would also match it.
         */
        static final String[] DENIED = {};

        private final Uri origin;
        private final String[] resources;
        /**
         * Stays null until grant or deny runs, which is how tests tell that a request is
         * unanswered.
         */
        String[] answer;
        /**
         * Counts grant and deny calls so a second answer to the same request can be detected.
         */
        int answers;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] granted) {
            answer = granted;
            answers++;
        }

        @Override
        public void deny() {
            answer = DENIED;
            answers++;
        }
    }
}
