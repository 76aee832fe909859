/*
 * Holds the device-side setup and probes the tests share. boot prepares the local PortalServer,
 * Firebase, a keystore provider and a synchronous WorkManager; setOnline shapes what
 * ConnectivityManager reports; launch and start build MainActivity and run its first load. The
 * remaining helpers read the WebView's shadow for its bridge, clients, last URL, data and script,
 * or the latest dialog, while idle and await advance the main looper so posted work runs. boot,
 * which launch calls, must run before anything that needs WorkManager or the server, and the
 * server lives for the whole run in a static field.
 */
package com.galvano.education.portal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.URI;
import java.security.Security;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;
import portal.PortalServer;

/** The host's part (what Android does around the app) for the tests and the README's run. */
public final class PortalHost {
    private PortalHost() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Static and shared by every test in the JVM; null until the first portal() call.
     */
    static PortalServer portal;

    /** The portal stand-in (stubs/) at the address the app is pointed at; started once. */
    public static PortalServer portal() {
        if (portal == null) {
            try {
                // Listens on BASE_URL's port so the app's requests reach it, with its keystore
                // path taken from a system property; a failure to start fails the calling test
                // with a clear cause.
                portal = new PortalServer(URI.create(MainActivity.BASE_URL).getPort(),
                        System.getProperty("portal.keystore"), "changeit".toCharArray());
            } catch (Exception e) {
                throw new IllegalStateException("portal stand-in did not start", e);
            }
        }
        return portal;
    }

    /** What the manifest's content providers do on a device before the app starts. */
    public static void boot() {
        portal();
        FirebaseApp.initializeApp(context());
        // The device's Android Keystore, here the stand-in in stubs/
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
        }
        // androidx.startup's provider initialises WorkManager on a device; here its work runs at
        // once, on a database that allows the main thread (as work-testing's does)
        Configuration config = new Configuration.Builder().setExecutor(new SynchronousExecutor())
                .setTaskExecutor(new SynchronousExecutor()).build();
        // Each boot installs a new WorkManagerImpl as the delegate that WorkManager.getInstance
        // returns, so enqueued work runs on the calling thread.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context(), config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    /** Wi-Fi when online; no active network when offline. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        if (!online) {
            // No active network info is what the app sees as offline.
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are registered for the active network so a query on it reports Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts MainActivity as the launcher does and lets its first load run. */
    public static ActivityController<MainActivity> launch() {
        return launch(null);
    }

    /** The same, started by the given intent (a notification tap, a link back into the app). */
    static ActivityController<MainActivity> launch(Intent intent) {
        boot();
        // setup runs create, start and resume; the following 400 ms of looper time let the first
        // load's delayed posts run.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(400);
        return c;
    }

    /** Runs the main looper and waits for background threads until the condition holds (10 s at most). */
    public static boolean await(BooleanSupplier condition) {
        // 200 rounds of 50 ms real sleep give about 10 s, while the looper's clock moves 10 ms per
        // round; false means timeout or interrupt, and cachePage ignores it.
        for (int i = 0; i < 200; i++) {
            idle(10);
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    public static SharedPreferences prefs() {
        return context().getSharedPreferences("WebViewSession", Context.MODE_PRIVATE);
    }

    /** A main-frame request, as the web engine hands one to shouldInterceptRequest. */
    public static WebResourceRequest request(String url, String method) {
        // Reports a main frame, no redirect, a user gesture and empty headers, with only the URL
        // and method chosen by the caller.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    static WebView web(MainActivity a) {
        return a.findViewById(R.id.webView);
    }

    static MainActivity.WebAppInterface bridge(MainActivity a) {
        // The object the activity added under "AndroidInterface", cast to its bridge type.
        return (MainActivity.WebAppInterface) shadowOf(web(a)).getJavascriptInterface("AndroidInterface");
    }

    static WebViewClient client(MainActivity a) {
        return shadowOf(web(a)).getWebViewClient();
    }

    static WebChromeClient chrome(MainActivity a) {
        return shadowOf(web(a)).getWebChromeClient();
    }

    static String lastUrl(MainActivity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /** The HTML last given to loadDataWithBaseURL (a cached, offline or error page). */
    static String lastData(MainActivity a) {
        return shadowOf(web(a)).getLastLoadDataWithBaseURL().data;
    }

    static String lastScript(MainActivity a) {
        return String.valueOf(shadowOf(web(a)).getLastEvaluatedJavascript());
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogTitle() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Presses a button of the dialog on screen. */
    static void answer(int button) {
        // The looper is advanced after the click so the dismissal and any posted work have run
        // before the caller checks.
        dialog().getButton(button).performClick();
        idle(10);
    }

    /** The page's HTML as the injected capturer hands it back; waits until it is stored. */
    static void cachePage(MainActivity a, String url, String html) {
        bridge(a).savePageHtml(url, html);
        // The file name drops scheme and host and turns slashes into underscores, so BASE +
        // "/exams.php" becomes "_exams.php.html"; the wait covers the write happening off the main
        // thread.
        File f = cacheFile(url.replaceFirst("https?://[^/]+", "").replace('/', '_') + ".html");
        await(f::exists);
    }

    /** A file of the app's page cache, by its stored name (such as "_exams.php.html"). */
    static File cacheFile(String name) {
        return new File(context().getFilesDir(), "page_cache/" + name);
    }

    /** Online, then MainActivity started as the launcher does. */
    static MainActivity start() {
        setOnline(true);
        return launch().get();
    }

    public static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs every task due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
