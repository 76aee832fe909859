/*
 * Hosts the portal inside a WebView and keeps it usable on slow or missing connections. A
 * navigation passes through shouldOverrideUrlLoading, which sends external links out of the app,
 * handles logout and blocks loads while offline. It then reaches shouldInterceptRequest, which
 * serves saved HTML or forces a network fetch, and ends in onPageStarted and onPageFinished, which
 * handle timeouts, session saving, script injection and page capture. The HTML cache lives in
 * files under the app's files directory, indexed by cache_time_, cache_url_ and cache_title_
 * entries in one SharedPreferences file that also holds the session, biometric and FCM state.
 * Injected scripts call back through the AndroidInterface bridge to mark pages dirty, save
 * captured HTML, log out and run the Keystore-backed fingerprint login, and work arriving on other
 * threads is posted back to the UI thread with runOnUiThread.
 */
package com.galvano.education.portal;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The volatile flags are shared with the thread that runs shouldInterceptRequest. Any view or
 * WebView work started from the intercept thread, the JavaScript bridge thread or the background
 * fetch threads is posted back to the UI thread with runOnUiThread.
 */
public class MainActivity extends AppCompatActivity {

    // The portal address; the system property "portal.url" points a run or a test elsewhere
    static final String BASE_URL      = System.getProperty("portal.url", "https://edu.portal.example");
    /**
     * Fallback page used for startup without a saved session, after logout and after clear-data.
     * Deep-link sign-in adds code, mobile and state parameters to it. reloadCurrentPage and
     * reloadWebsite also load it when lastLoadedUrl is null or not https.
     */
    private static final String LOGIN_URL     = BASE_URL + "/login.php";
    /**
     * Fetched only by the bridge's checkForUpdate, which hands the response body to page script
     * unchanged.
     */
    private static final String VERSION_CHECK_URL = BASE_URL + "/get_app_version.php";
    /**
     * One preferences file holds several kinds of state: the session, the page-cache index,
     * biometric login, FCM bookkeeping, per-page form state and the crash record. Any code that
     * calls clear() on it must put back the parts it wants to keep, as clearEverythingForLogout
     * and clearAllData do.
     */
    private static final String PREFS_NAME   = "WebViewSession";

    // Keys
    private static final String PREF_BIO_ENABLED = "biometric_enabled";
    /**
     * Username used by fingerprint login. It is written only when enrollment succeeds, and logout
     * and clear-data keep it while biometric login is enabled.
     */
    private static final String PREF_SAVED_USER  = "saved_username";
    /**
     * Plaintext password key. The current code reads it only during migration and otherwise only
     * removes it.
     */
    private static final String PREF_SAVED_PASS  = "saved_password";
    // Android Keystore keys for encrypted password storage
    private static final String BIO_KEYSTORE_ALIAS = "galvano_bio_key";
    /**
     * Base64 (NO_WRAP) ciphertext of the password, produced by the Keystore key stored under
     * BIO_KEYSTORE_ALIAS.
     */
    private static final String BIO_ENC_PASS       = "bio_enc_password";
    /**
     * Base64 (NO_WRAP) copy of the IV that the cipher picked when it encrypted. The key uses CBC
     * mode, so decryption needs this exact IV.
     */
    private static final String BIO_ENC_IV         = "bio_enc_iv";
    /**
     * Last https URL written by saveSession. restoreSession reloads it only while KEY_LAST_ACTIVE
     * is less than 30 minutes old.
     */
    private static final String KEY_LAST_URL = "lastUrl";
    /**
     * Cookie header string from CookieManager.getCookie, which packs every cookie into one "a=1;
     * b=2" value.
     */
    private static final String KEY_SESSION_COOKIES = "sessionCookies";
    /**
     * Wall-clock time in milliseconds of the last activity, updated by onPageStarted and
     * saveSession.
     */
    private static final String KEY_LAST_ACTIVE = "lastActive";
    /**
     * Time of the last switch to online, or of an online startup. The offline no-cache screen
     * shows it.
     */
    private static final String KEY_LAST_ONLINE = "lastOnline";
    /**
     * Network description string stored together with KEY_LAST_ONLINE.
     */
    private static final String KEY_CACHE_QUALITY = "cacheQuality";
    /**
     * Second copy of the session cookies. It is written by saveSession, after login and when the
     * FCM token is first sent.
     */
    private static final String KEY_WORKER_COOKIES = "workerSessionCookies";
    /**
     * First-run timestamp, written once while the stored value is still zero.
     */
    private static final String KEY_APP_INSTALL_TIME = "app_install_time";
    /**
     * Set after the notification question has been answered either way, so the explanatory dialog
     * appears at most once per install.
     */
    private static final String KEY_NOTIFICATION_PERMISSION_ASKED = "notification_permission_asked";
    /**
     * 50 MiB (52,428,800 bytes). Going over it only prunes entries older than CACHE_MAX_AGE, so a
     * cache made of recent pages can stay above the limit.
     */
    private static final long MAX_CACHE_SIZE = 50 * 1024 * 1024;
    //Toast Cooldown
    private static final long TOAST_COOLDOWN = 4000;

    // Default page-load timeout
    private static final int TIMEOUT_MS = 25000;

    /**
     * Two shouldOverrideUrlLoading calls for the same URL less than this many milliseconds apart
     * count as one navigation, and the second call is cancelled.
     */
    private static final long NAV_DEDUP_WINDOW_MS = 400;
    /**
     * Number of automatic retries one load gets after a timeout or a main-frame error before an
     * error page is shown. onPageFinished and resetConnectionStates set the count back to zero.
     */
    private static final int MAX_RETRY = 3;

    /**
     * Subdirectory of getFilesDir() holding one HTML file per cached page, named by
     * sanitizeFilename.
     */
    private static final String CACHE_DIR = "page_cache";
    /**
     * 604,800,000 ms. hasValidCache rejects entries older than this, and clearOldPageCacheFiles
     * deletes them when the cache grows too large.
     */
    private static final long CACHE_MAX_AGE = 7 * 24 * 60 * 60 * 1000L; // 7 days
    /**
     * After a POST, a deep-link sign-in, forceLoadFresh or markPageDirty, a GET to the same base
     * URL within 8 s goes to the network even if its pendingFreshFetch entry has already been used
     * up.
     */
    private static final long POST_FRESHNESS_WINDOW_MS = 8000; // 8 seconds
    /**
     * Matched by substring against the whole URL. The list order sets the fallback priority in
     * loadBestOfflinePage. Together with ALWAYS_CACHE_PAGES it forms the preload list and the set
     * of pages shouldCachePage accepts.
     */
    private static final List<String> IMPORTANT_PAGES = Arrays.asList(
            "login.php", "dashboard.php", "exams.php",
            "materials.php", "video_tutorials.php", "profile.php"
    );

    /**
     * These pages are also cacheable and preloaded, but loadBestOfflinePage's priority pass does
     * not try them.
     */
    private static final List<String> ALWAYS_CACHE_PAGES = Arrays.asList(
            "index.php",
            "home.php",
            "courses.php",
            "assignments.php",
            "register.php",
            "forgot_password.php"
    );
    private View splashScreen;
    private ImageView splashLogo;
    private TextView splashStatus;
    private WebView webView;
    private LinearLayout splashDotsContainer;
    private View splashDot1, splashDot2, splashDot3;
    private ObjectAnimator splashDot1Anim, splashDot2Anim, splashDot3Anim;
    private ObjectAnimator logoRotationAnim;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FrameLayout loadingOverlay;
    private ProgressBar overlayProgressBar;
    private FrameLayout fullScreenContainer;
    private FrameLayout offlineBanner;
    private TextView offlineBannerText;
    private TextView offlineRetry;
    // Loading overlay dot animation
    private View dot1, dot2, dot3;
    private ObjectAnimator dot1Anim, dot2Anim, dot3Anim;

    /**
     * Opened in onCreate before anything reads it. The crash logger is installed earlier, which is
     * why it checks this field for null.
     */
    private SharedPreferences sessionPrefs;

    // State
    private volatile boolean isServingFromCache = false;
    private volatile boolean isPageFinishedLoading = false; // true once the current page has finished loading
    private volatile boolean isManualRefresh = false;       // true during a user-forced reload
    /**
     * True while the loading overlay is showing. onProgressChanged ignores progress when it is
     * false, and onPageStarted does not show the overlay again while it is true.
     */
    private boolean isPageLoading = false;
    /**
     * Stays true until the splash fade finishes. While it is true, shouldOverrideUrlLoading skips
     * its cache-mode and spinner decisions.
     */
    private boolean isInitialLoad = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished. A timeout acts only while it is still
     * set.
     */
    private boolean hasPageStarted = false;
    /**
     * Set by handleDeepLink so the delayed startup load in onCreate does not replace the sign-in
     * URL with the saved page or the login page.
     */
    private boolean deepLinkHandled = false;
    /**
     * Cleared together with isPageLoading whenever the overlay hides or an error page is shown.
     */
    private boolean isNavigating = false;
    /**
     * Limits the automatic fingerprint prompt on login.php to one per session. Logout resets it,
     * and migration sets it so the enrollment prompt and the login prompt do not both appear.
     */
    private boolean hasShownBiometricThisSession = false;
    /**
     * Set by the bridge's onLoginSuccess and cleared on logout. While it is true, the login-page
     * fingerprint prompt is skipped.
     */
    private boolean isLoggedIn = false;
    /**
     * Set in onPause so that onResume re-checks the page and the connection after a stay in the
     * background.
     */
    private boolean wasInBackground = false;
    private boolean isOfflineBannerShowing = false;
    /**
     * Last connectivity state the network receiver acted on. A broadcast reporting the same state
     * is ignored.
     */
    private boolean lastKnownNetworkState = true;
    private boolean wasShowingOfflineOverlay = false; // track if overlay was showing

    /**
     * Makes preloadImportantPages run once per activity. The preload thread clears it again if the
     * connection drops during its first 4 s wait.
     */
    private boolean hasPreloadedThisSession = false;
    // Tracks pages currently being background-refreshed (prevents duplicate fetches)
    private final Set<String> backgroundRefreshInProgress =
            Collections.synchronizedSet(new HashSet<>());

    // Pages that must ALWAYS be fetched fresh (set after POST/exam submit etc.)
    // Cleared individually after the first successful fresh load — NOT cleared
    // immediately after setting, so the intercept always catches them on next request.
    private final Set<String> pendingFreshFetch =
            Collections.synchronizedSet(new HashSet<>());

    // Tracks which page "caused" the last POST — so we know what URL is now stale
    private String lastPostBaseUrl = null;
    private long   lastPostTime    = 0;
    // Deduplication for rapid navigation events
    private String lastNavigatedUrl = "";
    /**
     * Paired with lastNavigatedUrl for the NAV_DEDUP_WINDOW_MS check.
     */
    private long lastNavigatedTime = 0;

    // File Upload
    private ValueCallback<Uri[]> filePathCallback;

    // Last visited URL
    private String lastLoadedUrl = LOGIN_URL;
    // Store pending credentials until dashboard confirms login
    private String pendingBioEmail    = null;
    /**
     * Held in memory from the bridge's onLoginSuccess until the next dashboard.php load. Both
     * fields are cleared there before enrollment is offered.
     */
    private String pendingBioPassword = null;

    // Download
    private long currentDownloadId = -1L;

    // Progress overlay runnable handle
    private Runnable progressRunnable;
    /**
     * Runs the stepped progress animation. Finishing or resetting the bar removes every callback
     * on this handler, so nothing else should be posted to it.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper());

    // Components
    private NotificationHelper notificationHelper;
    /**
     * Carries the splash status messages and the delayed hide. stopSplashAnimations empties it
     * completely.
     */
    private final Handler splashHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so the first splash update can be removed on its own. The later updates are removed
     * only when the whole handler is emptied.
     */
    private Runnable slowConnectionRunnable;

    // Full screen state
    private View customView;
    /**
     * Callback WebView passed in with the full-screen view. It must be told when the view goes
     * away, which exitFullScreen does.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * While true, showLoading does nothing and a pending timeout does not act, so full-screen
     * video is neither covered by the overlay nor reloaded.
     */
    private boolean isFullScreen = false;

    // Loading handler
    private final Handler loadingHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept apart from loadingHandler so that hideLoading, which empties loadingHandler, never
     * cancels a pending timeout.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * The single pending timeout. startTimeout cancels it before scheduling a new one.
     */
    private Runnable timeoutRunnable;
    /**
     * Retries used so far by handleTimeout and onReceivedError, compared against MAX_RETRY.
     */
    private int connectionRetryCount = 0;

    // Receivers
    private BroadcastReceiver networkChangeReceiver;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver downloadReceiver;

    private long lastNetworkToastTime = 0;
    /**
     * Permissions already requested during this activity's life. A second request for the same
     * permission opens the settings dialog instead of the system prompt.
     */
    private final Map<String, Boolean> permissionRequested = new HashMap<>();

    /**
     * Returns the package's versionName, or "1.0" if the package lookup throws.
     */
    private static String getInstalledVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }

    //  Connection Quality Detection
    //  Handles: WiFi, 2G, 3G, 4G, 5G, Edge, Slow, Weak, Public WiFi

    private enum ConnectionQuality {
        NONE,        // No internet
        POOR,        // 2G  — GPRS/CDMA/EDGE/
        MODERATE,    // 3G  — HSPA/UMTS/EVDO
        GOOD,        // 4G  — LTE
        EXCELLENT    // WiFi / 5G / ETHERNET
    }
    /**
     * Reads the active network's transports on every call, so callers always see the current
     * state. A missing service, network or capabilities object, or any exception, gives NONE. A
     * network with none of the WiFi, Ethernet or cellular transports also falls through to NONE.
     */
    private ConnectionQuality getConnectionQuality() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return ConnectionQuality.NONE;

            Network network = cm.getActiveNetwork();
            if (network == null) return ConnectionQuality.NONE;

            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return ConnectionQuality.NONE;

            // WiFi / Ethernet is always fast
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return ConnectionQuality.EXCELLENT;
            }

            // Cellular — detect generation for timeout optimization
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return getCellularQuality();
            }

        } catch (Exception e) {
            Log.w("NetQuality", "Detection error: " + e.getMessage());
        }
        return ConnectionQuality.NONE;
    }

    /**
     * Without READ_PHONE_STATE the radio generation can't be read, so a cellular link counts as
     * MODERATE. A SecurityException from getNetworkType gives the same answer.
     */
    private ConnectionQuality getCellularQuality() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return ConnectionQuality.MODERATE;
        }

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) return ConnectionQuality.MODERATE;

        try {
            int type = tm.getNetworkType();
            // NR maps to EXCELLENT; LTE and HSPAP to GOOD; the other HSPA, UMTS and EVDO types to
            // MODERATE; GPRS, EDGE, CDMA, 1xRTT and IDEN to POOR. Any type not listed counts as
            // MODERATE.
            switch (type) {
                case TelephonyManager.NETWORK_TYPE_NR:
                    return ConnectionQuality.EXCELLENT;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return ConnectionQuality.GOOD;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return ConnectionQuality.MODERATE;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return ConnectionQuality.POOR;
                default:
                    return ConnectionQuality.MODERATE;
            }
        } catch (SecurityException e) {
            return ConnectionQuality.MODERATE;
        }
    }
   
    //  Convenience: is there any usable internet at all?
    private boolean isConnected() {
        // Every quality except NONE counts as online. A cellular link without the phone-state
        // permission (MODERATE) is therefore online too.
        return getConnectionQuality() != ConnectionQuality.NONE;
    }
    // Timeout per quality level
    private int getAdjustedTimeout() {
        // Picks the page-load timeout from the current quality. A load on 2G gets 50 s and one on
        // WiFi gets 15 s; NONE falls back to TIMEOUT_MS, 25 s.
        switch (getConnectionQuality()) {
            case POOR:      return 50000; // 2G: very slow but patient
            case MODERATE:  return 35000; // 3G
            case GOOD:      return 22000; // 4G
            case EXCELLENT: return 15000; // WiFi / 5G
            default:        return TIMEOUT_MS;
        }
    }

    // Splash hide delay mapped to quality
    private int getSplashHideDelay() {
        // Wait between the first finished page and the splash fade. Slower links wait longer:
        // 2,200 ms on POOR against 700 ms on EXCELLENT.
        switch (getConnectionQuality()) {
            case POOR:      return 2200;
            case MODERATE:  return 1500;
            case GOOD:      return 1100;
            case EXCELLENT: return 700;
            default:        return 1500;
        }
    }

    // Network description for logs/error pages
    private String getNetworkDescription() {
        // Readable label used in retry toasts, on the error page, by the bridge's
        // getNetworkQuality and in the saved KEY_CACHE_QUALITY.
        switch (getConnectionQuality()) {
            case POOR:      return "2G (very slow)";
            case MODERATE:  return "3G";
            case GOOD:      return "4G LTE";
            case EXCELLENT: return "WiFi / 5G";
            default:        return "No connection";
        }
    }

    // Activity Result Launchers
    private final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // WebView waits for this callback to be answered. A cancelled or empty
                        // result answers null, and the field is cleared so that onShowFileChooser
                        // does not answer it a second time. Only getData() is read, so one file
                        // comes back per pick.
                        if (filePathCallback == null) return;
                        Uri[] results = null;
                        if (result.getResultCode() == RESULT_OK &&
                                result.getData() != null) {
                            Uri dataUri = result.getData().getData();
                            if (dataUri != null) {
                                results = new Uri[]{dataUri};
                            }
                        }
                        filePathCallback.onReceiveValue(results);
                        filePathCallback = null;
                    }
            );

    /**
     * A denial shows a toast. A grant needs nothing more here, because startDownload, the only
     * caller, checks the permission itself.
     */
    private final ActivityResultLauncher<String> singlePermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (!isGranted) showPermissionRationale();
                    }
            );

    /**
     * Used for the notification request. The loop stops at the first denied entry; on Android 13+
     * it then offers the settings dialog if POST_NOTIFICATIONS itself was denied.
     */
    private final ActivityResultLauncher<String[]> multiplePermissionsLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> {
                        for (Boolean granted : permissions.values()) {
                            if (!granted) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    boolean notifGranted = permissions.getOrDefault(
                                            Manifest.permission.POST_NOTIFICATIONS, false);
                                    if (!notifGranted) showNotificationSettingsDialog();
                                }
                                break;
                            }
                        }
                    }
            );

    /**
     * Parameters of a file-chooser request, kept while file permissions are requested and cleared
     * when the permission result arrives.
     */
    private WebChromeClient.FileChooserParams pendingFileChooserParams;

    /**
     * If the chooser intent can't be built, or no permission was granted, the pending callback is
     * answered with null so the page's file input is released.
     */
    private final ActivityResultLauncher<String[]> fileUploadPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> {
                        // Any single granted entry sets this flag, so the chooser opens even when
                        // only some of the media permissions were granted.
                        boolean allGranted = false;
                        for (Boolean granted : permissions.values()) {
                            if (Boolean.TRUE.equals(granted)) {
                                allGranted = true;
                                break;
                            }
                        }
                        if (allGranted && filePathCallback != null
                                && pendingFileChooserParams != null) {
                            try {
                                Intent intent = pendingFileChooserParams.createIntent();
                                fileChooserLauncher.launch(intent);
                            } catch (Exception e) {
                                filePathCallback.onReceiveValue(null);
                                filePathCallback = null;
                            }
                        } else {
                            if (filePathCallback != null) {
                                filePathCallback.onReceiveValue(null);
                                filePathCallback = null;
                            }
                            Toast.makeText(this, "Storage permission required", Toast.LENGTH_LONG).show();
                        }
                        pendingFileChooserParams = null;
                    }
            );

    // =========================================================================
    //  Pages eligible for the local HTML cache
    // =========================================================================
    private boolean shouldCachePage(String url) {
        // Substring test against both page lists, so a URL that contains "exams.php" anywhere,
        // query included, is cacheable. Null is never cached.
        if (url == null) return false;
        for (String page : IMPORTANT_PAGES) {
            if (url.contains(page)) return true;
        }
        for (String page : ALWAYS_CACHE_PAGES) {
            if (url.contains(page)) return true;
        }
        return false;
    }
    /**
     * Same list and matching as the intercept client's hasActionQueryParam, but static, for use in
     * shouldOverrideUrlLoading. It lowercases everything after the first '?' and looks for any
     * listed name followed by '='. Example: "exams.php?tab=2" matches "tab=", and a URL without
     * '?' never matches.
     */
    private static boolean hasActionQueryParamStatic(String url) {
        if (url == null || !url.contains("?")) return false;
        String query = url.substring(url.indexOf('?') + 1).toLowerCase();
        String[] params = {
                "success=", "updated=", "saved=", "added=", "deleted=",
                "removed=", "done=", "complete=", "error=", "msg=",
                "message=", "status=", "result=", "changed=", "created=",
                "submitted=", "code=", "token=", "access_token=", "id_token=",
                "state=", "oauth=", "callback=", "session_state=", "scope=",
                "_r=", "category=", "subject=", "filter=", "search=",
                "q=", "page=", "sort=", "tab="
        };
        for (String param : params) {
            if (query.contains(param)) return true;
        }
        return false;
    }
    private String sanitizeFilename(String url) {
        if (url == null) return "unknown.html";
        // Remove domain part using regex
        String path = url.replaceFirst("https?://[^/]+", "");
        // Handle empty path or just /
        if (path.isEmpty() || path.equals("/")) {
            path = "index";
        }
        // Remove query parameters and fragments
        path = path.replaceAll("\\?.*", "").replaceAll("#.*", "");
        // Replace invalid filename characters with underscore
        path = path.replaceAll("[^a-zA-Z0-9._-]", "_");
        // Ensure it ends with .html
        if (!path.endsWith(".html")) path = path + ".html";
        // Prevent directory traversal attacks
        path = path.replace("../", "").replace("..\\", "");
        // Replace path separators
        path = path.replace("/", "_").replace("\\", "_");
        return path;
    }
    /**
     * Replaces every non-alphanumeric character with '_' and, if the result is longer than 40
     * characters, keeps only the last 40. Two long URLs whose final 40 characters agree therefore
     * get the same key.
     */
    private String sanitizeJsKey(String url) {
        if (url == null) return "unknown";
        String clean = url.replaceAll("[^a-zA-Z0-9]", "_");
        return clean.length() > 40 ? clean.substring(clean.length() - 40) : clean;
    }

    // =========================================================================
    //  CACHE SAVE — stores the HTML plus its URL, time and title in prefs
    // =========================================================================
    private void savePageToCache(String url, String html) {
        // Only save valid URLs and HTML
        if (url == null || html == null || html.isEmpty()) return;

        // The file and its three prefs entries share one sanitized name, which is how lookup,
        // pruning and clearing find a file's metadata.
        String filename = sanitizeFilename(url);
        try {
            File dir = new File(getFilesDir(), CACHE_DIR);
            // Gives up without saving if the cache directory neither exists nor can be created.
            if (!dir.exists() && !dir.mkdirs()) return;

            File file = new File(dir, filename);
            // FileWriter uses the platform default charset, which on Android is UTF-8. That
            // matches the UTF-8 reads in loadPageFromCache and buildCacheResponse.
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(html);
            }

            // The timestamp drives expiry and the choice of the newest page. The stored full URL
            // lets findBestCachedPage reload the page and buildCacheResponse compare base URLs.
            sessionPrefs.edit()
                    .putLong("cache_time_" + filename, System.currentTimeMillis())
                    .putString("cache_url_" + filename, url)
                    .putString("cache_title_" + filename, getPageTitle(html))
                    .apply();

            Log.d("SmartCache", "✓ Cached: " + filename + " (" + html.length() + " bytes)");
        } catch (Exception e) {
            Log.e("SmartCache", "✗ Cache save failed: " + e.getMessage());
        }
    }
    /**
     * Returns the trimmed text between the first "<title>" and the next "</title>"; adding 7 skips
     * the length of "<title>". A title tag with attributes, a missing end tag or an empty title
     * gives "Untitled".
     */
    private String getPageTitle(String html) {
        try {
            if (html.contains("<title>")) {
                int start = html.indexOf("<title>") + 7;
                int end = html.indexOf("</title>", start);
                if (end > start) return html.substring(start, end).trim();
            }
        } catch (Exception ignored) {}
        return "Untitled";
    }

    // =========================================================================
    //  CACHE LOOKUP (7-day expiry)
    // =========================================================================
    private boolean hasValidCache(String url) {
        // A missing cache_time_ entry reads as 0, so the age equals the whole epoch and the entry
        // counts as expired. Example: a page saved 6 days ago is valid; one saved 8 days ago is
        // not.
        if (url == null) return false;
        String filename = sanitizeFilename(url);
        File file = new File(getFilesDir(), CACHE_DIR + "/" + filename);
        if (!file.exists()) return false;

        long cacheTime = sessionPrefs.getLong("cache_time_" + filename, 0);
        // 7 days expiry 
        return (System.currentTimeMillis() - cacheTime) < CACHE_MAX_AGE;
    }

    // =========================================================================
    //  BUILD CACHE RESPONSE FOR shouldInterceptRequest
    //  Serves a cached page to the WebView without a network request.
    // =========================================================================
    private WebResourceResponse buildCacheResponse(String url) {
        // Called from shouldInterceptRequest on WebView's background thread. A missing file, a
        // path mismatch or a read error returns null, which sends the request to the network.
        try {
            String filename = sanitizeFilename(url);
            File file = new File(getFilesDir(), CACHE_DIR + "/" + filename);
            if (!file.exists()) return null;

            // ── COLLISION GUARD ──────────────────────────────────────────
            // Verify the cached file was saved for the SAME base URL we're
            // requesting now. sanitizeFilename() strips query params so
            // Result.php?id_token=abc and Result.php?view=xyz both map to
            // "Result.php.html" — we must catch this mismatch.
            String cachedForUrl = sessionPrefs.getString("cache_url_" + filename, null);
            // An entry without a cache_url_ record skips the comparison and is served as it is.
            if (cachedForUrl != null) {
                // Strip query for comparison (but NOT path)
                String cachedBase = cachedForUrl.contains("?")
                        ? cachedForUrl.substring(0, cachedForUrl.indexOf('?'))
                        : cachedForUrl;
                String requestedBase = url.contains("?")
                        ? url.substring(0, url.indexOf('?'))
                        : url;

                // Different paths can sanitize to the same name: "/a/b.php" and "/a_b.php" both
                // become "_a_b.php.html". Only the part before '?' is compared, so a request for
                // the same path with a different query passes.
                if (!cachedBase.equals(requestedBase)) {
                    // Wrong page! Delete this corrupted cache entry so it
                    // doesn't cause the same mistake again.
                    Log.w("SmartCache", "⚠ Cache collision! File=" + filename
                            + " stored for [" + cachedBase + "] but requested ["
                            + requestedBase + "] — deleting corrupt entry");
                    file.delete();
                    sessionPrefs.edit()
                            .remove("cache_time_" + filename)
                            .remove("cache_url_" + filename)
                            .remove("cache_title_" + filename)
                            .apply();
                    return null; // Let network fetch the correct page
                }
            }
            // ── END COLLISION GUARD ──────────────────────────────────────

            byte[] data = readFileBytes(file);
            if (data == null) return null;

            Map<String, String> headers = new HashMap<>();
            // The no-store header marks this synthetic response as one not to keep in WebView's
            // HTTP cache, and X-Served-By tags the responses built here.
            headers.put("Cache-Control", "no-store");
            headers.put("X-Served-By", "SmartCache");

            // Always answers 200 text/html in UTF-8, whatever status the page had when it was
            // captured.
            return new WebResourceResponse(
                    "text/html", "UTF-8", 200, "OK",
                    headers,
                    new ByteArrayInputStream(data));

        } catch (Exception e) {
            Log.e("SmartCache", "buildCacheResponse failed: " + e.getMessage());
            return null;
        }
    }
    /**
     * Sizes the buffer from file.length() and reads once. Any I/O error returns null, which
     * callers treat as a cache miss.
     */
    private byte[] readFileBytes(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // =========================================================================
    //  LOAD CACHED PAGE AS loadDataWithBaseURL
    // =========================================================================
    private boolean loadPageFromCache(String url) {
        // Loads the saved HTML with the original URL as its base, so relative links point at the
        // portal. It sets isServingFromCache so the banner and the reconnect logic know the page
        // is a saved copy. Returns false when the file is missing or can't be read.
        if (url == null) return false;

        String filename = sanitizeFilename(url);
        File file = new File(getFilesDir(), CACHE_DIR + "/" + filename);
        if (!file.exists()) return false;

        try {
            byte[] data = readFileBytes(file);
            if (data == null) return false;

            String html = new String(data, "UTF-8");
            isServingFromCache = true;

            // LOAD_CACHE_ELSE_NETWORK lets images and stylesheets come from WebView's own cache
            // while offline. The mode stays set until a reload, a reconnect or a finished https
            // load switches back to LOAD_DEFAULT.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);

            Log.d("SmartCache", "✓ Loaded from cache (loadData): " + filename);
            runOnUiThread(this::updateOfflineBanner);
            return true;

        } catch (Exception e) {
            Log.e("SmartCache", "✗ loadPageFromCache failed: " + e.getMessage());
            isServingFromCache = false;
            return false;
        }
    }

    // =========================================================================
    //  BACKGROUND CACHE REFRESH
    //
    //  Uses a separate HTTP fetch so it does NOT hijack the WebView's
    //  current navigation.
    // =========================================================================
    private void backgroundRefreshCache(String url) {
        // The check and the add happen under one lock, so two callers for the same URL can't both
        // start a fetch. The finally block removes the URL whatever the outcome.
        synchronized (backgroundRefreshInProgress) {
            if (backgroundRefreshInProgress.contains(url)) return;
            backgroundRefreshInProgress.add(url);
        }

        // Runs on its own thread. Cookies from CookieManager go with the request so the server
        // answers as it would for the logged-in user.
        new Thread(() -> {
            try {
                String cookies = CookieManager.getInstance().getCookie(url);

                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                // The WebView's own user agent (setupWebView), read without touching the
                // WebView, which only its UI thread may call
                conn.setRequestProperty("User-Agent",
                        WebSettings.getDefaultUserAgent(MainActivity.this) + " SampleApp/1.0");

                if (cookies != null && !cookies.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookies);
                }
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml");

                // Only a 200 body is read and saved. Any other status leaves the existing entry in
                // place.
                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    reader.close();

                    String html = sb.toString();
                    // Bodies of 500 characters or fewer are not saved, so short or empty responses
                    // don't overwrite a stored page.
                    if (html.length() > 500) {
                        savePageToCache(url, html);
                        Log.d("SmartCache", "✓ Background cache refreshed: " + url);
                    }
                }
                conn.disconnect();

            } catch (Exception e) {
                Log.w("SmartCache", "Background refresh failed for "
                        + url + ": " + e.getMessage());
            } finally {
                backgroundRefreshInProgress.remove(url);
            }
        }).start();
    }

    // =========================================================================
    //  LOAD BEST AVAILABLE OFFLINE PAGE
    //  Priority: last visited → important pages → most-recent → fallback HTML
    // =========================================================================
    private void loadBestOfflinePage() {
        // 1. Last visited page
        if (lastLoadedUrl != null && hasValidCache(lastLoadedUrl)) {
            // Each step needs an unexpired entry, except the newest-page fallback, which
            // findBestCachedPage chooses by timestamp alone. A step that fails to load moves on to
            // the next.
            if (loadPageFromCache(lastLoadedUrl)) return;
        }

        // 2. Important pages in priority order
        for (String page : IMPORTANT_PAGES) {
            String url = BASE_URL + "/" + page;
            if (hasValidCache(url)) {
                if (loadPageFromCache(url)) return;
            }
        }

        // 3. Most-recently-saved page
        String fallback = findBestCachedPage();
        if (fallback != null) {
            if (loadPageFromCache(fallback)) return;
        }

        // 4. No cache — show friendly screen
        showOfflineNoCache();
    }

    /**
     * Scans the cache directory and returns the stored URL of the file with the newest
     * cache_time_. Files without a URL record or a timestamp are skipped; an empty or unreadable
     * directory gives null.
     */
    private String findBestCachedPage() {
        File dir = new File(getFilesDir(), CACHE_DIR);
        if (!dir.exists()) return null;
        File[] listedFiles = dir.listFiles();
        if (listedFiles == null) return null;

        String bestUrl = null;
        long bestTime = 0;
        for (File file : listedFiles) {
            String filename = file.getName();
            long t = sessionPrefs.getLong("cache_time_" + filename, 0);
            String url = sessionPrefs.getString("cache_url_" + filename, null);
            if (url != null && t > bestTime && file.exists()) {
                bestTime = t;
                bestUrl = url;
            }
        }
        return bestUrl;
    }
    /**
     * Resets the cache mode and the cache flag because what is shown next is a local page, not a
     * saved portal page. The last-online time uses the pattern "MMM d, h:mm a" in the device
     * locale and stays blank if no time was ever recorded.
     */
    private void showOfflineNoCache() {
        isServingFromCache = false;
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.stopLoading();

        long lastOnline = sessionPrefs.getLong(KEY_LAST_ONLINE, 0);
        String lastOnlineText = "";
        if (lastOnline > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
            lastOnlineText = sdf.format(new Date(lastOnline));
        }

        String html = getOfflineNoCacheHtml(lastOnlineText);
        // With a null base URL the page's relative links don't point at the portal. Its buttons
        // reach the app only through AndroidInterface.reloadWebsite and goBack.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        hideLoading();
    }

    /**
     * Fixed markup except for the last-online text. The page also retries by itself one second
     * after the browser fires its online event.
     */
    private String getOfflineNoCacheHtml(String lastOnline) {
        return "<!DOCTYPE html><html><head>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>"
                + "*{margin:0;padding:0;box-sizing:border-box;font-family:system-ui,-apple-system,sans-serif;}"
                + "body{background:linear-gradient(135deg,#0F172A,#1E293B);min-height:100vh;display:flex;align-items:center;justify-content:center;padding:20px;}"
                + ".card{max-width:400px;width:100%;background:rgba(30,41,59,.8);backdrop-filter:blur(10px);border:1px solid rgba(148,163,184,.1);border-radius:24px;padding:40px 24px;text-align:center;color:#fff;}"
                + ".icon{font-size:72px;margin-bottom:20px;}"
                + "h2{font-size:24px;font-weight:700;margin-bottom:8px;}"
                + ".sub{color:#94a3b8;font-size:15px;margin-bottom:24px;}"
                + ".info{background:rgba(51,65,85,.5);border-radius:16px;padding:16px;margin-bottom:24px;font-size:14px;}"
                + ".info-item{display:flex;justify-content:space-between;margin-bottom:8px;}"
                + ".info-item:last-child{margin-bottom:0;}"
                + ".label{color:#94a3b8;}"
                + ".value{color:#fff;font-weight:500;}"
                + ".btn{width:100%;padding:16px;border:none;border-radius:14px;font-size:16px;font-weight:600;cursor:pointer;margin-bottom:12px;transition:all .2s;}"
                + ".btn-primary{background:linear-gradient(135deg,#2563eb,#1d4ed8);color:#fff;}"
                + ".btn-secondary{background:rgba(239,68,68,.15);color:#f87171;border:1px solid rgba(239,68,68,.3);}"
                + "</style></head><body>"
                + "<div class='card'>"
                + "<div class='icon'>📶</div>"
                + "<h2>No Internet Connection</h2>"
                + "<p class='sub'>You're offline and this page hasn't been cached yet</p>"
                + "<div class='info'>"
                + "<div class='info-item'><span class='label'>Last online:</span><span class='value'>" + lastOnline + "</span></div>"
                + "</div>"
                + "<button class='btn btn-primary' onclick='retry()'>⟳ Retry Connection</button>"
                + "<button class='btn btn-secondary' onclick='goBack()'>← Go Back</button>"
                + "</div>"
                + "<script>"
                + "function retry(){if(typeof AndroidInterface!=='undefined')AndroidInterface.reloadWebsite();}"
                + "function goBack(){if(typeof AndroidInterface!=='undefined')AndroidInterface.goBack();}"
                + "window.addEventListener('online',function(){document.querySelector('.btn-primary').textContent='✓ Connected - Reloading...';setTimeout(retry,1000);});"
                + "</script>"
                + "</body></html>";
    }

    /**
     * Always posts to the UI thread, so the network receiver and the intercept thread can call it.
     * Online, a visible banner fades out. Offline, the banner fades in only while a saved page is
     * on screen, stamped with the cache time of lastLoadedUrl; isOfflineBannerShowing stops it
     * fading in again.
     */
    private void updateOfflineBanner() {
        runOnUiThread(() -> {
            if (offlineBanner == null || offlineBannerText == null) return;

            if (isConnected()) {
                // Online — hide banner
                if (offlineBanner.getVisibility() == View.VISIBLE) {
                    offlineBanner.animate().alpha(0f).setDuration(300)
                            .withEndAction(() -> {
                                offlineBanner.setVisibility(View.GONE);
                                isOfflineBannerShowing = false;
                            }).start();
                }
            } else {
                // Offline
                if (isServingFromCache && !isOfflineBannerShowing) {
                    // Get the last visited page's cache time
                    String timeStr = "cached version";
                    if (lastLoadedUrl != null) {
                        String filename = sanitizeFilename(lastLoadedUrl);
                        long cacheTime = sessionPrefs.getLong("cache_time_" + filename, 0);
                        if (cacheTime > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
                            timeStr = sdf.format(new Date(cacheTime));
                        }
                    }

                    offlineBannerText.setText("📱 OFFLINE MODE — Showing " + timeStr);
                    offlineBanner.setAlpha(0f);
                    offlineBanner.setVisibility(View.VISIBLE);
                    offlineBanner.animate().alpha(1.0f).setDuration(300).start();
                    isOfflineBannerShowing = true;
                }
            }
        });
    }
    /**
     * Deletes every saved file whose recorded URL mentions none of login.php, forgot_password.php
     * or register.php, together with its three prefs entries. A file with no recorded URL reads as
     * "" and is deleted.
     */
    private void clearSessionCacheSmartly() {
        try {
            File dir = new File(getFilesDir(), CACHE_DIR);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String filename = file.getName();
                        // Keep login.php and register pages for faster next login
                        String url = sessionPrefs.getString("cache_url_" + filename, "");
                        if (!url.contains("login.php") &&
                                !url.contains("forgot_password.php") &&
                                !url.contains("register.php")) {
                            file.delete();
                            sessionPrefs.edit()
                                    .remove("cache_time_" + filename)
                                    .remove("cache_url_" + filename)
                                    .remove("cache_title_" + filename)
                                    .apply();
                        }
                    }
                }
            }
            Log.d("SmartCache", "Session cache cleared (public pages kept)");
        } catch (Exception e) {
            Log.e("SmartCache", "Smart cache clear failed: " + e.getMessage());
        }
    }
    /**
     * Shows a toast and, if the helper exists, a system notification.
     */
    private void showLogoutNotification() {
        Toast.makeText(this, "✓  You have been logged out successfully", Toast.LENGTH_LONG).show();
        if (notificationHelper != null) {
            notificationHelper.showNotification(
                    "Logged Out",
                    "You have been successfully signed out of Sample Education Portal."
            );
        }
    }

    /**
     * setIntent comes first so later getIntent() calls see the new intent. The deep link is
     * handled before the notification URL, and the notification URL loads only if it is https on
     * the portal host.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        handleDeepLink(intent); // Always check deep link first

        String urlFromNotification = intent.getStringExtra("notification_url");
        if (isPortalUrl(urlFromNotification)) {
            if (webView != null) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                showLoading();
                webView.loadUrl(urlFromNotification);
            }
        }
    }


    // Only https URLs on the portal host are opened from notification extras
    private boolean isPortalUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        Uri uri = Uri.parse(url);
        Uri base = Uri.parse(BASE_URL);
        return "https".equalsIgnoreCase(uri.getScheme())
                && base.getHost() != null
                && base.getHost().equalsIgnoreCase(uri.getHost());
    }

    // HANDLE OAUTH DEEP LINK
    private void handleDeepLink(Intent intent) {
        // Turns a sign-in callback link into a login.php load that carries the code, the state if
        // there is one (both URL-encoded) and mobile=1. Links for another host, or without a
        // non-empty code, are ignored.
        if (intent == null || intent.getData() == null) return;

        Uri deepLinkUri = intent.getData();

        // Only handle our domain
        if (!"edu.portal.example".equals(deepLinkUri.getHost())) return;

        String code = deepLinkUri.getQueryParameter("code");
        if (code == null || code.isEmpty()) return;

        // Build login URL with the code
        String loginUrl = LOGIN_URL + "?code=" + Uri.encode(code) + "&mobile=1";

        // Preserve any state param if present
        String state = deepLinkUri.getQueryParameter("state");
        if (state != null) {
            loginUrl = loginUrl + "&state=" + Uri.encode(state);
        }

        final String finalUrl = loginUrl;

        // Stops the startup load in onCreate from running. Along with the fresh-fetch mark, the
        // manual-refresh flag and the POST window keyed to LOGIN_URL keep the login request off
        // the saved copy even after the set entry has been used up.
        deepLinkHandled = true;
        // Mark this login page as fresh-fetch so the interceptor never serves
        // a cached version.
        pendingFreshFetch.add(LOGIN_URL);
        isManualRefresh = true;
        lastPostTime = System.currentTimeMillis();
        lastPostBaseUrl = LOGIN_URL;
        runOnUiThread(() -> {
            Toast.makeText(this,
                    "Completing sign-in...",
                    Toast.LENGTH_LONG).show();

            CookieManager cm = CookieManager.getInstance();
            // Existing cookies are removed before the code is sent, so the server starts a new
            // session.
            cm.removeAllCookies(null);
            cm.flush();
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            showLoading();

            // The sign-in URL loads after 300 ms. LOAD_DEFAULT comes back 6 s later whether or not
            // the load has finished.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                webView.loadUrl(finalUrl);
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT), 6000);
            }, 300);
        });
    }


    // CONNECTION RESET — Clears all loading + timeout + retry states.
    private void resetConnectionStates() {
        // Called before manual reloads so a stale timeout, retry count or overlay from the
        // previous attempt does not affect the new one.
        cancelTimeout();
        connectionRetryCount = 0;
        hasPageStarted = false;
        isNavigating = false;
        hideLoading();
    }

    // RELOAD CURRENT PAGE — Reloads the last https page (or the login page).
    private void reloadCurrentPage() {
        // Falls back to LOGIN_URL when lastLoadedUrl is null or not https.
        String currentUrl = (lastLoadedUrl != null && lastLoadedUrl.startsWith("https://"))
                ? lastLoadedUrl : LOGIN_URL;
        isManualRefresh = true;
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        isServingFromCache = false;
        showLoading();
        webView.loadUrl(currentUrl);
    }

    // OPEN URL IN EXTERNAL BROWSER / APP — Handle mailto:, tel:, WhatsApp, Google OAuth, and other external URLs
    private void tryExternalIntent(String url) {
        // Any scheme goes through ACTION_VIEW. If no app can handle it, a short toast appears
        // instead of a crash.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Cannot open link", Toast.LENGTH_SHORT).show();
        }
    }

    // CLEAR ALL SESSIONS — Wipe all cookies, cache, and stored session data.
    private void clearAllSessions() {
        // Removes only the session keys. clearPageCache removes the cache index, and the biometric
        // and FCM keys remain.
        sessionPrefs.edit()
                .remove(KEY_LAST_URL)
                .remove(KEY_SESSION_COOKIES)
                .remove(KEY_LAST_ACTIVE)
                .apply();
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookies(null);
        cm.flush();
        webView.clearCache(true);
        webView.clearHistory();
        clearPageCache();  // Wipe the HTML page cache dir too
    }

    // CLEAR EVERYTHING FOR LOGOUT — Wipes prefs (keeping biometric data and FCM token),
    // cookies, WebView data and the private page cache.
    private void clearEverythingForLogout() {
        // First, while the cache_url_ entries it reads are still there; the public pages it keeps
        // keep their cache_ entries through the wipe below.
        clearSessionCacheSmartly();
        // Snapshot taken after the private pages were deleted, so its cache_ entries describe only
        // the public pages that were kept.
        Map<String, ?> keptCache = new HashMap<>(sessionPrefs.getAll());

        // Save biometric data before clearing (so user doesn't lose it on logout)
        boolean bioEnabled   = sessionPrefs.getBoolean(PREF_BIO_ENABLED, false);
        String  savedUser    = sessionPrefs.getString(PREF_SAVED_USER, "");
        String  savedEncPass = sessionPrefs.getString(BIO_ENC_PASS, null);
        String  savedEncIv   = sessionPrefs.getString(BIO_ENC_IV, null);
        String savedFcmToken = sessionPrefs.getString("fcm_token", null);
        // apply() updates the in-memory preferences at once, so the edits below land after the
        // clear. Keys that are not put back, such as form state, the crash record and the install
        // time, are gone after this.
        sessionPrefs.edit().clear().apply();

        // Restore biometric data — logout doesn't erase stored credentials
        SharedPreferences.Editor ed = sessionPrefs.edit();
        if (bioEnabled) {
            ed.putBoolean(PREF_BIO_ENABLED, true)
                    .putString(PREF_SAVED_USER, savedUser);
            if (savedEncPass != null) ed.putString(BIO_ENC_PASS, savedEncPass);
            if (savedEncIv   != null) ed.putString(BIO_ENC_IV,   savedEncIv);
        }
        if (savedFcmToken != null) {
            ed.putString("fcm_token", savedFcmToken);
        }
        // Makes onPageFinished send the FCM token again on the first portal page after the next
        // login.
        ed.putBoolean("fcm_token_sent_this_session", false);
        // Puts the kept cache_ entries back with their own types: cache_time_ values are Long,
        // while cache_url_ and cache_title_ values are String. Every other key in the snapshot is
        // dropped.
        for (Map.Entry<String, ?> e : keptCache.entrySet()) {
            if (e.getKey().startsWith("cache_time_")) ed.putLong(e.getKey(), (Long) e.getValue());
            else if (e.getKey().startsWith("cache_")) ed.putString(e.getKey(), (String) e.getValue());
        }
        ed.apply();
        // Credentials captured during an earlier login are dropped, so the next dashboard load
        // does not offer enrollment with them.
        pendingBioEmail    = null;
        pendingBioPassword = null;

        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookies(null);
        cm.flush();

        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
    }

    // Logout wipe plus the full page cache
    private void clearEverything() {
        // Runs the logout wipe first; clearPageCache then deletes the public pages that the logout
        // wipe kept.
        clearEverythingForLogout();
        clearPageCache();
    }

    // =========================================================================
    //  SMART ONLINE/OFFLINE SWITCHING
    //  Going online: sets cacheMode back to LOAD_DEFAULT and reloads if an
    //  offline overlay or cached page was shown.
    //  Going offline: overlays the loaded page or loads the best cached page.
    // =========================================================================
    private void setupNetworkMonitoring() {
        // Runs on the main thread for each connectivity broadcast. It reads the live state rather
        // than the intent, so the comparison with lastKnownNetworkState reflects the real
        // connection.
        networkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean onlineNow = isConnected();

                // Ignore if state hasn't actually changed (stops duplicated toasts!)
                if (onlineNow == lastKnownNetworkState) return;
                lastKnownNetworkState = onlineNow;

                updateOfflineBanner();

                if (onlineNow) {
                    // ── ONLINE: Connection returned ──────────────────────────
                    sessionPrefs.edit()
                            .putLong(KEY_LAST_ONLINE, System.currentTimeMillis())
                            .putString(KEY_CACHE_QUALITY, getNetworkDescription())
                            .apply();

                    // Caching goes back to normal before any reload, because offline handling may
                    // have left LOAD_CACHE_ELSE_NETWORK set.
                    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

                    if (wasShowingOfflineOverlay) {
                        // Overlay was showing — page is still loaded in WebView.
                        // Remove overlay, reload current page fresh.
                        runOnUiThread(() -> {
                            removeOfflineOverlay();
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Toast.makeText(MainActivity.this,
                                        "📶 Connected — reloading...",
                                        Toast.LENGTH_SHORT).show();
                                // Reload current page so server returns fresh data
                                String currentUrl = webView.getUrl();
                                if (currentUrl != null) {
                                    String basePart = currentUrl.contains("?")
                                            ? currentUrl.substring(0, currentUrl.indexOf('?'))
                                            : currentUrl;
                                    // Marks the current page's base URL so the reload that follows
                                    // skips the saved copy in shouldInterceptRequest.
                                    pendingFreshFetch.add(basePart);
                                }
                                isManualRefresh = true;
                                reloadCurrentPage();
                            }, 600);
                        });
                    } else if (isServingFromCache) {
                        // WebView was showing a cached page
                        isServingFromCache = false;
                        Toast.makeText(MainActivity.this,
                                "📶 Connected — refreshing...",
                                Toast.LENGTH_SHORT).show();
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            resetConnectionStates();
                            reloadCurrentPage();
                        }, 800);
                    }

                } else {
                    // ── OFFLINE: Connection lost ─────────────────────────────
                    String currentUrl = webView.getUrl();
                    if (currentUrl != null && currentUrl.startsWith("https://")) {
                        // Only https URLs are remembered, so an error page shown as data: or
                        // about:blank never becomes the page to restore.
                        lastLoadedUrl = currentUrl;
                        saveSession();
                    }

                    // A page fully loaded from the server stays visible under an overlay. A
                    // half-loaded page, or one already showing from the cache, is replaced by the
                    // best saved copy.
                    if (isPageFinishedLoading && !isServingFromCache
                            && currentUrl != null && currentUrl.startsWith("https://")) {
                        // ── SCENARIO A: Page is loaded (server content) ──────
                        // WebView is still alive. Inject a JS blocking overlay.
                        // User stays on the page; the overlay is removed
                        // when connectivity returns.
                        runOnUiThread(() -> injectOfflineOverlay());
                        updateOfflineBanner();
                    } else {
                        // ── SCENARIO B: Page not yet loaded or already cache ──
                        // Try the last page's cache first, then best available
                        if (hasValidCache(lastLoadedUrl)) {
                            loadPageFromCache(lastLoadedUrl);
                        } else {
                            loadBestOfflinePage();
                        }
                    }
                }
            }
        };

        // Registered at runtime here; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter);
    }

    // =========================================================================
    //  SESSION PERSISTENCE
    // =========================================================================
    private void saveSession() {
        // Writes the URL and activity time in one edit and the cookies in a second edit, stored
        // under both cookie keys. Any exception is ignored.
        try {
            sessionPrefs.edit()
                    .putString(KEY_LAST_URL, lastLoadedUrl)
                    .putLong(KEY_LAST_ACTIVE, System.currentTimeMillis())
                    .apply();

            CookieManager cm = CookieManager.getInstance();
            // getCookie returns null when no cookie is set, and in that case the previously saved
            // cookies stay.
            String cookies = cm.getCookie(lastLoadedUrl);
            if (cookies != null) {
                sessionPrefs.edit()
                        .putString(KEY_SESSION_COOKIES, cookies)
                        .putString(KEY_WORKER_COOKIES, cookies)
                        .apply();
            }
        } catch (Exception ignored) {}
    }

    private void restoreSession() {
        // Restores only a session that was active within the last 30 minutes (1,800,000 ms). A
        // missing KEY_LAST_ACTIVE reads as 0 and counts as too old; in that case the login page
        // loads.
        String savedUrl     = sessionPrefs.getString(KEY_LAST_URL, null);
        String savedCookies = sessionPrefs.getString(KEY_SESSION_COOKIES, null);
        long   lastActive   = sessionPrefs.getLong(KEY_LAST_ACTIVE, 0);
        boolean tooOld      = (System.currentTimeMillis() - lastActive) > 30 * 60 * 1000;

        if (savedUrl != null && !savedUrl.isEmpty() && !tooOld) {
            lastLoadedUrl = savedUrl;
            if (savedCookies != null) {
                CookieManager cm = CookieManager.getInstance();
                // getCookie's "a=1; b=2" holds several cookies; setCookie takes one at a time
                for (String cookie : savedCookies.split(";")) cm.setCookie(savedUrl, cookie.trim());
                // Writes the restored cookies to storage before the load that uses them.
                cm.flush();
            }
            webView.loadUrl(savedUrl);
        } else {
            webView.loadUrl(LOGIN_URL);
        }
    }


    private void checkAndRequestNotificationPermission() {
        // On the first run the current time is stored as the install time.
        long installTime = sessionPrefs.getLong(KEY_APP_INSTALL_TIME, 0);
        if (installTime == 0) {
            installTime = System.currentTimeMillis();
            sessionPrefs.edit()
                    .putLong(KEY_APP_INSTALL_TIME, installTime)
                    .apply();
        }

        boolean hasBeenAsked = sessionPrefs.getBoolean(
                KEY_NOTIFICATION_PERMISSION_ASKED, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13+ an explanatory dialog comes before the system prompt. Either button
            // records that the question was asked, so the dialog never appears again.
            if (!hasBeenAsked && !hasNotificationPermission()) {
                new AlertDialog.Builder(this,
                        androidx.appcompat.R.style.Theme_AppCompat_Dialog)
                        .setTitle("Enable Notifications")
                        .setMessage("Stay updated with exam reminders, new materials, "
                                + "and important announcements.")
                        .setPositiveButton("Allow", (dialog, which) -> {
                            sessionPrefs.edit()
                                    .putBoolean(KEY_NOTIFICATION_PERMISSION_ASKED, true)
                                    .apply();
                            multiplePermissionsLauncher.launch(
                                    new String[]{ Manifest.permission.POST_NOTIFICATIONS });
                        })
                        .setNegativeButton("Not Now", (dialog, which) -> {
                            sessionPrefs.edit()
                                    .putBoolean(KEY_NOTIFICATION_PERMISSION_ASKED, true)
                                    .apply();
                            Toast.makeText(this,
                                    "You can enable notifications later in Settings",
                                    Toast.LENGTH_LONG).show();
                        })
                        .setCancelable(false)
                        .show();
            }
        } else {
            // Before Android 13 notifications need no runtime permission, so only the asked flag
            // is set.
            if (!hasBeenAsked) {
                sessionPrefs.edit()
                        .putBoolean(KEY_NOTIFICATION_PERMISSION_ASKED, true)
                        .apply();
            }
        }
    }

    /**
     * Below Android 13 there is no runtime permission, so this reports granted.
     */
    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Opens the app's system settings page through a package: URI.
     */
    private void showNotificationSettingsDialog() {
        new AlertDialog.Builder(this,
                androidx.appcompat.R.style.Theme_AppCompat_Dialog)
                .setTitle("Notifications Disabled")
                .setMessage("You won't receive important exam and material updates. "
                        + "Enable in Settings to stay informed.")
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                })
                .setNegativeButton("Later", null)
                .show();
    }
    /**
     * The first call launches the system request if the permission is not granted yet. Any later
     * call for the same permission during this activity's life shows the settings dialog instead.
     */
    private void requestPermissionContextual(String permission, String explanation) {
        if (permissionRequested.getOrDefault(permission, false)) {
            showPermissionRationaleDialog(permission, explanation);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            permissionRequested.put(permission, true);
            singlePermissionLauncher.launch(permission);
        }
    }

    private void showPermissionRationaleDialog(String permission, String explanation) {
        new AlertDialog.Builder(this,
                androidx.appcompat.R.style.Theme_AppCompat_Dialog)
                .setTitle("Permission Required")
                .setMessage(explanation)
                .setPositiveButton("Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showPermissionRationale() {
        Toast.makeText(this,
                "Permission denied. Some features may not work properly.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Android 13+ checks READ_MEDIA_IMAGES only; earlier versions check READ_EXTERNAL_STORAGE.
     */
    private boolean hasFileUploadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    // =========================================================================
    //  SPLASH SCREEN — connection-quality aware
    // =========================================================================
    private void setupSplashScreen() {
        // Looks up the splash views, starts the logo spin and schedules status messages at the dot
        // delay, 3 s, 6 s and 10 s. Each message appears only if the splash is still visible at
        // that moment.
        splashLogo        = findViewById(R.id.splashLogo);
        splashStatus      = findViewById(R.id.splashStatus);
        splashDotsContainer = findViewById(R.id.splashDotsContainer);
        splashDot1        = findViewById(R.id.splashDot1);
        splashDot2        = findViewById(R.id.splashDot2);
        splashDot3        = findViewById(R.id.splashDot3);

        animateSplashLogo();

        // Map connection quality to dot-reveal delay
        int dotsDelay;
        // The slower the link, the sooner the loading dots appear: 500 ms on POOR or NONE, 1,500
        // ms on EXCELLENT.
        switch (getConnectionQuality()) {
            case POOR:      dotsDelay = 500;  break;
            case MODERATE:  dotsDelay = 800;  break;
            case GOOD:      dotsDelay = 1000; break;
            case EXCELLENT: dotsDelay = 1500; break;
            default:        dotsDelay = 500;  break;
        }

        slowConnectionRunnable = () -> {
            if (splashScreen != null && splashScreen.getVisibility() == View.VISIBLE) {
                showSplashDots();
                updateSplashStatus("Loading...");
            }
        };
        splashHandler.postDelayed(slowConnectionRunnable, dotsDelay);

        splashHandler.postDelayed(() -> {
            if (splashScreen != null && splashScreen.getVisibility() == View.VISIBLE)
                updateSplashStatus("Almost there...");
        }, 3000);

        splashHandler.postDelayed(() -> {
            if (splashScreen != null && splashScreen.getVisibility() == View.VISIBLE) {
                updateSplashStatus("Still loading...");
                accelerateSplashDots();
            }
        }, 6000);

        splashHandler.postDelayed(() -> {
            if (splashScreen != null && splashScreen.getVisibility() == View.VISIBLE)
                updateSplashStatus("Taking longer than usual...");
        }, 10000);
    }

    /**
     * One full turn every 2 s, repeating until stopSplashAnimations cancels it.
     */
    private void animateSplashLogo() {
        if (splashLogo == null) return;
        logoRotationAnim = ObjectAnimator.ofFloat(splashLogo, "rotation", 0f, 360f);
        logoRotationAnim.setDuration(2000);
        logoRotationAnim.setRepeatCount(ObjectAnimator.INFINITE);
        logoRotationAnim.setInterpolator(new LinearInterpolator());
        logoRotationAnim.start();
    }

    /**
     * Uses the same staggered pulse as the loading overlay dots.
     */
    private void showSplashDots() {
        if (splashDotsContainer == null) return;
        splashDotsContainer.setVisibility(View.VISIBLE);
        splashDot1Anim = makeDotAnim(splashDot1, 0);
        splashDot2Anim = makeDotAnim(splashDot2, 200);
        splashDot3Anim = makeDotAnim(splashDot3, 400);
    }

    /**
     * After 6 s of waiting, shortens each dot pulse from 600 ms to 300 ms.
     */
    private void accelerateSplashDots() {
        if (splashDot1Anim != null) splashDot1Anim.setDuration(300);
        if (splashDot2Anim != null) splashDot2Anim.setDuration(300);
        if (splashDot3Anim != null) splashDot3Anim.setDuration(300);
    }

    private void updateSplashStatus(String message) {
        if (splashStatus != null) {
            splashStatus.setVisibility(View.VISIBLE);
            splashStatus.setText(message);
        }
    }

    private void stopSplashAnimations() {
        if (splashDot1Anim   != null) splashDot1Anim.cancel();
        if (splashDot2Anim   != null) splashDot2Anim.cancel();
        if (splashDot3Anim   != null) splashDot3Anim.cancel();
        if (logoRotationAnim != null) logoRotationAnim.cancel();
        if (slowConnectionRunnable != null)
            splashHandler.removeCallbacks(slowConnectionRunnable);
        // Empties the whole splash handler. That is why hideSplashScreen calls this before it
        // posts its own delayed fade on the same handler.
        splashHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns early once the splash is hidden. The WebView becomes visible and isInitialLoad turns
     * false only after the quality-based delay plus the 300 ms fade.
     */
    private void hideSplashScreen() {
        if (splashScreen == null || splashScreen.getVisibility() != View.VISIBLE) return;
        stopSplashAnimations();

        long delay = getSplashHideDelay();

        splashHandler.postDelayed(() -> {
            if (splashScreen == null) return;
            splashScreen.animate().alpha(0f).setDuration(300)
                    .withEndAction(() -> {
                        if (splashScreen != null) splashScreen.setVisibility(View.GONE);
                        if (webView != null) webView.setVisibility(View.VISIBLE);
                        isInitialLoad = false;
                    }).start();
        }, delay);
    }

    // =========================================================================
    //  LOADING OVERLAY + PROGRESS BAR
    // =========================================================================
    private void showLoading() {
        // Does nothing during full-screen video. Any running fade is cancelled and alpha reset to
        // 1, so the overlay never appears half-faded.
        runOnUiThread(() -> {
            if (loadingOverlay != null && !isFullScreen) {
                isPageLoading = true;
                loadingOverlay.animate().cancel();
                loadingOverlay.setAlpha(1f);
                loadingOverlay.setVisibility(View.VISIBLE);
                startDotAnimations();
                // ── Start progress bar animation ──────────────────────
                startOverlayProgress();
            }
        });
    }

    /**
     * Empties loadingHandler, where the delayed hides wait. If the overlay is showing, the bar
     * runs to 100 and the overlay fades out; otherwise only the bar and the flags are reset. It
     * also stops a pull-to-refresh spinner.
     */
    private void hideLoading() {
        runOnUiThread(() -> {
            loadingHandler.removeCallbacksAndMessages(null);
            if (loadingOverlay != null && isPageLoading) {
                // Jump to 100% then fade out
                finishOverlayProgress(() ->
                        loadingOverlay.animate().alpha(0f).setDuration(300)
                                .withEndAction(() -> {
                                    if (loadingOverlay != null)
                                        loadingOverlay.setVisibility(View.GONE);
                                    resetOverlayProgress();
                                    isPageLoading  = false;
                                    isNavigating   = false;
                                }).start()
                );
                // The dots stop at once while the bar and the fade are still running.
                stopDotAnimations();
            } else {
                resetOverlayProgress();
                isPageLoading = false;
                isNavigating  = false;
            }
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    // ── Start overlay progress: animate from 0 → 85% quickly, then hold ─────
    private void startOverlayProgress() {
        // Steps on progressHandler, moving fast at first and slowing near 85, where it stops until
        // finishOverlayProgress takes over.
        if (overlayProgressBar == null) return;

        // Reset
        overlayProgressBar.setProgress(0);
        overlayProgressBar.setVisibility(View.VISIBLE);

        // Steps get smaller and slower as the bar approaches 85%
        progressRunnable = new Runnable() {
            // Each runnable keeps its own position, so every startOverlayProgress call starts
            // again from 0.
            int current = 0;
            @Override
            public void run() {
                if (overlayProgressBar == null) return;
                // Worked timing: +5 every 40 ms up to 15, +3 every 80 ms up to 42, +2 every 120 ms
                // up to 66, then +1 every 200 ms up to 85. That is 3×40 + 9×80 + 12×120 + 19×200
                // ms, about 6.1 s in all.
                if (current < 85) {
                    int increment = (current < 15) ? 5 :
                            (current < 40) ? 3 :
                                    (current < 65) ? 2 : 1;
                    long delay    = (current < 15) ? 40 :
                            (current < 40) ? 80 :
                                    (current < 65) ? 120 : 200;
                    current += increment;
                    overlayProgressBar.setProgress(current);
                    progressHandler.postDelayed(this, delay);
                }
            }
        };
        // Posted without a delay, so the first step, 0 to 5, runs on the next pass of the main
        // loop.
        progressHandler.post(progressRunnable);
    }

    // ── Finish: quickly animate to 100, then run callback ─────────────────
    private void finishOverlayProgress(Runnable onDone) {
        // Stops the stepping runnable so it can't move the bar after the finishing animation has
        // started.
        progressHandler.removeCallbacksAndMessages(null);
        if (overlayProgressBar == null) {
            if (onDone != null) onDone.run();
            return;
        }
        // Animates from wherever the bar stopped: for example from 42 to 100 in 180 ms,
        // decelerating.
        final int start = overlayProgressBar.getProgress();
        ObjectAnimator anim = ObjectAnimator.ofInt(overlayProgressBar, "progress", start, 100);
        anim.setDuration(180);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(android.animation.Animator a) {
                if (onDone != null) onDone.run();
            }
        });
        anim.start();
    }

    private void resetOverlayProgress() {
        progressHandler.removeCallbacksAndMessages(null);
        if (overlayProgressBar != null) {
            overlayProgressBar.setProgress(0);
            overlayProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void startDotAnimations() {
        dot1Anim = makeDotAnim(dot1, 0);
        dot2Anim = makeDotAnim(dot2, 200);
        dot3Anim = makeDotAnim(dot3, 400);
    }

    private void stopDotAnimations() {
        if (dot1Anim != null) dot1Anim.cancel();
        if (dot2Anim != null) dot2Anim.cancel();
        if (dot3Anim != null) dot3Anim.cancel();
    }

    /**
     * Returns null for a missing view, which the stop methods allow for. Each dot pulses its alpha
     * between 0.3 and 1 over 600 ms, back and forth without end, starting after its stagger delay.
     */
    private ObjectAnimator makeDotAnim(View dot, int delay) {
        if (dot == null) return null;
        ObjectAnimator a = ObjectAnimator.ofFloat(dot, "alpha", 0.3f, 1.0f);
        a.setDuration(600);
        a.setStartDelay(delay);
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.setRepeatMode(ObjectAnimator.REVERSE);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.start();
        return a;
    }

    // =========================================================================
    //  TIMEOUT HANDLING — adapts to cellular quality
    // =========================================================================
    private void startTimeout(String url) {
        // Replaces any pending timeout. The runnable keeps this url and acts only if no
        // onPageFinished has cleared hasPageStarted and no video is in full screen.
        cancelTimeout();
        timeoutRunnable = () -> {
            if (hasPageStarted && !isFullScreen) handleTimeout(url);
        };
        // The delay is read when the timeout is scheduled, for example 35 s on 3G.
        timeoutHandler.postDelayed(timeoutRunnable, getAdjustedTimeout());
    }

    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /**
     * While retries remain and the load was not a manual refresh, it stops the load and tries
     * again after 1.5 s, or falls back to a saved page if the connection dropped in the meantime.
     * After the third retry, the next timeout shows the offline page or a timeout error page.
     */
    private void handleTimeout(String url) {
        runOnUiThread(() -> {
            if (connectionRetryCount < MAX_RETRY && !isManualRefresh) {
                connectionRetryCount++;
                Toast.makeText(this,
                        "Slow connection (" + getNetworkDescription()
                                + "), retrying (" + connectionRetryCount + "/"
                                + MAX_RETRY + ")",
                        Toast.LENGTH_SHORT).show();
                webView.stopLoading();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (isConnected()) webView.loadUrl(url);
                    else loadBestOfflinePage();
                }, 1500);
            } else {
                hideLoading();
                if (!isConnected()) {
                    loadBestOfflinePage();
                } else {
                    loadErrorPage("Connection timed out. Network: "
                            + getNetworkDescription(), url, WebViewClient.ERROR_TIMEOUT);
                }
            }
        });
    }

    // =========================================================================
    //  ERROR HANDLING
    // =========================================================================
    private void loadErrorPage(String message, String failingUrl, int errorCode) {
        // Clears the loading flags and the cache mode. If offline with a saved copy of the failing
        // URL, that copy is shown; otherwise the generated error page is shown.
        runOnUiThread(() -> {
            cancelTimeout();
            isPageLoading = false;
            isNavigating  = false;
            webView.stopLoading();
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            boolean nowConnected = isConnected();
            if (!nowConnected && hasValidCache(failingUrl)) {
                loadPageFromCache(failingUrl);
            } else {
                String html = getErrorHtml(message, failingUrl, errorCode);
                // The error page is loaded with a null base URL; its buttons work through
                // AndroidInterface.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
            hideLoading();
        });
    }

    // =========================================================================
    //  WEBVIEW SETUP
    // =========================================================================
    private void setupWebView() {
        // Configures the single WebView: settings, cookies, user agent, long-press menu, the
        // request client and the chrome client. Called once from onCreate, after the bridge is
        // added.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDatabaseEnabled(true);

        // Page-level offline caching is handled by the custom cache system.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(0xFF0F172A);

        // Overscroll disabled (no glow/gap at the top during pull-to-refresh)
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // The appended token is the same one backgroundRefreshCache and preloadImportantPages
        // send, so every request carries the same user agent.
        String ua = settings.getUserAgentString();
        settings.setUserAgentString(ua + " SampleApp/1.0");

        // Long-press
        webView.setOnLongClickListener(v -> {
            // A long-press on a link opens the options dialog. Returning true for every long-press
            // also stops WebView's own long-press handling.
            WebView.HitTestResult result = webView.getHitTestResult();
            int type = result.getType();
            if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE
                    || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                String extra = result.getExtra();
                if (extra != null) {
                    // Skip Google OAuth links — never trigger the link options dialog for them
                    if (extra.contains("accounts.google.com")) return true;
                    showLinkOptionsDialog(extra);
                }
            }
            return true;
        });

        // shouldInterceptRequest runs on a WebView background thread, so it changes only flags and
        // posts view work with runOnUiThread. The other callbacks run on the UI thread.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {

                // ── Only intercept GET navigation, not POST ──────────────
                // POST = exam submit, login, save — mark the target as
                // needing a fresh fetch and let it go straight to network.
                if (!request.isForMainFrame()) return null;
                // A main-frame request that is not a GET is a form submission. Its base URL is
                // marked for a fresh fetch and opens the 8 s POST window, and the request itself
                // goes to the network untouched.
                String method = request.getMethod();
                if (method != null && !method.equalsIgnoreCase("GET")) {
                    // Set the freshness window so the NEXT page after this POST
                    // is always fetched live regardless of pendingFreshFetch state.
                    // Use same getBaseUrl so query params don't break the match.
                    String postBase = getBaseUrl(request.getUrl().toString());
                    lastPostBaseUrl = postBase;
                    lastPostTime    = System.currentTimeMillis();
                    pendingFreshFetch.add(postBase);
                    Log.d("SmartCache", "POST detected → marking fresh-required: " + postBase);
                    return null;
                }

                String url = request.getUrl().toString();

                // Requests for other hosts, data: or blob: content, and action URLs such as
                // submits, logout, saves and downloads are never answered from the saved copies.
                if (!url.startsWith(BASE_URL)) return null;
                if (url.contains("data:") || url.contains("blob:")) return null;
                if (isActionUrl(url)) return null;

                // Read once so that every branch below works from the same connectivity reading.
                boolean online = isConnected();

                // ── POST-REDIRECT GET ───
                // After a POST (submit/save/exam end) the window is active
                // and the base URL matches — skip cache, force LOAD_NO_CACHE
                // and go straight to network so the user sees fresh content.
                // Use getBaseUrl() so query params don't break the equality check.
                String baseUrl = getBaseUrl(url);
                // Example: after a POST to exams.php at time 0, a GET of exams.php?id=7 at 3 s is
                // fetched fresh through the set or the window. At 9 s only a set entry that is
                // still present would make it fresh.
                boolean targetIsPostPage = pendingFreshFetch.contains(baseUrl);
                if (!targetIsPostPage && System.currentTimeMillis() - lastPostTime < POST_FRESHNESS_WINDOW_MS
                        && baseUrl.equals(lastPostBaseUrl)) {
                    targetIsPostPage = true;
                }

                // Uses up the set entry. After the network load, a background fetch stores the
                // post-submit version of the page in the cache.
                if (targetIsPostPage) {
                    pendingFreshFetch.remove(baseUrl);
                    Log.d("SmartCache", "POST-redirect GET → LOAD_NO_CACHE: " + url);

                    // Set cacheMode LOAD_NO_CACHE on UI thread so
                    // WebView goes straight to network
                    runOnUiThread(() ->
                            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE));

                    if (online) {
                        new Thread(() -> backgroundRefreshCache(url)).start();
                    }
                    return null;
                }

                // URL has action query params (id_token, success, etc.)
                // These are dynamic pages — never serve from cache.
                if (hasActionQueryParam(url)) {
                    Log.d("SmartCache", "Action param detected → fetching fresh: " + url);
                    // The query is stripped before the background fetch, so the cache entry holds
                    // the plain page.
                    if (online) {
                        // Background update for next time
                        new Thread(() -> backgroundRefreshCache(getBaseUrl(url))).start();
                    }
                    return null; // let network handle it
                }

                // A manual refresh skips the instant cache serve below, but offline it still gets
                // the saved copy.
                boolean hasCache = hasValidCache(url);
                boolean isPullRefresh = isManualRefresh;

                // ── Offline but have cache — serve immediately ────────────
                if (!online) {
                    // Offline with a valid entry: the page is answered from disk, and
                    // lastLoadedUrl and the banner are updated on the UI thread.
                    if (hasCache) {
                        isServingFromCache = true;
                        runOnUiThread(() -> {
                            lastLoadedUrl = url;
                            hideLoading();
                            updateOfflineBanner();
                        });
                        // Served straight from disk, so this page never reaches the server.
                        return buildCacheResponse(url);
                    } else {
                        // Offline + no cache — show overlay
                        runOnUiThread(() -> {
                            // A page that has finished loading keeps its content under the
                            // overlay; otherwise the no-cache screen replaces it.
                            if (isPageFinishedLoading) {
                                injectOfflineOverlay();
                            } else {
                                showOfflineNoCache();
                            }
                        });
                        // Return an empty response so WebView doesn't show its own error
                        return buildNoInternetResponse();
                    }
                }

                // ── Online + have fresh cache + NOT a pull-refresh ─────────
                // Serve cache instantly + refresh in background
                if (hasCache && !isPullRefresh && shouldCachePage(url)) {
                    // Instant serve while online, only for cacheable pages and not during a manual
                    // refresh. isServingFromCache stays false because the page counts as current,
                    // and a background refresh 2 s later updates the saved copy.
                    WebResourceResponse cached = buildCacheResponse(url);
                    if (cached != null) {
                        isServingFromCache = false;
                        runOnUiThread(() -> {
                            lastLoadedUrl = url;
                            hideLoading();
                        });
                        // Silently refresh cache for next visit
                        new Handler(Looper.getMainLooper()).postDelayed(
                                () -> backgroundRefreshCache(url), 2000);
                        Log.d("SmartCache", "⚡ Instant cache hit (online): " + url);
                        return cached;
                    }
                }

                // ── Online + no cache OR pull-refresh — let network fetch ──
                return null;
            }

            // ── Helper: strip query and fragment from a URL ──
            private String getBaseUrl(String url) {
                if (url == null) return "";
                int q = url.indexOf('?');
                int h = url.indexOf('#');
                int cut = url.length();
                if (q > 0) cut = Math.min(cut, q);
                if (h > 0) cut = Math.min(cut, h);
                return url.substring(0, cut);
            }

            // Lowercase substring test, so a URL containing any of these words anywhere, query
            // included, bypasses the saved copies.
            private boolean isActionUrl(String url) {
                if (url == null) return false;
                String lower = url.toLowerCase();
                return lower.contains("exam_submit")
                        || lower.contains("exam_save_answer")  // autosave via fetch
                        || lower.contains("logout")
                        || lower.contains("signout")
                        || lower.contains("process_")
                        || lower.contains("/delete")
                        || lower.contains("/update")
                        || lower.contains("/save")
                        || lower.contains("download.php")
                        || lower.contains("export");
            }

            // Same list and matching as hasActionQueryParamStatic; this copy runs on the intercept
            // thread.
            private boolean hasActionQueryParam(String url) {
                if (url == null || !url.contains("?")) return false;
                String query = url.substring(url.indexOf('?') + 1).toLowerCase();
                String[] actionParams = {
                        "success=", "updated=", "saved=", "added=", "deleted=",
                        "removed=", "done=", "complete=", "error=", "msg=",
                        "message=", "status=", "result=", "changed=", "created=",
                        "submitted=", "code=", "token=", "access_token=", "id_token=",
                        "state=", "oauth=", "callback=", "session_state=", "scope=",
                        "_r=", "category=", "subject=", "filter=", "search=",
                        "q=", "page=", "sort=", "tab="
                };
                for (String param : actionParams) {
                    if (query.contains(param)) return true;
                }
                return false;
            }

            // ── Helper: build a safe empty response when offline+no cache ──
            private WebResourceResponse buildNoInternetResponse() {
                // A 200 with an empty body keeps WebView from showing its own network error page
                // while the offline screen or overlay is posted.
                byte[] data = "".getBytes();
                return new WebResourceResponse(
                        "text/html", "UTF-8", 200, "OK",
                        new HashMap<>(),
                        new ByteArrayInputStream(data));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Both overloads lead to handleUrlOverride. Returning true cancels WebView's own
                // navigation; false lets it go ahead.
                return req != null && handleUrlOverride(view, req.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return url != null && handleUrlOverride(view, url);
            }

            // The checks run in order and the first match decides. The PDF viewer and exam pages
            // load normally. Store links, logout, messaging and sign-in hosts, tel:, mailto: and
            // non-portal http(s) URLs are handled outside the WebView. Portal https links then go
            // through the duplicate check, the offline check and the cache-mode logic.
            private boolean handleUrlOverride(WebView view, String url) {

                // PDF Viewer
                if (url.contains("view_pdf.php")) {
                    return false;
                }

                // exam_submit.php JS handles it. Do NOT touch.
                if (url.contains("exam_submit.php") || url.contains("exam_save_answer.php")) {
                    return false; // Let WebView handle it
                }

                // intent:// / Google Play links
                if (url.startsWith("intent://") || url.contains("play.google.com")) {
                    try {
                        String pkg = url.replaceAll(".*id=([^&;#]+).*", "$1");
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + pkg))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        tryExternalIntent(url);
                    }
                    return true;
                }

                // This test comes before the portal-host test, so any URL containing logout or
                // signout ends the session here. Flags reset, data is wiped (biometric and FCM
                // token kept), then the login page loads.
                if (url.contains("logout") || url.contains("signout")) {
                    runOnUiThread(() -> {
                        hasShownBiometricThisSession = false;
                        isLoggedIn = false;
                        clearEverythingForLogout();

                        showLogoutNotification();

                        isServingFromCache = false;
                        webView.loadUrl(LOGIN_URL);
                    });
                    return true;
                }

                if (url.startsWith("https://wa.me/") ||
                        url.contains("whatsapp.com") ||
                        url.startsWith("whatsapp://")) {
                    tryExternalIntent(url);
                    return true;
                }

                // Sign-in hosts always open outside the app.
                if (url.contains("accounts.google.com") ||
                        url.contains("google.com/o/oauth2")) {
                    tryExternalIntent(url);
                    return true;
                }

                if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                    tryExternalIntent(url);
                    return true;
                }

                // Other sites open outside the app, away from the AndroidInterface bridge
                if (url.startsWith("http") && !isPortalUrl(url)) {
                    tryExternalIntent(url);
                    return true;
                }

                // ── Navigation deduplication (prevent double-redirect) ──
                if (url.startsWith("https://")) {
                    // Only https URLs reach the duplicate, offline and cache-mode logic; any other
                    // scheme that gets this far is left to WebView.
                    long now = System.currentTimeMillis();
                    // Example: two taps on the same link 250 ms apart load once; a tap 500 ms
                    // after the first loads again.
                    if (url.equals(lastNavigatedUrl) && now - lastNavigatedTime < NAV_DEDUP_WINDOW_MS) {
                        Log.d("NavDedup", "Ignored duplicate navigation within 400ms: " + url);
                        return true;  // Block the duplicate navigation
                    }
                    lastNavigatedUrl = url;
                    lastNavigatedTime = now;

                    // Reset page-loading flag if URL actually changed
                    if (!url.equals(webView.getUrl())) {
                        // A new destination clears isPageLoading so that onPageStarted shows the
                        // overlay for it.
                        isPageLoading = false;
                    }

                    // --- Network-aware navigation ---
                    if (!isConnected()) {
                        // OFFLINE: try cache first, then overlay — prevents Chrome connection error page
                        if (hasValidCache(url)) {
                            // Offline, WebView's own navigation is always cancelled. A saved copy
                            // is loaded separately, a loaded page gets the overlay, and otherwise
                            // the no-cache screen appears.
                            runOnUiThread(() -> loadPageFromCache(url));
                        } else if (isPageFinishedLoading) {
                            // Page is loaded — inject overlay on current page
                            runOnUiThread(() -> {
                                injectOfflineOverlay();
                                Toast.makeText(MainActivity.this, "📶 No internet — can't load new page", Toast.LENGTH_SHORT).show();
                            });
                        } else {
                            runOnUiThread(() -> showOfflineNoCache());
                        }
                        return true; // Block WebView navigation in all offline cases
                    }

                    // ── ONLINE: set NO_CACHE for this navigation when appropriate ───
                    // Normalize URLs before comparing — strip the query string.
                    if (!isInitialLoad) {
                        // Skipped until the splash is gone. Any one of a result-style query, a
                        // dirty base URL, a manual refresh or a POST in the last 8 s forces
                        // LOAD_NO_CACHE. Otherwise the overlay shows only when no saved copy will
                        // answer.
                        String baseNav = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
                        boolean hasActionParam = hasActionQueryParamStatic(url);
                        boolean isDirtyPage   = pendingFreshFetch.contains(baseNav);
                        boolean isManual      = isManualRefresh;
                        boolean hasRecentPost = System.currentTimeMillis() - lastPostTime < POST_FRESHNESS_WINDOW_MS;

                        if (hasActionParam || isDirtyPage || isManual || hasRecentPost) {
                            // → Force LOAD_NO_CACHE so WebView goes to server
                            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                            showLoading();
                        } else {
                            // → Show the spinner only if no cached copy will serve it
                            if (!hasValidCache(url)) {
                                showLoading();
                            }
                        }
                    }
                }

                // Returning false lets WebView navigate; shouldInterceptRequest then chooses
                // between the saved copy and the network.
                return false;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the start and remembers https URLs as lastLoadedUrl. It starts the
                // timeout and the overlay only for loads that will go to the network: no valid
                // saved copy, or a manual refresh.
                super.onPageStarted(view, url, favicon);
                hasPageStarted = true;
                isPageFinishedLoading = false;

                // Track last visited URL
                if (url != null && url.startsWith("https://")) {
                    lastLoadedUrl = url;
                    sessionPrefs.edit().putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply();
                }

                // Timeout only start in real load
                if (!hasValidCache(url) || isManualRefresh) {
                    startTimeout(url);
                }

                // Show loading overlay only if not from cache
                if (url != null && url.startsWith("https://") && !isPageLoading) {
                    if (!hasValidCache(url) || isManualRefresh) {
                        showLoading();
                    }
                }

                // Re-enables pull-to-refresh; after that the scroll listener keeps it enabled only
                // at the top of the page.
                runOnUiThread(() -> {
                    if (swipeRefreshLayout != null)
                        swipeRefreshLayout.setEnabled(true);
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished main frame, data: pages included. After resetting the
                // load state, in this order: logout redirect, session save, wrong-page check,
                // fingerprint prompt, FCM token send, enrollment offer, splash hide and delayed
                // script injection.
                super.onPageFinished(view, url);
                cancelTimeout();
                hasPageStarted        = false;
                isPageFinishedLoading = true;
                connectionRetryCount  = 0;
                isManualRefresh       = false; // reset after manual refresh completes

                // ── LOGOUT REDIRECT INTERCEPT ─────────────────────────────
                // Logout pages are sent back to the login page.
                if (url != null && (url.contains("/logout") || url.contains("logged-out"))) {
                    // Returns before everything below, so a logout page is never saved as the
                    // session, captured or injected. The login load that follows runs all of it.
                    view.loadUrl(LOGIN_URL);
                    return;
                }
                // ─────────────────────────────────────────────────────────

                // Track URL and save session
                if (url != null && url.startsWith("https://")) {
                    lastLoadedUrl = url;
                    // Saved on every https page, so restoreSession and the network receiver have
                    // the latest URL and cookies.
                    saveSession();
                    String baseUrl = url.contains("?")
                            ? url.substring(0, url.indexOf('?'))
                            : url;
                    // Drops the fresh-fetch mark for this page now that a load of it has finished.
                    pendingFreshFetch.remove(baseUrl); // removes exactly the entry for this URL

                    // Reset cache mode to normal after fresh page load
                    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                }

                // Verify the page actually shown matches the URL that was loaded;
                // if not, drop its cache entry and reload it fresh.
                if (url != null && url.startsWith("https://") && !isManualRefresh) {
                    // Asks the page for window.location.href; the callback gets it as a JSON
                    // string literal, hence the quote stripping. If its base differs from the
                    // finished URL's base, the content belongs to another page.
                    view.evaluateJavascript(
                            "(function(){ return window.location.href; })()",
                            value -> {
                                if (value == null) return;
                                String actual = value.replace("\"", "").trim();
                                if (actual.isEmpty() || actual.equals("null")) return;

                                // Normalise both — strip query + fragment
                                String actualBase   = actual.contains("?")
                                        ? actual.substring(0, actual.indexOf('?')) : actual;
                                if (actualBase.contains("#"))
                                    actualBase = actualBase.substring(0, actualBase.indexOf('#'));
                                String safeUrl      = url.contains("?")
                                        ? url.substring(0, url.indexOf('?')) : url;
                                if (safeUrl.contains("#"))
                                    safeUrl = safeUrl.substring(0, safeUrl.indexOf('#'));

                                // Example: a finished url of .../exams.php?id=2 and a location of
                                // .../exams.php#top both reduce to .../exams.php and pass.
                                if (!actualBase.equals(safeUrl)) {
                                    // WRONG PAGE loaded! Page redirected silently
                                    Log.w("SmartCache", "⚠ WRONG PAGE DETECTED after load! "
                                            + "Expected=[" + safeUrl + "] Actual=[" + actualBase + "] "
                                            + "— forcing fresh reload");
                                    // Deletes the entry stored under this URL's sanitized name,
                                    // then reloads with LOAD_NO_CACHE and isManualRefresh set so
                                    // the intercept goes to the network.
                                    runOnUiThread(() -> {
                                        // Delete the corrupt cache entry
                                        String fn = sanitizeFilename(url);
                                        File f = new File(getFilesDir(), CACHE_DIR + "/" + fn);
                                        if (f.exists()) {
                                            f.delete();
                                            sessionPrefs.edit()
                                                    .remove("cache_time_" + fn)
                                                    .remove("cache_url_" + fn)
                                                    .remove("cache_title_" + fn)
                                                    .apply();
                                            Log.d("SmartCache", "Deleted corrupt cache: " + fn);
                                        }
                                        // Force reload of the correct page
                                        isManualRefresh = true;
                                        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                                        webView.loadUrl(url);
                                    });
                                }
                            }
                    );
                }

                // Biometric check — on login.php once per session while not logged in,
                // if the page has email and password fields.
                if (url != null && url.contains("login.php") && !hasShownBiometricThisSession && !isLoggedIn) {
                    // The script returns a boolean, which evaluateJavascript delivers as the text
                    // "true" or "false". The prompt appears 800 ms later, and only when the page
                    // has both an email field and a password field.
                    view.evaluateJavascript(
                            "(function(){" +
                                    "var e=document.querySelectorAll('input[type=\"email\"]');" +
                                    "var p=document.querySelectorAll('input[type=\"password\"]');" +
                                    "return e.length>0&&p.length>0;" +
                                    "})()",
                            loginOffered -> {
                                if ("true".equals(loginOffered)) {
                                    hasShownBiometricThisSession = true;
                                    new Handler(Looper.getMainLooper()).postDelayed(
                                            () -> showBiometricPrompt(), 800);
                                }
                            }
                    );
                }

                // Send FCM token once per session on the first non-auth page load
                if (url != null &&
                        !url.contains("login.php") &&
                        !url.contains("register.php") &&
                        !url.contains("forgot_password.php") &&
                        url.startsWith(BASE_URL)) {
                    // The sent flag lives in preferences, so it survives app restarts until logout
                    // resets it or clear-data removes it. Without cookies for the page nothing is
                    // sent, and the next page load tries again.
                    boolean alreadySentThisSession = sessionPrefs.getBoolean(
                            "fcm_token_sent_this_session", false);

                    if (!alreadySentThisSession) {
                        // Grab cookies from whatever page we just landed on
                        String cookies = CookieManager.getInstance().getCookie(url);

                        if (cookies != null && !cookies.isEmpty()) {
                            String cachedToken = sessionPrefs.getString("fcm_token", null);

                            // With a stored token the send happens at once. Otherwise the token is
                            // fetched first, and the flag is set only when a non-empty token
                            // arrives.
                            if (cachedToken != null && !cachedToken.isEmpty()) {
                                // Fast path — token already stored, no fetch needed
                                sessionPrefs.edit()
                                        .putBoolean("fcm_token_sent_this_session", true)
                                        .putString(KEY_WORKER_COOKIES, cookies)
                                        .apply();
                                MyFirebaseMessagingService.sendTokenToServer(cachedToken, cookies);
                                Log.d("FCM", "Token sent via page-load trigger: " + url);
                            } else {
                                // Fallback path — fetch token then send
                                FirebaseMessaging.getInstance().getToken()
                                        .addOnSuccessListener(token -> {
                                            if (token != null && !token.isEmpty()) {
                                                sessionPrefs.edit()
                                                        .putString("fcm_token", token)
                                                        .putBoolean("fcm_token_sent_this_session", true)
                                                        .putString(KEY_WORKER_COOKIES, cookies)
                                                        .apply();
                                                MyFirebaseMessagingService.sendTokenToServer(token, cookies);
                                                Log.d("FCM", "Token fetched+sent via page-load");
                                            }
                                        });
                            }
                        }
                    }
                }

                // ── BIOMETRIC ENROLLMENT ON DASHBOARD LOAD ────────────────
                if (url != null && url.contains("dashboard.php")
                        && pendingBioEmail != null && !pendingBioEmail.isEmpty()
                        && !sessionPrefs.getBoolean(PREF_BIO_ENABLED, false)) {

                    // Capture locally so a second fast navigation can't double-prompt.
                    String capturedEmail    = pendingBioEmail;
                    // Clearing the fields before the delayed offer means a second fast dashboard
                    // load can't prompt twice. The offer is skipped when fingerprint login is
                    // already enabled.
                    String capturedPassword = pendingBioPassword;
                    pendingBioEmail    = null;
                    pendingBioPassword = null;

                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> offerBiometricEnrollment(capturedEmail, capturedPassword),
                            1500
                    );
                }

                // Hide splash on initial load
                if (isInitialLoad) {
                    // While isInitialLoad is still true, any finished load, error pages included,
                    // starts the splash hide and schedules the preload 2 s later.
                    // preloadImportantPages itself runs at most once per activity.
                    hideSplashScreen();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        preloadImportantPages();
                    }, 2000);
                }

                // Inject page helpers: form state saver, viewport, logout/login detectors, lazy loading
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Runs 400 ms after the finish. Each injected script guards itself with a
                    // window flag, so injecting twice into one document adds no second set of
                    // listeners.
                    if (webView != null && url != null &&
                            (url.startsWith("https://") || url.startsWith("http://"))) {

                        injectFormStateSaver();
                        injectViewportMeta();
                        injectLogoutDetector();
                        injectLoginDetector();
                        injectLazyLoading();

                        // Capture page for cache ONLY when online and page
                        // was served from network and belongs to our cachable pages list.
                        if (isConnected() && !isServingFromCache && shouldCachePage(url)) {
                            // Capture happens only while online, for cacheable pages, and when the
                            // page did not come from loadPageFromCache.
                            Log.d("SmartCache", "Capturing page for cache: " + url);
                            injectPageCapturer(url);
                        }
                    }
                }, 400);

                // Hides the overlay 200 ms after the finish; a showLoading call in between does
                // not cancel this hide.
                loadingHandler.postDelayed(() -> hideLoading(), 200);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                super.onReceivedError(view, req, err);
                // Only main-frame failures change the screen; a failed image or script is ignored.
                if (req != null && req.isForMainFrame()) {
                    int    code        = err.getErrorCode();
                    String desc        = err.getDescription() != null
                            ? err.getDescription().toString() : "";
                    String failingUrl  = req.getUrl() != null
                            ? req.getUrl().toString() : lastLoadedUrl;

                    // Stops the failed load and clears the timeout and overlay before choosing
                    // what to show.
                    view.stopLoading();
                    cancelTimeout();
                    hideLoading();

                    runOnUiThread(() -> {
                        // Offline: the saved copy, else the overlay on a loaded page, else the
                        // no-cache screen. Online: up to MAX_RETRY reloads 1.5 s apart unless the
                        // user forced the load, then the friendly error page.
                        if (!isConnected()) {
                            if (hasValidCache(failingUrl)) {
                                loadPageFromCache(failingUrl);
                            } else if (isPageFinishedLoading) {
                                injectOfflineOverlay(); // User stays on their page
                            } else {
                                showOfflineNoCache();   // Nothing cached yet show clean screen
                            }
                        } else if (!isManualRefresh &&
                                connectionRetryCount < MAX_RETRY) {
                            // Each retry counts against MAX_RETRY. If the connection is gone when
                            // the 1.5 s wait ends, the no-cache screen is shown instead.
                            connectionRetryCount++;
                            showLoading();
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (isConnected()) webView.loadUrl(failingUrl);
                                else { hideLoading(); showOfflineNoCache(); }
                            }, 1500);
                        } else {
                            loadErrorPage(getFriendlyError(code, desc), failingUrl, code);
                        }
                    });
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req,
                                            WebResourceResponse err) {
                super.onReceivedHttpError(view, req, err);
                // A main-frame status of 400 or more stops the load. Offline with a saved last
                // page, that page is shown; otherwise the error page gets the HTTP status as its
                // code, which getErrorHtml maps to an icon and a title.
                if (req != null && req.isForMainFrame()) {
                    int code = err.getStatusCode();
                    if (code >= 400) {
                        view.stopLoading();

                        // HTTP error while offline try cache
                        if (!isConnected() && hasValidCache(lastLoadedUrl)) {
                            loadPageFromCache(lastLoadedUrl);
                            return;
                        }

                        loadErrorPage(
                                getHttpError(code),
                                req.getUrl() != null
                                        ? req.getUrl().toString()
                                        : lastLoadedUrl,
                                code
                        );
                    }
                }
            }
        });

        // WEB CHROME CLIENT
        webView.setWebChromeClient(new WebChromeClient() {

            // Hides the overlay once progress passes a quality-dependent threshold
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Hides the overlay early once progress passes a threshold that is higher on
                // slower links. Example: on 3G the hide starts at 75%, on WiFi at 55%.
                if (!isPageLoading) return;

                int maxProgress;
                switch (getConnectionQuality()) {
                    case POOR:      maxProgress = 85; break;
                    case MODERATE:  maxProgress = 75; break;
                    case GOOD:      maxProgress = 65; break;
                    case EXCELLENT: maxProgress = 55; break;
                    default:        maxProgress = 70; break;
                }

                // If page is near done, finish the bar and dismiss overlay
                if (newProgress >= maxProgress) {
                    // Every qualifying progress update posts a hide; the first hideLoading to run
                    // empties the queue of the others.
                    loadingHandler.postDelayed(() -> hideLoading(), 120);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only JavaScript errors are logged; the default handling still runs for every
                // level.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.e("WebViewJS", consoleMessage.message());
                }
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                enterFullScreen(view, callback);
            }

            @Override
            public void onHideCustomView() {
                exitFullScreen();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true tells WebView the app will resolve the JsResult. showNativeDialog
                // confirms or cancels it, or cancels it at once when the activity is finishing.
                showNativeDialog("Alert", message, "OK", null, result);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                showNativeDialog("Confirm", message, "OK", "Cancel", result);
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, JsPromptResult result) {
                // OK returns the typed text, while Cancel or the back key cancels, so the page's
                // prompt() call always gets an answer.
                EditText input = new EditText(MainActivity.this);
                input.setText(defaultValue);
                input.setTextColor(0xFFFFFFFF);
                new AlertDialog.Builder(MainActivity.this,
                        androidx.appcompat.R.style.Theme_AppCompat_Dialog)
                        .setTitle("Input")
                        .setMessage(message)
                        .setView(input)
                        .setPositiveButton("OK", (d, w) -> result.confirm(input.getText().toString()))
                        .setNegativeButton("Cancel", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel())
                        .create().show();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> callback, FileChooserParams params) {
                // If a previous callback is still pending, invalidate it first
                if (filePathCallback != null) {
                    // WebView waits for each callback to be answered, so one left from an earlier
                    // request is answered with null before the new one is stored.
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }

                // Without a read permission, the request is parked in filePathCallback and
                // pendingFileChooserParams, and fileUploadPermissionLauncher finishes it.
                if (!hasFileUploadPermission()) {
                    filePathCallback = callback;
                    pendingFileChooserParams = params;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        fileUploadPermissionLauncher.launch(new String[]{
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO,
                                Manifest.permission.READ_MEDIA_AUDIO
                        });
                    } else {
                        fileUploadPermissionLauncher.launch(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        });
                    }
                    return true;
                }
                filePathCallback = callback;
                try {
                    fileChooserLauncher.launch(params.createIntent());
                    return true;
                } catch (Exception e) {
                    // Clears the callback and returns false to tell WebView the chooser did not
                    // open.
                    filePathCallback = null;
                    return false;
                }
            }
        });
    }

    // =========================================================================
    //  HELPER UI METHODS
    // =========================================================================
    private void showLinkOptionsDialog(String url) {
        // Safety check guard to prevent crash if activity is finishing or destroyed
        if (isFinishing() || isDestroyed()) return;

        // Three actions: open in an external app, copy the link to the clipboard, or share it
        // through the system chooser.
        new AlertDialog.Builder(this,
                androidx.appcompat.R.style.Theme_AppCompat_Dialog)
                .setTitle("Link Options")
                .setItems(new String[]{"Open in Browser", "Copy Link", "Share"},
                        (dialog, which) -> {
                            switch (which) {
                                case 0: tryExternalIntent(url); break;
                                case 1:
                                    android.content.ClipboardManager clip =
                                            (android.content.ClipboardManager)
                                                    getSystemService(
                                                            Context.CLIPBOARD_SERVICE);
                                    if (clip != null)
                                        clip.setPrimaryClip(
                                                android.content.ClipData.newPlainText("URL", url));
                                    Toast.makeText(this, "Link copied", Toast.LENGTH_SHORT).show();
                                    break;
                                case 2:
                                    Intent s = new Intent(Intent.ACTION_SEND);
                                    s.setType("text/plain");
                                    s.putExtra(Intent.EXTRA_TEXT, url);
                                    startActivity(Intent.createChooser(s, "Share via"));
                                    break;
                            }
                        })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The dialog buttons resolve the JsResult: the positive button confirms, and the negative
     * button (if given) or cancelling cancels. The page's alert or confirm call waits until one of
     * these runs.
     */
    private void showNativeDialog(String title, String message, String pos,
                                  String neg, JsResult result) {
        // Safety check guard to prevent crash if activity is finishing or destroyed
        if (isFinishing() || isDestroyed()) {
            if (result != null) result.cancel();
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this,
                androidx.appcompat.R.style.Theme_AppCompat_Dialog)
                .setTitle(title).setMessage(message)
                .setPositiveButton(pos, (d, w) -> result.confirm())
                .setOnCancelListener(d -> result.cancel());
        if (neg != null) b.setNegativeButton(neg, (d, w) -> result.cancel());
        b.create().show();
    }

    /**
     * Adds a viewport meta tag only when the page has none, so pages that declare their own are
     * left alone.
     */
    private void injectViewportMeta() {
        String js = "if(!document.querySelector('meta[name=\"viewport\"]')){"
                + "var m=document.createElement('meta');"
                + "m.name='viewport';"
                + "m.content='width=device-width,initial-scale=1,maximum-scale=1';"
                + "document.getElementsByTagName('head')[0].appendChild(m);}";
        webView.evaluateJavascript(js, null);
    }

    // Intercepts clicks on logout links and hands the logout to the app.
    private void injectLogoutDetector() {
        // Listens for clicks on links whose text or href mentions logout or sign out, cancels the
        // navigation and calls completeLogout instead.
        String js =
                "(function(){" +
                        "if(window._logoutInjected)return;" +
                        "window._logoutInjected=true;" +
                        "document.addEventListener('click',function(e){" +
                        "var t=e.target.closest('a');" +
                        "if(!t||!t.href)return;" +
                        "var txt=(t.innerText||'').toLowerCase(),href=t.href.toLowerCase();" +
                        "if(txt.includes('logout')||txt.includes('sign out')||" +
                        "href.includes('logout')||href.includes('signout')){" +
                        "e.preventDefault();" +
                        "if(typeof AndroidInterface!=='undefined'){AndroidInterface.completeLogout();}" +
                        "}},false);" +
                        "})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Reports submission of any form holding an email or username field and a password field to
     * onLoginSuccess. It covers both programmatic submit(), which fires no submit event, and real
     * submit events caught in the capture phase.
     */
    private void injectLoginDetector() {
        String js =
                "(function(){" +
                        "  if(window._loginDetectorInjected) return;" +
                        "  window._loginDetectorInjected = true;" +
                        "  var _origSubmit = HTMLFormElement.prototype.submit;" +
                        "  HTMLFormElement.prototype.submit = function() {" +
                        "    var hasEmail = this.querySelector('input[type=\"email\"],input[name=\"email\"],input[name=\"username\"]');" +
                        "    var hasPwd   = this.querySelector('input[type=\"password\"]');" +
                        "    if(hasEmail && hasPwd && typeof AndroidInterface !== 'undefined') {" +
                        "      try { AndroidInterface.onLoginSuccess(); } catch(e) {}" +
                        "    }" +
                        "    return _origSubmit.apply(this, arguments);" +
                        "  };" +
                        "  document.addEventListener('submit', function(e) {" +
                        "    var f = e.target;" +
                        "    var hasEmail = f.querySelector('input[type=\"email\"],input[name=\"email\"],input[name=\"username\"]');" +
                        "    var hasPwd   = f.querySelector('input[type=\"password\"]');" +
                        "    if(hasEmail && hasPwd && typeof AndroidInterface !== 'undefined') {" +
                        "      try { AndroidInterface.onLoginSuccess(); } catch(e) {}" +
                        "    }" +
                        "  }, true);" +
                        "})()";
        webView.evaluateJavascript(js, null);
    }

    private void injectFormStateSaver() {
        // Three parts in one guarded script. Form values, except passwords, go to saveFormState on
        // change, after 1 s of typing and before unload. location.reload, non-GET form submits,
        // fetch and XHR are wrapped so any state-changing request marks its target and the current
        // page dirty. The wrapped reload reloads through location.replace with an _r= timestamp,
        // which hasActionQueryParam treats as uncacheable.
        String js = "(function(){"
                + "  if(window._formTrackerInjected) return;"
                + "  window._formTrackerInjected = true;"

                // ── 1. FORM STATE ──────────────────────────
                + "  var inputs = document.querySelectorAll('input,textarea,select');"
                + "  function saveState(){"
                + "    var d = {};"
                + "    inputs.forEach(function(i){"
                + "      if((!i.name && !i.id) || i.type==='password') return;"
                + "      var k = i.name || i.id;"
                + "      d[k] = (i.type==='checkbox'||i.type==='radio') ? i.checked : i.value;"
                + "    });"
                + "    if(typeof AndroidInterface!=='undefined')"
                + "      AndroidInterface.saveFormState(JSON.stringify(d));"
                + "  }"
                + "  inputs.forEach(function(i){"
                + "    i.addEventListener('change', saveState);"
                + "    if(i.type==='text'||i.tagName==='TEXTAREA'){"
                + "      var t;"
                + "      i.addEventListener('input',function(){clearTimeout(t);t=setTimeout(saveState,1000);});"
                + "    }"
                + "  });"
                + "  window.addEventListener('beforeunload', saveState);"

                // ── 2. CACHE INTELLIGENCE — MARK PAGE DIRTY ──────────────────
                // These hooks tell Android "this page just changed on the server.
                // You must NOT serve it from cache next time it loads."
                + "  function markDirty(targetUrl) {"
                + "    if(!targetUrl || typeof AndroidInterface === 'undefined') return;"
                + "    var base = targetUrl.split('?')[0].split('#')[0];"
                + "    var curBase = window.location.href.split('?')[0].split('#')[0];"
                + "    AndroidInterface.markPageDirty(base);"
                + "    if(base !== curBase) AndroidInterface.markPageDirty(curBase);"
                + "  }"

                // Hook 1a: location.reload() — marks the page dirty and replaces the
                // reload with a cache-busting location.replace().
                + "  (function(){"
                + "    var _origReload = location.reload.bind(location);"
                + "    location.reload = function() {"
                + "      if(typeof AndroidInterface !== 'undefined') {"
                + "        AndroidInterface.markPageDirty(window.location.href);"
                + "        setTimeout(function() {"
                + "          var h = window.location.href;"
                + "          window.location.replace(h + (h.indexOf('?')>=0?'&':'?') + '_r=' + Date.now());"
                + "        }, 80);"
                + "      } else { _origReload.apply(this, arguments); }"
                + "    };"
                + "  })();"

                // Hook 1b: HTML POST form submit (regular non-AJAX forms that navigate)
                + "  document.addEventListener('submit', function(e) {"
                + "    var form = e.target;"
                + "    var method = (form.method || 'get').toLowerCase();"
                + "    if(method !== 'get') {"
                + "      var action = form.action || window.location.href;"
                + "      markDirty(action);"
                + "    }"
                + "  }, true);"

                // Hook 2: fetch() with a non-GET method
                + "  var _fetch = window.fetch;"
                + "  window.fetch = function(input, opts) {"
                + "    var method = (opts && opts.method) ? opts.method.toUpperCase() : 'GET';"
                + "    if(method !== 'GET' && method !== 'HEAD') {"
                + "      var url = typeof input === 'string' ? input : (input.url || '');"
                + "      markDirty(url || window.location.href);"
                + "    }"
                + "    return _fetch.apply(this, arguments);"
                + "  };"

                // Hook 3: XMLHttpRequest with a non-GET method
                + "  var _open = XMLHttpRequest.prototype.open;"
                + "  XMLHttpRequest.prototype.open = function(method, url) {"
                + "    this._xhrMethod = method;"
                + "    this._xhrUrl = url;"
                + "    return _open.apply(this, arguments);"
                + "  };"
                + "  var _send = XMLHttpRequest.prototype.send;"
                + "  XMLHttpRequest.prototype.send = function() {"
                + "    var m = (this._xhrMethod || 'GET').toUpperCase();"
                + "    if(m !== 'GET' && m !== 'HEAD') {"
                + "      markDirty(this._xhrUrl || window.location.href);"
                + "    }"
                + "    return _send.apply(this, arguments);"
                + "  };"

                + "})()";
        webView.evaluateJavascript(js, null);
    }
    /**
     * Moves data-src into src as images come within 50 px of the viewport, or for all images at
     * once when IntersectionObserver is missing.
     */
    private void injectLazyLoading() {
        String js =
                "(function(){" +
                        "if(window._lazyLoadingInjected)return;" +
                        "window._lazyLoadingInjected=true;" +
                        "function loadImage(img){" +
                        "if(img.dataset.src){" +
                        "img.src=img.dataset.src;" +
                        "img.removeAttribute('data-src');}}" +
                        "var images=document.querySelectorAll('img[data-src]');" +
                        "if(images.length>0&&'IntersectionObserver' in window){" +
                        "var io=new IntersectionObserver(function(entries){" +
                        "entries.forEach(function(e){" +
                        "if(e.isIntersecting){" +
                        "loadImage(e.target);" +
                        "io.unobserve(e.target);}});}," +
                        "{rootMargin:'50px'});" +
                        "images.forEach(function(img){io.observe(img);});}" +
                        "else{images.forEach(loadImage);}" +
                        "})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * OFFLINE OVERLAY — injected when the connection drops while a page is loaded.
     * The page stays in the WebView underneath; the overlay is removed
     * by removeOfflineOverlay() when the connection returns.
     */
    private void injectOfflineOverlay() {
        // Sets wasShowingOfflineOverlay before injecting; the network receiver and onResume check
        // it to remove the overlay and reload. The script adds the overlay only once per document,
        // at the highest z-index.
        if (webView == null) return;
        wasShowingOfflineOverlay = true;
        String js =
                "(function(){" +
                        "  if(document.getElementById('_androidOfflineOverlay')) return;" +
                        "  var s = document.createElement('style');" +
                        "  s.textContent = '@keyframes _aof_spin{to{transform:rotate(360deg)}}" +
                        "  @keyframes _aof_pulse{0%,100%{opacity:.6}50%{opacity:1}}';" +
                        "  document.head.appendChild(s);" +
                        "  var o = document.createElement('div');" +
                        "  o.id = '_androidOfflineOverlay';" +
                        "  o.style.cssText = 'position:fixed;inset:0;z-index:2147483647;" +
                        "    background:rgba(15,23,42,0.93);display:flex;flex-direction:column;" +
                        "    align-items:center;justify-content:center;color:#fff;" +
                        "    font-family:system-ui,-apple-system,sans-serif;text-align:center;" +
                        "    padding:32px;backdrop-filter:blur(4px);';" +
                        "  o.innerHTML = '" +
                        "    <div style=\"font-size:60px;margin-bottom:20px;animation:_aof_pulse 2s ease infinite\">📶</div>" +
                        "    <h2 style=\"margin:0 0 10px;font-size:22px;font-weight:700\">No Internet Connection</h2>" +
                        "    <p style=\"color:#94a3b8;margin:0 0 28px;font-size:14px;line-height:1.5\">Waiting for connection to restore…<br>Your page is still here.</p>" +
                        "    <div style=\"width:36px;height:36px;border:3px solid rgba(255,255,255,0.15);" +
                        "      border-top-color:#22c55e;border-radius:50%;animation:_aof_spin 1s linear infinite\"></div>';" +
                        "  document.body.appendChild(o);" +
                        "})()";
        webView.evaluateJavascript(js, null);
    }
    /**
     * Fades the overlay over 0.3 s and removes it after 350 ms. The flag is cleared even if the
     * page no longer has an overlay.
     */
    private void removeOfflineOverlay() {
        if (webView == null) return;
        wasShowingOfflineOverlay = false;
        webView.evaluateJavascript(
                "(function(){" +
                        "  var o = document.getElementById('_androidOfflineOverlay');" +
                        "  if(!o) return;" +
                        "  o.style.transition = 'opacity 0.3s ease';" +
                        "  o.style.opacity = '0';" +
                        "  setTimeout(function(){ if(o && o.parentNode) o.parentNode.removeChild(o); }, 350);" +
                        "})()",
                null
        );
    }
    /**
     * BACKGROUND AUTO-CACHE INJECTION
     * After 1.5s captures the page HTML and sends it to savePageHtml(),
     * unless the page has navigated away from the expected URL.
     */
    private void injectPageCapturer(String url) {
        // Single quotes are escaped because the URL goes into single-quoted JavaScript strings.
        // The guard key stops a second capture in the same document. After 1.5 s the script checks
        // the page is still at the expected base URL and sends outerHTML longer than 500
        // characters to savePageHtml.
        String escapedUrl = url.replace("'", "\\'");
        String guardKey = sanitizeJsKey(escapedUrl);
        String js =
                "(function(){" +
                        "var _guardKey = '_pageCaptured_" + guardKey + "';" +
                        "if(window[_guardKey]) return;" +
                        "window[_guardKey] = true;" +
                        "var _expectedUrl = '" + escapedUrl + "';" +
                        "var _expectedBase = _expectedUrl.split('?')[0].split('#')[0];" +
                        "setTimeout(function(){" +
                        "  try {" +
                        "    var _currentBase = window.location.href.split('?')[0].split('#')[0];" +
                        "    if(_currentBase !== _expectedBase){" +
                        "      console.log('SmartCache: URL changed, skipping capture. Expected:' + _expectedBase + ' Got:' + _currentBase);" +
                        "      return;" +
                        "    }" +
                        "    var html = document.documentElement.outerHTML;" +
                        "    if(html && html.length > 500 && typeof AndroidInterface !== 'undefined'){" +
                        "      AndroidInterface.savePageHtml('" + escapedUrl + "', html);" +
                        "    }" +
                        "  } catch(e) { console.log('SmartCache capture error: ' + e); }" +
                        "}, 1500);" +
                        "})()";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Maps WebView error codes to short messages. An unlisted code uses the description with
     * "net::" stripped, or a generic line if there is no description.
     */
    private String getFriendlyError(int code, String desc) {
        switch (code) {
            case WebViewClient.ERROR_HOST_LOOKUP:          return "Server not found.";
            case WebViewClient.ERROR_CONNECT:              return "Could not connect to server.";
            case WebViewClient.ERROR_TIMEOUT:              return "Connection timed out.";
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE: return "SSL connection failed.";
            case WebViewClient.ERROR_UNKNOWN:
            case -110:
            case -324:
                return "Server closed connection.";
            case -400:                    return "Page not available offline.";
            case -106:                    return "No internet connection.";
            default:
                return (desc != null && !desc.isEmpty())
                        ? "Network error: " + desc.replace("net::", "").trim()
                        : "An unexpected error occurred.";
        }
    }

    /**
     * Codes not listed fall back by range: 502 gives "Server error (502)" and 418 gives "Error
     * (418)".
     */
    private String getHttpError(int code) {
        switch (code) {
            case 400:  return "Bad request (400).";
            case 401:  return "Session expired (401) — please log in again.";
            case 403:  return "Access forbidden (403).";
            case 404:  return "Page not found (404).";
            case 500:  return "Server error (500) — try again shortly.";
            case 503:  return "Service unavailable (503) — try again shortly.";
            default:
                return (code >= 500 ? "Server error (" : "Error (") + code + ")";
        }
    }

    // Download Handler
    private void setupDownloadListener() {
        // Each download asks for confirmation first, showing the guessed file name and the
        // formatted size.
        webView.setDownloadListener((url, userAgent, contentDisposition,
                                     mimeType, contentLength) -> {
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog)
                    .setTitle("Download File")
                    .setMessage("File: " + filename + "\nSize: " + formatFileSize(contentLength))
                    .setPositiveButton("Download",
                            (d, w) -> startDownload(url, userAgent, contentDisposition, mimeType, filename))
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    private void startDownload(String url, String userAgent, String contentDisposition,
                               String mimeType, String filename) {
        // Before Android 10, saving to the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
        // The request answers asynchronously, and the check that follows reads the state at that
        // moment; without the permission the download stops with a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requestPermissionContextual(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "Storage permission is needed to save downloaded files.");
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Storage permission required", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        try {
            // The cookie and user-agent headers come from the WebView, so the download manager's
            // request looks like the page's own request.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            request.addRequestHeader("User-Agent", userAgent);
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
            request.setTitle(filename).setDescription("Downloading...");
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saved to the public Downloads directory under the guessed name, with a system
            // notification shown during and after the download.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                // Only the latest id is kept, so downloadReceiver shows its toast only for the
                // most recent download.
                currentDownloadId = dm.enqueue(request);
                Toast.makeText(this, "Downloading " + filename, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Uses 1024-based units with one decimal: 1,536 gives "1.5 KB" and 3,145,728 gives "3.0 MB". A
     * zero or negative (unknown) length gives "Unknown size".
     */
    private String formatFileSize(long size) {
        if (size <= 0) return "Unknown size";
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
        return String.format("%.1f MB", size / (1024.0 * 1024));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SECURE BIOMETRIC AUTO-LOGIN
    // ─────────────────────────────────────────────────────────────────────────

    private void setupBiometricAuth() {
        // Only runs the migration; the prompts come later, from onPageFinished and the bridge.
        migrateLegacyBiometricCredentials();
    }

    /**
     * Migration: for any existing user who had the old plaintext "saved_password"
     * stored, encrypt it into the Keystore behind a fingerprint scan (the key works
     * only after one) and erase the plaintext.
     * A no-op if bio is disabled; if the password is already encrypted the
     * plaintext copy is just removed.
     */
    private void migrateLegacyBiometricCredentials() {
        // With biometrics off, or no legacy password, it returns early; an empty legacy value is
        // removed if biometrics are on. If an encrypted password already exists, only the
        // plaintext is dropped. Otherwise enrollment encrypts the password behind a fingerprint
        // scan.
        String legacyPass = sessionPrefs.getString(PREF_SAVED_PASS, null);
        String legacyUser = sessionPrefs.getString(PREF_SAVED_USER, null);
        boolean bioEnabled = sessionPrefs.getBoolean(PREF_BIO_ENABLED, false);

        if (!bioEnabled || legacyPass == null || legacyPass.isEmpty()) {
            // Nothing to migrate — but still clean up plaintext if it somehow exists
            if (bioEnabled && legacyPass != null)
                sessionPrefs.edit().remove(PREF_SAVED_PASS).apply();
            return;
        }
        // Already encrypted — just drop the plaintext copy
        if (sessionPrefs.getString(BIO_ENC_PASS, null) != null) {
            sessionPrefs.edit().remove(PREF_SAVED_PASS).apply();
            return;
        }

        // Encrypt the legacy password into the Keystore-backed storage. The key only works
        // after a fingerprint scan, so the enrollment prompt does it; the login page's prompt,
        // which would find no encrypted password yet, waits for the next session.
        hasShownBiometricThisSession = true;
        // The plaintext stays until enrollment succeeds; the success callback removes
        // PREF_SAVED_PASS in the same edit that stores the ciphertext.
        enrollBiometricWithCrypto(legacyUser, legacyPass);
    }

    /**
     * Show fingerprint prompt. Uses a CryptoObject from the stored Cipher
     * so the Keystore key is only unlocked with a successful biometric scan.
     */
    private void showBiometricPrompt() {
        // Needs fingerprint login enabled and both the ciphertext and the IV. If either is
        // missing, all biometric state is reset.
        if (!sessionPrefs.getBoolean(PREF_BIO_ENABLED, false)) return;

        String encPass = sessionPrefs.getString(BIO_ENC_PASS, null);
        String ivStr   = sessionPrefs.getString(BIO_ENC_IV, null);

        if (encPass == null || ivStr == null) {
            // No encrypted password stored
            Log.w("Bio", "No encrypted password found — disabling biometric");
            disableBiometricLogin();
            return;
        }

        try {
            // The decrypt cipher is set up with the saved IV. The Keystore lets it run doFinal
            // only after the prompt succeeds, which is why it goes into the CryptoObject.
            byte[] iv = Base64.decode(ivStr, Base64.NO_WRAP);
            Cipher decCipher = getBioDecryptCipher(iv);
            BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(decCipher);

            BiometricPrompt bp = new BiometricPrompt(this,
                    ContextCompat.getMainExecutor(this),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            try {
                                // Uses the cipher returned by the prompt, the one the scan
                                // unlocked. A wrong key or damaged data throws, and fingerprint
                                // login is turned off.
                                Cipher c = r.getCryptoObject().getCipher();
                                byte[] encBytes = Base64.decode(
                                        sessionPrefs.getString(BIO_ENC_PASS, ""), Base64.NO_WRAP);
                                String pass = new String(c.doFinal(encBytes), "UTF-8");
                                String user = sessionPrefs.getString(PREF_SAVED_USER, "");
                                // An empty saved username or decrypted password skips the autofill
                                // without an error.
                                if (!user.isEmpty() && !pass.isEmpty()) {
                                    autoFillCredentials(user, pass);
                                }
                            } catch (Exception e) {
                                Log.e("Bio", "Decryption failed: " + e.getMessage());
                                Toast.makeText(MainActivity.this,
                                        "Biometric error — please use password",
                                        Toast.LENGTH_SHORT).show();
                                disableBiometricLogin();
                            }
                        }

                        @Override public void onAuthenticationFailed() {
                            Toast.makeText(MainActivity.this,
                                    "Fingerprint not recognised", Toast.LENGTH_SHORT).show();
                        }

                        @Override public void onAuthenticationError(int code, CharSequence msg) {
                            // User cancellation and the "Use password" button stay silent; any
                            // other error is shown in a toast.
                            if (code != BiometricPrompt.ERROR_USER_CANCELED
                                    && code != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                                Toast.makeText(MainActivity.this,
                                        "Auth error: " + msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

            // BIOMETRIC_STRONG is required because only strong biometrics can unlock a Keystore
            // key through a CryptoObject.
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Biometric Login")
                    .setSubtitle("Verify your identity to login")
                    .setNegativeButtonText("Use password")
                    .setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build();

            bp.authenticate(info, crypto);

        } catch (Exception e) {
            // e.g. key invalidated by a new biometric enrollment — re-enroll required
            Log.e("Bio", "showBiometricPrompt error: " + e.getMessage());
            disableBiometricLogin();
            Toast.makeText(this,
                    "Biometric changed — please login with password to re-enable",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Backslashes are escaped before quotes; in the other order, the backslash added for each
     * quote would itself be doubled. Example: O'Brien becomes O\'Brien inside the single-quoted
     * literal.
     */
    private void autoFillCredentials(String username, String password) {
        if (webView == null) return;
        String safeUser = username.replace("\\", "\\\\").replace("'", "\\'");
        String safePass = password.replace("\\", "\\\\").replace("'", "\\'");

        // Fills the fields with ids email and password and reports the login through
        // onLoginSuccess. After 300 ms it submits loginForm, or the form around the email field. A
        // page without both ids is left untouched.
        String js = "(function(){"
                + "var e=document.getElementById('email');"
                + "var p=document.getElementById('password');"
                + "if(e&&p){e.value='" + safeUser + "';p.value='" + safePass + "';"
                + "if(typeof AndroidInterface!=='undefined') AndroidInterface.onLoginSuccess();"
                + "setTimeout(function(){  var f=document.getElementById('loginForm') || e.closest('form');  if(f) f.submit();},300);}"
                + "})()";

        // Sent as a script the page runs; the toast appears whether or not the page had the
        // fields.
        webView.evaluateJavascript(js, null);
        Toast.makeText(this, "Logging in with biometric...", Toast.LENGTH_SHORT).show();
    }

    private void offerBiometricEnrollment(String username, String password) {
        // Offers enrollment only when a strong biometric can be used right now; otherwise it
        // returns without showing anything.
        if (BiometricManager.from(this).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS)
            return;
        new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog)
                .setTitle("Enable Fingerprint Login?")
                .setMessage("Log in next time with just your fingerprint — no password needed.")
                .setPositiveButton("Enable", (d, w) -> enrollBiometricWithCrypto(username, password))
                .setNegativeButton("Not now", null)
                .show();
    }

    /**
     * Enrollment requires a fingerprint scan first. Creates a Keystore
     * key that only activates after biometric auth, then encrypts the password
     * with it. Plaintext password is never written to SharedPreferences.
     */
    private void enrollBiometricWithCrypto(String username, String password) {
        // Creates the key if needed, then asks for a fingerprint before encrypting, because the
        // key refuses to encrypt without that scan. Success stores the username, ciphertext and IV
        // together and removes any plaintext.
        try {
            ensureBioKeyExists();
            Cipher encCipher = getBioEncryptCipher();
            BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(encCipher);

            BiometricPrompt bp = new BiometricPrompt(this,
                    ContextCompat.getMainExecutor(this),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            try {
                                Cipher c = r.getCryptoObject().getCipher();
                                // The password is encrypted as UTF-8 bytes, and
                                // showBiometricPrompt decodes the result with UTF-8.
                                byte[] encBytes = c.doFinal(password.getBytes("UTF-8"));
                                sessionPrefs.edit()
                                        .putBoolean(PREF_BIO_ENABLED, true)
                                        .putString(PREF_SAVED_USER, username)
                                        .putString(BIO_ENC_PASS,
                                                Base64.encodeToString(encBytes, Base64.NO_WRAP))
                                        .putString(BIO_ENC_IV,
                                                Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                                        .remove(PREF_SAVED_PASS)
                                        .apply();
                                Toast.makeText(MainActivity.this,
                                        "✓ Fingerprint login enabled!", Toast.LENGTH_SHORT).show();
                                Log.d("Bio", "Biometric enrolled — password encrypted in Keystore");
                            } catch (Exception e) {
                                Log.e("Bio", "Encryption failed: " + e.getMessage());
                                Toast.makeText(MainActivity.this,
                                        "Setup failed — please try again",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override public void onAuthenticationFailed() {
                            Toast.makeText(MainActivity.this,
                                    "Fingerprint not recognised", Toast.LENGTH_SHORT).show();
                        }
                        @Override public void onAuthenticationError(int code, CharSequence msg) {
                            if (code != BiometricPrompt.ERROR_USER_CANCELED
                                    && code != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                                Toast.makeText(MainActivity.this,
                                        "Cancelled: " + msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Enable Fingerprint Login")
                    .setSubtitle("Touch sensor to save your fingerprint")
                    .setNegativeButtonText("Cancel")
                    .setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build();

            bp.authenticate(info, crypto);

        } catch (Exception e) {
            Log.e("Bio", "enrollBiometricWithCrypto error: " + e.getMessage());
            Toast.makeText(this, "Biometric setup failed: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Android Keystore helpers

    /**
     * Create the AES key in the Keystore if it doesn't already exist.
     * setUserAuthenticationRequired(true)  key cannot be used without biometric.
     * setInvalidatedByBiometricEnrollment(true)  if new fingerprint added,
     * the key is invalidated.
     */
    private void ensureBioKeyExists() throws Exception {
        // Creates an AES key for encryption and decryption with CBC and PKCS7 padding. It can be
        // used only after user authentication and becomes invalid when a new fingerprint is
        // enrolled. A key already under the alias is reused as it is.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(BIO_KEYSTORE_ALIAS)) return;

        KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(
                BIO_KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build());
        kg.generateKey();
        Log.d("Bio", "New AES key created in Android Keystore");
    }

    /**
     * No IV is supplied: the Keystore picks a random one during init, and enrollment reads it back
     * with getIV().
     */
    private Cipher getBioEncryptCipher() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        SecretKey key = (SecretKey) ks.getKey(BIO_KEYSTORE_ALIAS, null);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        return c;
    }

    /**
     * Needs the IV saved at encryption. Init throws if the key has been invalidated or deleted,
     * which showBiometricPrompt turns into a reset.
     */
    private Cipher getBioDecryptCipher(byte[] iv) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        SecretKey key = (SecretKey) ks.getKey(BIO_KEYSTORE_ALIAS, null);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return c;
    }

    /** Delete the Keystore key and clear all biometric prefs together */
    private void disableBiometricLogin() {
        // A failure while deleting is ignored so the prefs below are always cleared; the next
        // enrollment creates a new key.
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(BIO_KEYSTORE_ALIAS))
                ks.deleteEntry(BIO_KEYSTORE_ALIAS);
        } catch (Exception ignored) {}

        sessionPrefs.edit()
                .putBoolean(PREF_BIO_ENABLED, false)
                .remove(PREF_SAVED_USER)
                .remove(PREF_SAVED_PASS)   // in case old plain-text key exists
                .remove(BIO_ENC_PASS)
                .remove(BIO_ENC_IV)
                .apply();
        Log.d("Bio", "Biometric disabled — key deleted from Keystore");
    }

    /**
     * Only shows the enrollment offer; nothing is stored until a fingerprint scan succeeds.
     */
    private void enableBiometricLogin(String username, String password) {
        offerBiometricEnrollment(username, password);
    }

    // =========================================================================
    //  FULL SCREEN
    // =========================================================================
    private void enterFullScreen(View view, WebChromeClient.CustomViewCallback callback) {
        // A second custom view while one is showing is rejected at once through its own callback.
        // Otherwise the swipe layout is hidden, and the custom view fills the container with the
        // status and navigation bars hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView         = view;
        customViewCallback = callback;
        isFullScreen       = true;
        swipeRefreshLayout.setVisibility(View.GONE);
        fullScreenContainer.setVisibility(View.VISIBLE);
        fullScreenContainer.addView(customView);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Reverses enterFullScreen and tells WebView the view is gone. It does nothing when no custom
     * view is showing.
     */
    private void exitFullScreen() {
        if (customView == null) return;
        isFullScreen = false;
        fullScreenContainer.setVisibility(View.GONE);
        fullScreenContainer.removeView(customView);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        // Brings the system bars back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        customView         = null;
        customViewCallback = null;
    }

    // =========================================================================
    //  CLEAR PAGE CACHE — also wipes all cache_* entries from prefs
    // =========================================================================
    private void clearPageCache() {
        // Deletes every saved file and every cache_time_, cache_url_ and cache_title_ key, leaving
        // all other prefs alone.
        try {
            // Wipe cached HTML files
            File dir = new File(getFilesDir(), CACHE_DIR);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) file.delete();
                }
            }
            // Clean up prefs entries for deleted files
            SharedPreferences.Editor ed = sessionPrefs.edit();
            for (String key : sessionPrefs.getAll().keySet()) {
                if (key.startsWith("cache_time_")
                        || key.startsWith("cache_url_")
                        || key.startsWith("cache_title_")) {
                    ed.remove(key);
                }
            }
            ed.apply();
            Log.d("SmartCache", "Full cache cleared");
        } catch (Exception e) {
            Log.e("SmartCache", "Clear failed: " + e.getMessage());
        }
    }

    /**
     * Runs off the UI thread at startup and prunes only when the directory is larger than
     * MAX_CACHE_SIZE.
     */
    private void manageCacheSize() {
        new Thread(() -> {
            try {
                File cacheDir = new File(getFilesDir(), CACHE_DIR);
                if (cacheDir.exists()) {
                    long total = getFolderSize(cacheDir);
                    if (total > MAX_CACHE_SIZE) clearOldPageCacheFiles(cacheDir);
                }
            } catch (Exception e) {
                Log.e("CacheManager", "Cache management error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Byte total of a file, or of a whole directory tree.
     */
    private long getFolderSize(File folder) {
        long size = 0;
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) size += getFolderSize(file);
            }
        } else {
            size = folder.length();
        }
        return size;
    }

    /**
     * Deletes files older than CACHE_MAX_AGE; a file with no cache_time_ entry counts as epoch-old
     * and is deleted. Example: over the limit with files saved 2 and 9 days ago, only the 9-day
     * file goes.
     */
    private void clearOldPageCacheFiles(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        long now        = System.currentTimeMillis();

        for (File file : files) {
            String filename = file.getName();
            long cacheTime = sessionPrefs.getLong("cache_time_" + filename, 0);
            if (now - cacheTime > CACHE_MAX_AGE) {
                file.delete();
                sessionPrefs.edit()
                        .remove("cache_time_" + filename)
                        .remove("cache_url_" + filename)
                        .remove("cache_title_" + filename)
                        .apply();
            }
        }
    }

    /**
     * Logs how many files are in the cache at startup.
     */
    private void checkCacheDirectory() {
        File cacheDir = new File(getFilesDir(), CACHE_DIR);
        if (cacheDir.exists()) {
            File[] listedFiles = cacheDir.listFiles();
            int count = (listedFiles == null) ? 0 : listedFiles.length;
            Log.d("SmartCache", "Cache has " + count + " files");
        } else {
            Log.d("SmartCache", "Cache directory not yet created");
        }
    }

    // =========================================================================
    //  ERROR HTML
    // =========================================================================
    private String getErrorHtml(String message, String url, int errorCode) {
        // Only & and < in the message are escaped before it goes into the markup. The icon and
        // title switch takes both WebView error codes and HTTP statuses, because loadErrorPage
        // receives either.
        String safeMsg = message != null ? message.replace("&", "&amp;").replace("<", "&lt;") : "Unknown error";
        String netDesc  = getNetworkDescription();

        String icon, title;
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:   icon = "🌐"; title = "Server Not Found";   break;
            case WebViewClient.ERROR_TIMEOUT:       icon = "⏱️"; title = "Timed Out";           break;
            case -400:
            case -106:
                icon = "📶"; title = "No Internet";        break;
            case 401: icon = "🔒"; title = "Session Expired";   break;
            case 403: icon = "🚫"; title = "Access Forbidden";  break;
            case 404: icon = "🔍"; title = "Page Not Found";    break;
            case 500: icon = "⚠️"; title = "Server Error";      break;
            default:  icon = "❌"; title = "Something Went Wrong"; break;
        }

        // Retry calls reloadWebsite, and Exit and Clear calls exitAndClearCache, which wipes data
        // and closes the app. The page also retries one second after an online event.
        return "<!DOCTYPE html><html><head>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>"
                + "*{margin:0;padding:0;box-sizing:border-box;font-family:system-ui,-apple-system,sans-serif;}"
                + "body{background:linear-gradient(135deg,#0F172A,#1E293B);min-height:100vh;display:flex;align-items:center;justify-content:center;padding:20px;}"
                + ".card{max-width:400px;width:100%;background:rgba(30,41,59,.8);backdrop-filter:blur(10px);border:1px solid rgba(148,163,184,.1);border-radius:24px;padding:40px 24px;text-align:center;color:#fff;}"
                + ".icon{font-size:64px;margin-bottom:16px;}"
                + "h2{font-size:22px;font-weight:700;margin-bottom:12px;}"
                + "p{color:#94a3b8;font-size:14px;margin-bottom:24px;line-height:1.6;}"
                + ".error-box{background:rgba(239,68,68,.1);border:1px solid rgba(239,68,68,.2);border-radius:12px;padding:12px;margin-bottom:16px;font-size:13px;color:#fca5a5;text-align:left;}"
                + ".network-info{background:rgba(37,99,235,.1);border:1px solid rgba(37,99,235,.2);border-radius:12px;padding:12px;margin-bottom:24px;font-size:13px;color:#93c5fd;text-align:left;}"
                + ".btn{width:100%;padding:16px;border:none;border-radius:14px;font-size:16px;font-weight:600;cursor:pointer;margin-bottom:12px;transition:all .2s;}"
                + ".btn-primary{background:linear-gradient(135deg,#2563eb,#1d4ed8);color:#fff;}"
                + ".btn-secondary{background:rgba(239,68,68,.15);color:#f87171;border:1px solid rgba(239,68,68,.3);}"
                + "</style></head><body>"
                + "<div class='card'>"
                + "<div class='icon'>" + icon + "</div>"
                + "<h2>" + title + "</h2>"
                + "<p>The page could not be loaded</p>"
                + "<div class='error-box'>" + safeMsg + "</div>"
                + "<div class='network-info'>📶 Network: " + netDesc + "</div>"
                + "<button class='btn btn-primary' onclick='retry()'>⟳ Retry</button>"
                + "<button class='btn btn-secondary' onclick='exitAndClear()'>🗑️ Exit and Clear</button>"
                + "</div>"
                + "<script>"
                + "function retry(){if(typeof AndroidInterface!=='undefined')AndroidInterface.reloadWebsite();}"
                + "function exitAndClear(){if(typeof AndroidInterface!=='undefined')AndroidInterface.exitAndClearCache();}"
                + "window.addEventListener('online',function(){setTimeout(retry,1000);});"
                + "</script>"
                + "</body></html>";
    }
    /**
     * Starts a background fetch of all twelve listed pages, once per activity and only while
     * online.
     */
    private void preloadImportantPages() {
        if (!isConnected() || hasPreloadedThisSession) return;
        hasPreloadedThisSession = true;

        new Thread(() -> {
            try {
                // Waits 4 s first. If the connection dropped meanwhile, the flag is released so a
                // later call can try again.
                Thread.sleep(4000);
                // Skip if went offline during the sleep
                if (!isConnected()) {
                    Log.d("Preloader", "Skipping — went offline before preload started");
                    hasPreloadedThisSession = false;
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }

            // Build the list of pages that actually need refreshing.
            // Skip any page that was cached < 1 hour ago.
            List<String> toPreload = new ArrayList<>();
            List<String> allPages  = new ArrayList<>();
            for (String p : IMPORTANT_PAGES)    allPages.add(BASE_URL + "/" + p);
            for (String p : ALWAYS_CACHE_PAGES) allPages.add(BASE_URL + "/" + p);

            for (String pageUrl : allPages) {
                String filename = sanitizeFilename(pageUrl);
                long cacheTime  = sessionPrefs.getLong("cache_time_" + filename, 0);
                long ageMs      = System.currentTimeMillis() - cacheTime;
                // Pages saved within the last hour are skipped. Example: a page cached 20 minutes
                // ago is skipped; one cached 3 hours ago, or never, is fetched.
                if (ageMs < 60 * 60 * 1000L) {
                    Log.d("Preloader", "↷ Already fresh, skipping: " + pageUrl);
                } else {
                    toPreload.add(pageUrl);
                }
            }

            Log.d("Preloader", "Starting preload — " + toPreload.size() + " pages to cache");

            // Fetches the pages one at a time with 2 s pauses and stops when connectivity is lost
            // or the thread is interrupted. Non-200 responses and bodies of 500 characters or
            // fewer are not saved.
            for (String url : toPreload) {
                if (!isConnected()) {
                    Log.d("Preloader", "Preload paused — connection lost");
                    break;
                }
                // Skips a page a background refresh is already fetching; this loop does not add
                // its own pages to that set.
                if (backgroundRefreshInProgress.contains(url)) {
                    Log.d("Preloader", "↷ Already refreshing: " + url);
                    continue;
                }
                try {
                    String cookies = CookieManager.getInstance().getCookie(url);
                    HttpURLConnection connection = (HttpURLConnection)
                            new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(18000);
                    // The webView null check only decides between the full user agent and the bare
                    // app token.
                    final String ua = webView != null
                            ? WebSettings.getDefaultUserAgent(MainActivity.this) + " SampleApp/1.0"
                            : "SampleApp/1.0";
                    connection.setRequestProperty("User-Agent", ua);
                    if (cookies != null && !cookies.isEmpty())
                        connection.setRequestProperty("Cookie", cookies);
                    connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");

                    int code = connection.getResponseCode();
                    if (code == 200) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(
                                        connection.getInputStream(), "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line).append("\n");
                        reader.close();
                        String html = sb.toString();
                        if (html.length() > 500) {
                            savePageToCache(url, html);
                            Log.d("Preloader", "✓ Preloaded: " + url);
                        }
                    } else {
                        Log.d("Preloader", "✗ Server returned " + code + " for: " + url);
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w("Preloader", "✗ Failed: " + url + " — " + e.getMessage());
                }

                // Pause between pages — don't hammer the server
                try { Thread.sleep(2000); } catch (InterruptedException e) { break; }
            }

            Log.d("Preloader", "✓ Preload session complete");
        }).start();
    }

    // =========================================================================
    //  APP LIFECYCLE
    // =========================================================================
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Kept so onDestroy can check whether the global handler is still this activity's before
     * putting the previous one back.
     */
    private Thread.UncaughtExceptionHandler crashLogger;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // ── Crash logger ─────────────────────────────────────────────────────
        // Records any unhandled exception in SharedPreferences, then passes
        // it on to the default handler.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before super.onCreate so crashes during setup are recorded; sessionPrefs may
        // still be null then, hence the null check. The crash then goes on to the previous
        // handler, so normal crash handling continues.
        Thread.setDefaultUncaughtExceptionHandler(crashLogger = (thread, throwable) -> {
            try {
                if (sessionPrefs != null) {
                    sessionPrefs.edit()
                            .putString("last_crash", throwable.toString())
                            .putLong("crash_time", System.currentTimeMillis())
                            .apply();
                }
            } catch (Exception ignored) {}
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, throwable);
            }
        });

        // The theme must be set before super.onCreate and setContentView to apply to this
        // activity's views.
        setTheme(R.style.Theme_GalvanoEducationalPortal);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sessionPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        notificationHelper = new NotificationHelper(this);
        // Needs sessionPrefs, so it runs after the prefs are opened.
        checkAndRequestNotificationPermission();

        // Migration may open the enrollment prompt straight away.
        setupBiometricAuth();

        splashScreen = findViewById(R.id.splashScreen);
        splashScreen.setVisibility(View.VISIBLE);
        setupSplashScreen();

        loadingOverlay = findViewById(R.id.loadingOverlay);

        // ── Programmatic overlay progress bar ──────────────────────────────
        overlayProgressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        // A horizontal determinate bar built in code, tinted, 6 px tall and pinned to the top of
        // the overlay. It stays hidden until startOverlayProgress.
        overlayProgressBar.setMax(100);
        overlayProgressBar.setProgress(0);
        overlayProgressBar.setIndeterminate(false);
        overlayProgressBar.getProgressDrawable()
                .setColorFilter(new android.graphics.PorterDuffColorFilter(
                        0xFF4FA3E0,
                        android.graphics.PorterDuff.Mode.SRC_IN));
        FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 6);
        pbParams.gravity = android.view.Gravity.TOP;
        overlayProgressBar.setLayoutParams(pbParams);
        overlayProgressBar.setVisibility(View.INVISIBLE);
        if (loadingOverlay != null) loadingOverlay.addView(overlayProgressBar);
        // ───────────────────────────────────────────────────────────────────

        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);

        fullScreenContainer = findViewById(R.id.fullScreenContainer);
        offlineBanner       = findViewById(R.id.offlineBanner);
        offlineBannerText   = findViewById(R.id.offlineBannerText);
        offlineRetry        = findViewById(R.id.offlineRetry);
        // The banner's retry reloads only when online; offline it just shows a toast.
        offlineRetry.setOnClickListener(v -> {
            if (isConnected()) {
                isManualRefresh = true;
                reloadCurrentPage();
            } else {
                Toast.makeText(this, "Still offline — check your connection",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Setup swipe-to-refresh
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, android.R.color.holo_green_light));
        // A pull while online clears retries and timeouts, marks a manual refresh so the intercept
        // skips the instant cache serve, and reloads. A pull while offline stops the spinner and
        // shows the best saved page.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (isConnected()) {
                swipeRefreshLayout.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                resetConnectionStates();
                isManualRefresh       = true;
                isServingFromCache    = false;
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                showLoading();
                webView.reload();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                loadBestOfflinePage();
            }
        });
        // Pull-to-refresh starts only when the WebView can't scroll further up, so scrolling up
        // inside a long page is not taken as a refresh.
        swipeRefreshLayout.setOnChildScrollUpCallback(
                (parent, child) -> webView != null && webView.canScrollVertically(-1));

        webView = findViewById(R.id.webView);

        // Keep WebView hidden until the splash screen is dismissed after the first page load
        webView.setVisibility(View.INVISIBLE);

        // Scroll Detection
        webView.setOnScrollChangeListener((v, scrollX, scrollY, oldX, oldY) ->
                swipeRefreshLayout.setEnabled(scrollY == 0));

        // Added before any page loads, so every page, including the generated offline and error
        // pages, can call AndroidInterface.
        webView.addJavascriptInterface(new WebAppInterface(), "AndroidInterface");
        setupWebView();
        setupDownloadListener();
        setupNetworkMonitoring();
        // Acts only on currentDownloadId, so only the latest queued download produces the
        // completion toast.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == currentDownloadId) {
                    Toast.makeText(MainActivity.this,
                            "✓ Download complete", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Registered as not exported, so broadcasts from other apps do not reach it.
        ContextCompat.registerReceiver(this, downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Back Button
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first leaves full-screen video, then goes back in history, then finishes.
                // After going back while offline, the page is replaced 300 ms later by its saved
                // copy or the no-cache screen.
                if (isFullScreen) {
                    exitFullScreen();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (!isConnected()) {
                            String prevUrl = webView.getUrl();
                            if (prevUrl != null && !isServingFromCache) {
                                if (hasValidCache(prevUrl)) {
                                    loadPageFromCache(prevUrl);
                                } else {
                                    showOfflineNoCache();
                                }
                            }
                        }
                    }, 300);
                } else {
                    finish();
                }
            }
        });

        // Runs before the delayed startup load, so deepLinkHandled is set in time to stop it.
        handleDeepLink(getIntent());

        // Initial load
        String urlFromNotification = getIntent().getStringExtra("notification_url");

        checkCacheDirectory();

        // Track initial connectivity state before loadingHandler fires
        lastKnownNetworkState = isConnected();

        // Startup load, 300 ms after onCreate. Online, a portal notification URL comes first, then
        // a saved session, then the login page. Offline, the splash is hidden and the best saved
        // page shown.
        loadingHandler.postDelayed(() -> {
            // DEEP LINK PROTECTION: if handled, do NOT load login URL
            if (deepLinkHandled) return;

            boolean connected = isConnected();
            if (connected) {
                sessionPrefs.edit()
                        .putLong(KEY_LAST_ONLINE, System.currentTimeMillis())
                        .putString(KEY_CACHE_QUALITY, getNetworkDescription())
                        .apply();
                // Deliberately do NOT set LOAD_NO_CACHE here; LOAD_DEFAULT lets
                // WebView use its own cache.
                if (isPortalUrl(urlFromNotification))
                    webView.loadUrl(urlFromNotification);
                else {
                    // Only chooses between restoreSession and the login page; restoreSession reads
                    // the same key again and checks its age.
                    String saved = sessionPrefs.getString(KEY_LAST_URL, null);
                    if (saved != null && !saved.isEmpty()) restoreSession();
                    else webView.loadUrl(LOGIN_URL);
                }
            } else {
                // Offline startup hides the splash without waiting for a page to finish.
                hideSplashScreen();
                loadBestOfflinePage();
            }
            updateOfflineBanner();
        }, 300);

        // The size check runs in the background. The notification work below uses KEEP, so a new
        // activity does not restart a schedule that already exists.
        manageCacheSize();

        // Poll get_notifications.php in the background with the saved session cookies
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("portal_notifications",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(NotificationWorker.class, 15, TimeUnit.MINUTES).build());

        // Prefetch FCM token while WebView loads
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    // Stores the token early so that onPageFinished and onLoginSuccess can use the
                    // stored-token path.
                    if (token != null && !token.isEmpty()) {
                        sessionPrefs.edit().putString("fcm_token", token).apply();
                        Log.d("FCM", "Token cached at startup");
                    }
                })
                .addOnFailureListener(e ->
                                Log.w("FCM", "Token fetch failed: " + e.getMessage())
                );
    }

    @Override
    protected void onPause() {
        // Saves the session first, then pauses rendering and JavaScript timers; pauseTimers acts
        // on every WebView in the process.
        super.onPause();
        saveSession();
        if (webView != null) {
            webView.onPause();     // stops GIFs, videos, CSS animations
            webView.pauseTimers(); // pauses JS timers to reduce CPU + network usage
        }
        wasInBackground = true;
    }

    @Override
    protected void onResume() {
        // Resumes the WebView. After a stay in the background, it waits 500 ms and then checks the
        // page against the connection.
        super.onResume();
        if (webView != null) {
            webView.onResume();    // resumes all rendering
            webView.resumeTimers();// resumes JS
        }
        // The banner is refreshed on every resume, short interruptions included.
        updateOfflineBanner();

        if (wasInBackground) {
            wasInBackground = false;

            // Small delay so WebView settles after coming back from background
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (webView == null) return;
                String currentUrl = webView.getUrl();

                // A missing, blank or data: URL means no portal page is showing: reload when
                // online, otherwise show the best saved page.
                if (currentUrl == null || currentUrl.isEmpty()
                        || currentUrl.equals("about:blank")
                        || currentUrl.startsWith("data:text/html")) {
                    // Nothing real loaded yet, just reload
                    if (isConnected()) {
                        reloadCurrentPage();
                    } else {
                        loadBestOfflinePage();
                    }
                    return;
                }

                // The offline branches follow the usual order: banner for a saved page, then the
                // saved copy, then the overlay on a loaded page, then the no-cache screen.
                if (!isConnected()) {
                    // Offline
                    if (isServingFromCache) {
                        updateOfflineBanner(); // serving from cache banner 
                    } else if (hasValidCache(currentUrl)) {
                        loadPageFromCache(currentUrl);
                    } else if (isPageFinishedLoading) {
                        injectOfflineOverlay();
                    } else {
                        showOfflineNoCache();
                    }
                } else {
                    // Online — user was on offline overlay before leaving
                    // Remove it and reload fresh
                    if (wasShowingOfflineOverlay) {
                        removeOfflineOverlay();
                        // Reload current page so server returns fresh content
                        String baseUrl = currentUrl.contains("?")
                                ? currentUrl.substring(0, currentUrl.indexOf('?'))
                                : currentUrl;
                        // Marks the base URL fresh so that the reload skips the saved copy.
                        pendingFreshFetch.add(baseUrl);
                        isManualRefresh = true;
                        reloadCurrentPage();
                    }
                    // If online and NOT showing overlay page is fine, do nothing
                }
            }, 500);
        }
    }

    @Override
    protected void onStop() {
        // Saves the current https URL as the session page; any other URL leaves the saved session
        // unchanged.
        super.onStop();
        if (webView != null) {
            String url = webView.getUrl();
            if (url != null && url.startsWith("https://")) {
                lastLoadedUrl = url;
                saveSession();
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Stop all WebView activity
        if (webView != null) {
            // The blank page stops scripts and loads, and the clients are detached before
            // destroy(), so no WebView callback reaches this activity afterwards.
            webView.loadUrl("about:blank"); // ← kills JS timers, animations, fetch loops
            webView.stopLoading();
            webView.setWebChromeClient(null); // ← removes reference to Activity
            webView.setWebViewClient(null);   // ← removes reference to Activity
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        // 2. Clear all Handlers (prevents memory leaks)
        loadingHandler.removeCallbacksAndMessages(null);
        // Drops delayed loads, hides, timeouts and splash work that would otherwise run against
        // the destroyed WebView.
        timeoutHandler.removeCallbacksAndMessages(null);
        splashHandler.removeCallbacksAndMessages(null);

        // 3. Unregister receivers
        try {
            if (networkChangeReceiver != null) {
                unregisterReceiver(networkChangeReceiver);
                networkChangeReceiver = null; // ← null it so GC can collect it
            }
        } catch (Exception ignored) {}

        try {
            if (downloadReceiver != null) {
                unregisterReceiver(downloadReceiver);
                downloadReceiver = null; // ← null it
            }
        } catch (Exception ignored) {}

        // 4. Remove session cookies and flush
        CookieManager.getInstance().removeSessionCookies(null);
        // Session cookies, those without an expiry, are removed; persistent cookies stay and are
        // written to disk.
        CookieManager.getInstance().flush();

        // 5. Stop all animations prevents them holding Activity reference
        stopDotAnimations();
        stopSplashAnimations();
        cancelTimeout();

        // 6. Exit fullscreen if needed
        if (isFullScreen) exitFullScreen();

        // 7. Hand the crash handler back, so the next activity does not wrap this one's
        if (Thread.getDefaultUncaughtExceptionHandler() == crashLogger)
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        // Empties the in-memory caches and both URL sets. Pages that were marked for a fresh fetch
        // can then be answered from the saved copies again.
        super.onLowMemory();

        // Free WebView's in-memory cache immediately
        if (webView != null) {
            webView.clearCache(false); // false = keep disk cache, clear RAM only
            Log.d("Memory", "onLowMemory — freed WebView RAM cache");
        }

        // Forget background refresh and pending fresh-fetch bookkeeping
        backgroundRefreshInProgress.clear();
        pendingFreshFetch.clear();
    }

    /**
     * From TRIM_MEMORY_MODERATE clears the WebView RAM cache and background
     * refresh bookkeeping; from TRIM_MEMORY_COMPLETE also the pending fresh-fetch set.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (level >= TRIM_MEMORY_MODERATE) {
            if (webView != null) {
                // false = disk cache kept intact
                webView.clearCache(false);
            }

            backgroundRefreshInProgress.clear();

            Log.d("Memory", "onTrimMemory level=" + level);
        }

        if (level >= TRIM_MEMORY_COMPLETE) {
            pendingFreshFetch.clear();
        }
    }

    // =========================================================================
    //  JAVASCRIPT INTERFACE
    // =========================================================================
    public class WebAppInterface {

        /**
         * Bridge methods run on WebView's JavaBridge thread, not the UI thread, so anything
         * touching views or the WebView is posted with runOnUiThread. Methods that only read prefs
         * or connectivity answer directly. This reload loads lastLoadedUrl, or the login page,
         * when online and the best saved page when offline.
         */
        @JavascriptInterface
        public void reloadWebsite() {
            runOnUiThread(() -> {
                resetConnectionStates();
                isManualRefresh = true;
                if (isConnected()) {
                    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    isServingFromCache = false;
                    String url = (lastLoadedUrl != null && lastLoadedUrl.startsWith("https://"))
                            ? lastLoadedUrl : LOGIN_URL;
                    showLoading();
                    webView.loadUrl(url);
                } else {
                    loadBestOfflinePage();
                }
            });
        }

        @JavascriptInterface
        public void goBack() {
            // Falls back to the best saved page when there is no history, for example on the
            // no-cache screen.
            runOnUiThread(() -> {
                if (webView.canGoBack()) webView.goBack();
                else loadBestOfflinePage();
            });
        }


        @JavascriptInterface
        public boolean isOnline() {
            return isConnected();
        }

        @JavascriptInterface
        public String getNetworkQuality() {
            return getNetworkDescription();
        }

        @JavascriptInterface
        public void saveFormState(String json) {
            // Form values are stored per full lastLoadedUrl, query included, as the JSON string
            // the page sent.
            runOnUiThread(() ->
                    sessionPrefs.edit().putString("formState_" + lastLoadedUrl, json).apply());
        }

        @JavascriptInterface
        public String getFormState() {
            // Returns "" when nothing was saved for the current URL.
            return sessionPrefs.getString("formState_" + lastLoadedUrl, "");
        }

        @JavascriptInterface
        public void showLoadingIndicator() {
            runOnUiThread(() -> showLoading());
        }

        @JavascriptInterface
        public void showNotification(String title, String message, String extra) {
            runOnUiThread(() -> {
                if (notificationHelper != null)
                    notificationHelper.showNotification(title, message);
            });
        }

        @JavascriptInterface
        public void showNotificationWithUrl(String title, String message, String e, String url) {
            runOnUiThread(() -> {
                // Passes title, message and url to the helper.
                if (notificationHelper != null)
                    notificationHelper.showNotification(title, message, url);
            });
        }

        @JavascriptInterface
        public void exitApp() {
            runOnUiThread(() -> {
                // Clears the session keys, cookies, WebView data and the page cache, then closes
                // every activity in the task.
                clearAllSessions();
                finishAffinity();
            });
        }

        @JavascriptInterface
        public void exitAndClearCache() {
            runOnUiThread(() -> {
                // Full wipe, public saved pages included, then closes every activity in the task.
                clearEverything();
                clearPageCache();
                webView.clearCache(true);
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                finishAffinity();
            });
        }

        @JavascriptInterface
        public void completeLogout() {
            // Same reset as the logout-link path in handleUrlOverride, but the current load is
            // stopped first.
            runOnUiThread(() -> {
                hasShownBiometricThisSession = false;
                isLoggedIn = false;

                // Wipe the session, then send fresh to login
                clearEverythingForLogout();
                showLogoutNotification();

                // Stop any in-progress server navigation
                webView.stopLoading();

                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                isServingFromCache = false;
                webView.loadUrl(LOGIN_URL);
            });
        }

        @JavascriptInterface
        public void openInExternalBrowser(String url) {
            runOnUiThread(() -> tryExternalIntent(url));
        }

        // Receives page HTML from injectPageCapturer

        @JavascriptInterface
        public void savePageHtml(String pageUrl, String html) {
            // Writes the captured HTML on its own thread.
            new Thread(() -> savePageToCache(pageUrl, html)).start();
        }

        // ── PDF Viewer ────────────────────────────────────────────────
        // Called via: AndroidInterface.viewPdfInApp(id)
        @JavascriptInterface
        public void viewPdfInApp(int pdfId) {
            runOnUiThread(() -> {
                // The id is an int, so the URL is always BASE_URL/view_pdf.php?id=<number>, and
                // handleUrlOverride lets it load in the WebView.
                String url = BASE_URL + "/view_pdf.php?id=" + pdfId;
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                showLoading();
                webView.loadUrl(url);
            });
        }

        // ── PDF Download ──────────────────────────────────────────
        // Asks for confirmation, then starts the download
        @JavascriptInterface
        public void downloadPdf(String url, String filename) {
            runOnUiThread(() -> {
                new AlertDialog.Builder(MainActivity.this,
                        androidx.appcompat.R.style.Theme_AppCompat_Dialog)
                        .setTitle("Download File")
                        .setMessage("Download '" + filename + "' to your Downloads folder?")
                        .setPositiveButton("Download", (d, w) -> {
                            // Reuses startDownload with a PDF MIME type and an attachment
                            // disposition built from the given name.
                            startDownload(url,
                                    webView.getSettings().getUserAgentString(),
                                    "attachment; filename=\"" + filename + "\"",
                                    "application/pdf",
                                    filename);
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            });
        }

        // Biometric / Fingerprint Auto-Login

        @JavascriptInterface
        public boolean isBiometricEnabled() {
            return sessionPrefs.getBoolean(PREF_BIO_ENABLED, false);
        }

        /**
         * Show fingerprint prompt. On success, autofill + autosubmit.
         * Called from WebView JS.
         */
        @JavascriptInterface
        public void triggerBiometricAuth() {
            runOnUiThread(() -> showBiometricPrompt());
        }

        @JavascriptInterface
        public boolean isBiometricAvailable() {
            return BiometricManager.from(MainActivity.this)
                    .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    == BiometricManager.BIOMETRIC_SUCCESS;
        }

        /**
         * Turns biometric login off and deletes its Keystore key.
         */
        @JavascriptInterface
        public void disableBiometric() {
            runOnUiThread(() -> {
                disableBiometricLogin();
                Toast.makeText(MainActivity.this,
                        "Biometric login disabled", Toast.LENGTH_SHORT).show();
            });
        }

        @JavascriptInterface
        public String getBiometricEmail() {
            return sessionPrefs.getString(PREF_SAVED_USER, "");
        }

        @JavascriptInterface
        public void enableBiometricWithFingerprint(String username, String password) {
            // BiometricPrompt is created and started on the main thread.
            runOnUiThread(() -> enrollBiometricWithCrypto(username, password));
        }

        @JavascriptInterface
        public void setSwipeRefreshEnabled(boolean enabled) {
            // onPageStarted and the scroll listener turn pull-to-refresh back on later.
            runOnUiThread(() -> {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setEnabled(enabled);
                }
            });
        }

        // FORCE CACHE REFRESH FROM JS
        /** Reloads the page with the WebView HTTP cache bypassed for 5 seconds.
         * Bridge call: AndroidInterface.hardReload();
         */
        @JavascriptInterface
        public void hardReload() {
            runOnUiThread(() -> {
                isManualRefresh = true;
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.reload();
                // Restore cache mode after load
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (webView != null) webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                }, 5000);
            });
        }


        /**
         * Force navigate to a URL bypassing ALL WebView caches.
         * Bridge call: AndroidInterface.forceLoadFresh(url);
         */
        @JavascriptInterface
        public void forceLoadFresh(String url) {
            // The key is the base URL without query or fragment, the same form the intercept looks
            // up, and this also opens the POST window. LOAD_NO_CACHE is lifted after 8 s.
            if (url == null || url.isEmpty()) return;
            runOnUiThread(() -> {
                Log.d("SmartCache", "forceLoadFresh → bypassing all caches: " + url);
                // Strip query and fragment before using as the intercept key
                String baseUrl = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
                if (baseUrl.contains("#")) baseUrl = baseUrl.substring(0, baseUrl.indexOf('#'));
                pendingFreshFetch.add(baseUrl);
                lastPostTime = System.currentTimeMillis();
                lastPostBaseUrl = baseUrl;
                isManualRefresh = true;

                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                showLoading();
                webView.loadUrl(url);

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (webView != null) webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                }, 8000);
            });
        }

        /**
         * Mark a page as dirty (stale cache) from JavaScript.
         * Call this immediately after any POST/save/AJAX that changes server state.
         * The marked page will be force fetched fresh on the NEXT navigation
         * only then it is cleared from the set.
         * Bridge call: AndroidInterface.markPageDirty(url);
         */
        @JavascriptInterface
        public void markPageDirty(String url) {
            if (url == null || url.isEmpty()) return;
            // Normalise to the base URL so query params and fragments don't break matching
            String key = url;
            if (key.contains("?")) key = key.substring(0, key.indexOf("?"));
            if (key.contains("#")) key = key.substring(0, key.indexOf("#"));
            pendingFreshFetch.add(key);
            // Also stamp the POST-window so the very NEXT navigation is fresh.
            lastPostTime = System.currentTimeMillis();
            lastPostBaseUrl = key;
            Log.d("SmartCache", "JS markPageDirty → fresh required: " + key);
        }

        @JavascriptInterface
        public String getAppVersion() {
            return getInstalledVersion(MainActivity.this);
        }

        // ── Clear All Data ───────────────────────────────
        @JavascriptInterface
        public void clearAllData() {
            // Asks for confirmation first. It clears WebView data, cookies and saved files, then
            // every pref except the biometric ones; unlike logout, the FCM token and the cache
            // index are not kept.
            runOnUiThread(() -> {
                new AlertDialog.Builder(MainActivity.this,
                        androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle("Clear App Data")
                        .setMessage("This will delete all cached pages, cookies, login session, and browsing history. You will be logged out. Continue?")
                        .setPositiveButton("Clear Everything", (dialog, which) -> {
                            // 1. WebView internal cache
                            if (webView != null) {
                                webView.clearCache(true);
                                webView.clearHistory();
                                webView.clearFormData();
                                webView.clearSslPreferences();
                            }

                            // 2. Cookies
                            CookieManager cm = CookieManager.getInstance();
                            cm.removeAllCookies(null);
                            cm.flush();

                            // 3. Our custom page cache files
                            try {
                                File dir = new File(getFilesDir(), CACHE_DIR);
                                if (dir.exists()) {
                                    File[] files = dir.listFiles();
                                    if (files != null) for (File f : files) f.delete();
                                }
                            } catch (Exception ignored) {}

                            // 4. SharedPrefs — preserve biometric credentials
                            // so the feature still works after a clear.
                            boolean bioEnabled  = sessionPrefs.getBoolean(PREF_BIO_ENABLED, false);
                            String  bioUser     = sessionPrefs.getString(PREF_SAVED_USER, "");
                            String  bioEncPass  = sessionPrefs.getString(BIO_ENC_PASS, null);
                            String  bioEncIv    = sessionPrefs.getString(BIO_ENC_IV, null);

                            sessionPrefs.edit().clear().apply();

                            if (bioEnabled) {
                                // Restore biometric keys
                                SharedPreferences.Editor ed = sessionPrefs.edit()
                                        .putBoolean(PREF_BIO_ENABLED, true)
                                        .putString(PREF_SAVED_USER, bioUser);
                                if (bioEncPass != null) ed.putString(BIO_ENC_PASS, bioEncPass);
                                if (bioEncIv   != null) ed.putString(BIO_ENC_IV, bioEncIv);
                                ed.apply();
                            }

                            // Fresh-fetch marks and in-progress refreshes are forgotten, because
                            // the saved pages they refer to are gone.
                            pendingFreshFetch.clear();
                            backgroundRefreshInProgress.clear();

                            Toast.makeText(MainActivity.this,
                                    "✓ All data cleared", Toast.LENGTH_SHORT).show();

                            // Navigate to login with the HTTP cache bypassed so it
                            // shows a clean logged-out state.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                // The login page loads with the HTTP cache bypassed; LOAD_DEFAULT
                                // comes back 5 s later.
                                isManualRefresh = true;
                                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                                webView.loadUrl(LOGIN_URL);
                                new Handler(Looper.getMainLooper()).postDelayed(() ->
                                        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT), 5000);
                            }, 600);
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            });
        }

        // ── Check for Update ───────────────────
        // Passes the server's version response to window.onVersionCheckResult
        @JavascriptInterface
        public void checkForUpdate() {
            // Fetches on its own thread with 6 s timeouts. Only a 200 response is used, and
            // failures are only logged.
            new Thread(() -> {
                try {
                    HttpURLConnection c = (HttpURLConnection)
                            new URL(VERSION_CHECK_URL).openConnection();
                    c.setConnectTimeout(6000); c.setReadTimeout(6000);
                    if (c.getResponseCode() == 200) {
                        BufferedReader r = new BufferedReader(
                                new InputStreamReader(c.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String l;
                        while ((l = r.readLine()) != null) sb.append(l);
                        r.close();
                        // The trimmed body is inserted as the call's argument, so the server must
                        // return a JavaScript expression such as a JSON object. The call runs only
                        // when the page defines onVersionCheckResult.
                        final String js = "if(typeof window.onVersionCheckResult==='function')window.onVersionCheckResult(" + sb.toString().trim() + ");";
                        runOnUiThread(() -> {
                            if (webView != null) webView.evaluateJavascript(js, null);
                        });
                    }
                } catch (Exception e) {
                    Log.e("VersionCheck", "Failed: " + e.getMessage());
                }
            }).start();
        }

        @JavascriptInterface
        public void onLoginSuccess() {
            // Called by the login detector or the autofill script. It marks the user as logged in,
            // stores the current cookies, sends the FCM token, and reads the typed email and
            // password into memory for the enrollment offer on dashboard.php.
            runOnUiThread(() -> {
                isLoggedIn = true;
                // Save worker cookies on login success
                String cookies = CookieManager.getInstance().getCookie(lastLoadedUrl);
                // A null cookie string removes the key, since putString with null works as remove.
                sessionPrefs.edit().putString(KEY_WORKER_COOKIES, cookies).apply();

                // ── FCM: send the stored token, or fetch one first ─────
                String alreadyStored = sessionPrefs.getString("fcm_token", null);
                if (alreadyStored != null && !alreadyStored.isEmpty()) {
                    // Token exists from a previous session reuse it directly
                    MyFirebaseMessagingService.sendTokenToServer(alreadyStored, cookies);
                    Log.d("FCM", "Existing token sent to server after login");
                } else {
                    // No token yet — fetch fresh from FirebaseMessaging
                    FirebaseMessaging.getInstance().getToken()
                            .addOnSuccessListener(fcmToken -> {
                                if (fcmToken != null && !fcmToken.isEmpty()) {
                                    sessionPrefs.edit().putString("fcm_token", fcmToken).apply();
                                    MyFirebaseMessagingService.sendTokenToServer(fcmToken, cookies);
                                    Log.d("FCM", "Fresh token fetched and sent");
                                }
                            });
                }
                // Capture credentials into memory only, not SharedPrefs.
                if (webView != null) {
                    webView.evaluateJavascript(
                            "(function(){" +
                                    "var e=document.getElementById('email');" +
                                    "var p=document.getElementById('password');" +
                                    "if(e&&p) return JSON.stringify({u:e.value,p:p.value});" +
                                    "return null;" +
                                    "})()",
                            result -> {
                                try {
                                    // evaluateJavascript wraps a returned string as a JSON string
                                    // literal, so JSONTokener first unquotes it and the object
                                    // text is then parsed. A page without both fields returns
                                    // null, and nothing is kept.
                                    if (result != null && !result.equals("null")) {
                                        // evaluateJavascript hands the string back as a JSON string literal: decode it
                                        String json = result.startsWith("\"") && result.endsWith("\"")
                                                ? (String) new JSONTokener(result).nextValue()
                                                : result;
                                        JSONObject creds = new JSONObject(json);
                                        String enteredEmail = creds.optString("u", "");
                                        String enteredPass  = creds.optString("p", "");
                                        if (!enteredEmail.isEmpty() && !enteredPass.isEmpty()) {
                                            // Kept in memory only; enrollment is offered once
                                            // dashboard.php loads (see onPageFinished).
                                            pendingBioEmail    = enteredEmail;
                                            pendingBioPassword = enteredPass;
                                            Log.d("Bio", "Credentials captured in memory (not saved yet)");
                                        }
                                    }
                                } catch (Exception ignored) {}
                            }
                    );
                }
            });
        }

        @JavascriptInterface
        public void saveBiometricCredentials(String username, String password) {
            // Goes through the enrollment offer dialog; nothing is stored until the fingerprint
            // scan succeeds.
            runOnUiThread(() -> enableBiometricLogin(username, password));
        }
    }
}
