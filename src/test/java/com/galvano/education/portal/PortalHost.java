package com.galvano.education.portal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

/** The host's part (what Android does around the app) for the tests and the README's run. */
public final class PortalHost {
    private PortalHost() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the manifest's content providers do on a device before the app starts. */
    public static void boot() {
        FirebaseApp.initializeApp(context());
    }

    /** Wi-Fi when online; no active network when offline. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        if (!online) {
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts MainActivity as the launcher does and lets its first load run. */
    public static ActivityController<MainActivity> launch() {
        boot();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(400);
        return c;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
