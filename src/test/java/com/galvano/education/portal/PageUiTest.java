/*
 * Exercises MainActivity's dialogs, views, bridge calls and lifecycle under Robolectric, with most
 * tests starting the activity online through PortalHost.start and pressing dialog buttons through
 * PortalHost.answer. The permission, JavaScript-dialog and clear-data tests read the title of the
 * latest AlertDialog, press a button, and check its effect on the page cache files, cookies and
 * the "WebViewSession" preferences. Back presses go through the OnBackPressedDispatcher, and
 * pause, stop, restart and resume go through the ActivityController. PortalHost.idle advances the
 * main looper so that work posted with a delay has run before each assertion.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PageUiTest {
    static final String BASE = MainActivity.BASE_URL;

    @Test
    public void notificationPermissionIsAskedOnceAndRefusalPointsToSettings() {
        MainActivity a = PortalHost.start();
        // The first launch shows "Enable Notifications"; accepting it sets
        // "notification_permission_asked" and requests POST_NOTIFICATIONS.
        assertEquals("Enable Notifications", PortalHost.dialogTitle());
        PortalHost.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PortalHost.prefs().getBoolean("notification_permission_asked", false));
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.requestedPermissions[0]);
        // Robolectric only records the request, so the denial is fed back by hand with the
        // request's own code and permissions; the "Notifications Disabled" dialog then opens the
        // app's details settings.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        PortalHost.idle(10);
        assertEquals("Notifications Disabled", PortalHost.dialogTitle());
        PortalHost.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // A second launch, with the flag already stored and the permission still missing, goes
        // straight to "Notifications Disabled" instead of asking again.
        PortalHost.launch();
        assertEquals("Notifications Disabled", PortalHost.dialogTitle());
    }

    @Test
    public void notNowIsRemembered() {
        PortalHost.start();
        // The negative button shows a toast and still stores the flag, so the question is not
        // asked a second time.
        PortalHost.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("You can enable notifications later in Settings", ShadowToast.getTextOfLatestToast());
        assertTrue(PortalHost.prefs().getBoolean("notification_permission_asked", false));
    }

    @Test
    public void pageDialogsReturnTheAnswers() {
        MainActivity a = PortalHost.start();
        // done[0] and done[1] record that the alert's and the prompt's result receivers ran; the
        // confirm's receiver is empty because only its cancelled state is checked.
        boolean[] done = new boolean[2];
        JsResult alert = new JsResult(r -> done[0] = true);
        PortalHost.chrome(a).onJsAlert(PortalHost.web(a), BASE, "Saved!", alert);
        assertEquals("Alert", PortalHost.dialogTitle());
        PortalHost.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(done[0] && alert.getResult());

        JsResult confirm = new JsResult(r -> { });
        PortalHost.chrome(a).onJsConfirm(PortalHost.web(a), BASE, "Submit the exam?", confirm);
        assertEquals("Confirm", PortalHost.dialogTitle());
        // The negative button cancels the JsResult, which the page receives as false.
        PortalHost.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(r -> done[1] = true);
        PortalHost.chrome(a).onJsPrompt(PortalHost.web(a), BASE, "Your name?", "Ana", prompt);
        assertEquals("Input", PortalHost.dialogTitle());
        // Nothing is typed, so confirming the prompt returns its default value "Ana".
        PortalHost.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(done[1] && prompt.getResult());
        assertEquals("Ana", prompt.getStringResult());
    }

    @Test
    public void fullScreenVideoComesAndGoesByBackOrThePage() {
        MainActivity a = PortalHost.start();
        ViewGroup container = a.findViewById(R.id.fullScreenContainer);
        // hidden counts calls of the custom-view callback, one for each time the full-screen view
        // is dismissed.
        int[] hidden = {0};
        WebChromeClient.CustomViewCallback callback = () -> hidden[0]++;

        View video = new View(a);
        PortalHost.chrome(a).onShowCustomView(video, callback);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(video, container.getChildAt(0));
        assertEquals(View.GONE, a.findViewById(R.id.swipeRefreshLayout).getVisibility());
        // Back while full screen hides and empties the container and calls the callback once; it
        // does not finish the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertEquals(1, hidden[0]);
        assertFalse(a.isFinishing());

        PortalHost.chrome(a).onShowCustomView(new View(a), callback);
        // A hide started by the page restores the swipe layout and calls the callback a second
        // time, making two.
        PortalHost.chrome(a).onHideCustomView();
        assertEquals(View.VISIBLE, a.findViewById(R.id.swipeRefreshLayout).getVisibility());
        assertEquals(2, hidden[0]);
    }

    @Test
    public void clearAllDataWipesAfterConfirmThenLoadsLogin() {
        MainActivity a = PortalHost.start();
        // Seeds each store the wipe must empty: a page cache file, a session cookie and a saved
        // lastUrl; loading about:blank makes the later login load visible as a change.
        PortalHost.cachePage(a, BASE + "/exams.php", "<html><title>t</title>" + "x".repeat(600) + "</html>");
        CookieManager.getInstance().setCookie(BASE, "PHPSESSID=s1");
        PortalHost.prefs().edit().putString("lastUrl", BASE + "/exams.php").commit();
        PortalHost.web(a).loadUrl("about:blank");

        PortalHost.bridge(a).clearAllData();
        PortalHost.idle(10);
        assertEquals("Clear App Data", PortalHost.dialogTitle());
        PortalHost.answer(DialogInterface.BUTTON_POSITIVE);

        // After confirmation the cache folder, cookie and lastUrl are gone at once, but the login
        // page only loads once the looper has advanced 700 ms.
        assertEquals("✓ All data cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(a.getFilesDir(), "page_cache").list().length);
        assertNull(CookieManager.getInstance().getCookie(BASE));
        assertNull(PortalHost.prefs().getString("lastUrl", null));
        PortalHost.idle(700);
        assertEquals(BASE + "/login.php", PortalHost.lastUrl(a));
    }

    @Test
    public void exitAppEndsTheSessionAndCloses() {
        MainActivity a = PortalHost.start();
        CookieManager.getInstance().setCookie(BASE, "PHPSESSID=s1");
        PortalHost.prefs().edit().putString("lastUrl", BASE + "/exams.php").commit();
        // exitApp clears the same cookie and lastUrl as clear-all-data, with no dialog, and
        // finishes the activity.
        PortalHost.bridge(a).exitApp();
        PortalHost.idle(10);
        assertTrue(a.isFinishing());
        assertNull(CookieManager.getInstance().getCookie(BASE));
        assertNull(PortalHost.prefs().getString("lastUrl", null));
    }

    @Test
    public void otherBridgeCalls() {
        MainActivity a = PortalHost.start();
        MainActivity.WebAppInterface bridge = PortalHost.bridge(a);
        assertTrue(bridge.isOnline());
        // setOnline(true) reports a Wi-Fi transport, which the bridge reports as "WiFi / 5G".
        assertEquals("WiFi / 5G", bridge.getNetworkQuality());
        // A page start for exams.php is reported before the form state is saved and read back.
        PortalHost.client(a).onPageStarted(PortalHost.web(a), BASE + "/exams.php", null);
        bridge.saveFormState("{\"q1\":\"b\"}");
        PortalHost.idle(10);
        assertEquals("{\"q1\":\"b\"}", bridge.getFormState());
        bridge.showLoadingIndicator();
        PortalHost.idle(10);
        assertEquals(View.VISIBLE, a.findViewById(R.id.loadingOverlay).getVisibility());
        bridge.setSwipeRefreshEnabled(false);
        PortalHost.idle(10);
        assertFalse(a.findViewById(R.id.swipeRefreshLayout).isEnabled());
        // The shadow is told that the WebView has history, and the bridge's goBack must then reach
        // the WebView exactly once.
        shadowOf(PortalHost.web(a)).setCanGoBack(true);
        bridge.goBack();
        PortalHost.idle(10);
        assertEquals(1, shadowOf(PortalHost.web(a)).getGoBackInvocations());

        PortalHost.setOnline(false);
        assertFalse(bridge.isOnline());
        // Offline, a reload loads the "No Internet Connection" page as data through
        // loadDataWithBaseURL rather than a URL.
        bridge.reloadWebsite();
        PortalHost.idle(10);
        assertTrue(PortalHost.lastData(a).contains("No Internet Connection"));
    }

    @Test
    public void backGoesThroughHistoryOfflineFromCacheThenFinishes() {
        MainActivity a = PortalHost.start();
        PortalHost.cachePage(a, BASE + "/exams.php", "<html><title>Exams</title>" + "x".repeat(600) + "</html>");
        PortalHost.web(a).loadUrl(BASE + "/exams.php");
        shadowOf(PortalHost.web(a)).setCanGoBack(true);
        // Offline with history, back calls goBack once and, 300 ms later, shows the cached Exams
        // HTML; without history the next back finishes the activity.
        PortalHost.setOnline(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        PortalHost.idle(300);
        assertEquals(1, shadowOf(PortalHost.web(a)).getGoBackInvocations());
        assertTrue(PortalHost.lastData(a).contains("<title>Exams</title>"));

        shadowOf(PortalHost.web(a)).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pauseSavesTheSessionAndResumeOfflineShowsTheCachedPage() {
        PortalHost.setOnline(true);
        ActivityController<MainActivity> c = PortalHost.launch();
        MainActivity a = c.get();
        String exams = BASE + "/exams.php";
        PortalHost.cachePage(a, exams, "<html><title>Exams</title>" + "x".repeat(600) + "</html>");
        PortalHost.web(a).loadUrl(exams);
        PortalHost.client(a).onPageStarted(PortalHost.web(a), exams, null);
        CookieManager.getInstance().setCookie(exams, "PHPSESSID=s1");

        // Pausing and stopping stores the URL from onPageStarted as lastUrl and the cookie string
        // under "workerSessionCookies", the key NotificationWorker reads.
        c.pause().stop();
        assertEquals(exams, PortalHost.prefs().getString("lastUrl", null));
        assertEquals("PHPSESSID=s1", PortalHost.prefs().getString("workerSessionCookies", null));
        PortalHost.setOnline(false);
        // Resuming offline loads the cached copy of the last page after 500 ms of looper time.
        c.restart().resume();
        PortalHost.idle(500);
        assertTrue(PortalHost.lastData(a).contains("<title>Exams</title>"));
    }

    @Test
    public void crashTextIsKeptAndTheHandlerLeavesWithTheActivity() {
        // The previous default handler is kept so it can be compared after destroy and restored;
        // launch installs the app's own handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        PortalHost.setOnline(true);
        ActivityController<MainActivity> c = PortalHost.launch();
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        // The handler stores the exception as class name and message, so
        // IllegalStateException("boom") becomes "java.lang.IllegalStateException: boom" under
        // "last_crash".
        app.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals("java.lang.IllegalStateException: boom", PortalHost.prefs().getString("last_crash", null));

        // Destroyed (as on a rotation): the handler no longer holds the activity
        c.destroy();
        Thread.UncaughtExceptionHandler after = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is restored before the assertion, so a failure here leaves no app handler in
        // place for later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertSame(before, after);
    }
}
