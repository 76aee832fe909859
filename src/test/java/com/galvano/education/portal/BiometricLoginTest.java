/*
 * Drives the fingerprint login flow through the page bridge and the FingerprintSensor shadow, then
 * checks what ends up in shared preferences and the Android keystore. setUp marks the network
 * online, boots the host, makes the shadow BiometricManager report a strong biometric sensor, and
 * deletes the key alias. Each test launches the activity and calls bridge methods as the page's
 * script would. It waits with PortalHost.idle, then answers the captured prompt with
 * FingerprintSensor.touch. A valid enrollment holds the username plus an encrypted password and
 * IV, and never the plaintext.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FingerprintSensor.class)
public class BiometricLoginTest {
    /**
     * The URL reported to onPageFinished in loginPageWithFields, so the activity sees the login
     * page finish.
     */
    static final String LOGIN = MainActivity.BASE_URL + "/login.php";
    private MainActivity activity;
    private WebView web;
    private MainActivity.WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        PortalHost.setOnline(true);
        PortalHost.boot();
        BiometricManager bm = PortalHost.context().getSystemService(BiometricManager.class);
        ShadowBiometricManager sensor = Shadow.extract(bm);
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        // Removing the alias means no test starts with a key that another test created.
        keyStore().deleteEntry("galvano_bio_key");
    }

    /**
     * KeyStore.load must run before any entry can be read, written or deleted; for AndroidKeyStore
     * the argument is null.
     */
    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    private void launch() {
        activity = PortalHost.launch().get();
        web = activity.findViewById(R.id.webView);
        bridge = PortalHost.bridge(activity);
    }

    /** Answers "Enable" in the enrollment offer, then touches the sensor with an enrolled finger. */
    private void acceptEnrollmentWithFingerprint() {
        // The enrollment offer is looked up only after idling 1600. getLatestDialog returns
        // whichever dialog came last, so the title check makes sure it is the offer.
        PortalHost.idle(1600);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = offer.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Enable Fingerprint Login?", title.getText().toString());
        // Pressing Enable starts the fingerprint prompt. The 100 idle lets authenticate be called,
        // so touch has a callback and executor to answer.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PortalHost.idle(100);
        FingerprintSensor.touch(true);
    }

    private void assertEnrolledEncrypted() {
        assertTrue(PortalHost.prefs().getBoolean("biometric_enabled", false));
        assertEquals("ana@school.test", PortalHost.prefs().getString("saved_username", null));
        assertNotNull(PortalHost.prefs().getString("bio_enc_password", null));
        assertNotNull(PortalHost.prefs().getString("bio_enc_iv", null));
        // The legacy saved_password key must be gone. The password text must appear nowhere in the
        // whole preference map's string form.
        assertNull(PortalHost.prefs().getString("saved_password", null));
        assertFalse(PortalHost.prefs().getAll().toString().contains("s3cret"));
    }

    /** login.php finishes loading, the page has both fields: the prompt comes. */
    private void loginPageWithFields() {
        shadowOf(web).getWebViewClient().onPageFinished(web, LOGIN);
        // Answering the page's field check with true means both login fields exist. Idling 900
        // then gives the activity time to raise the prompt.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        PortalHost.idle(900);
    }

    @Test
    public void loginOnTheDashboardOffersEnrollmentAndStoresOnlyCiphertext() throws Exception {
        launch();
        // onLoginSuccess makes the activity read the typed credentials back by script, so the
        // callback answered next is that script's.
        bridge.onLoginSuccess();
        PortalHost.idle(10);
        // The typed password is s3cret\" ; WebView hands back JSON.stringify's result as a JSON string
        String typed = new JSONObject().put("u", "ana@school.test").put("p", "s3cret\\\"").toString();
        // JSONObject.quote wraps the already serialised object once more, because
        // evaluateJavascript hands back a JSON-encoded string. The value the activity parses is
        // therefore a quoted string that holds the object.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(typed));
        // Reaching dashboard.php after captured credentials is what leads to the enrollment offer.
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.BASE_URL + "/dashboard.php");

        acceptEnrollmentWithFingerprint();

        assertEnrolledEncrypted();
        bridge.triggerBiometricAuth();
        PortalHost.idle(10);
        FingerprintSensor.touch(true);
        // Worked example: the password s3cret followed by a backslash and a quote goes into the
        // single-quoted JS string as s3cret, two backslashes, then the quote. The page's JS
        // therefore turns it back into the original backslash and quote.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("p.value='s3cret\\\\\"'"));
    }

    @Test
    public void pageSaveCredentialsOffersEnrollmentAndNextLoginAutofills() {
        launch();
        bridge.saveBiometricCredentials("ana@school.test", "s3cret");
        acceptEnrollmentWithFingerprint();
        assertEnrolledEncrypted();

        loginPageWithFields();
        // An unrecognised finger only toasts and leaves the prompt open. Nothing is filled, and
        // the next touch still reaches the same callback.
        FingerprintSensor.touch(false);
        assertEquals("Fingerprint not recognised", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("s3cret"));

        FingerprintSensor.touch(true);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("p.value='s3cret'"));
    }

    @Test
    public void brokenEnrollmentsAreTurnedOff() throws Exception {
        // Enabled, but no encrypted password
        PortalHost.prefs().edit().putBoolean("biometric_enabled", true).putString("saved_username", "ana@school.test").commit();
        launch();
        bridge.triggerBiometricAuth();
        PortalHost.idle(10);
        // With no ciphertext stored, triggerBiometricAuth switches the enrollment off instead of
        // prompting.
        assertFalse(PortalHost.prefs().getBoolean("biometric_enabled", true));

        // A key that no longer opens the stored password (a new fingerprint replaced it)
        bridge.enableBiometricWithFingerprint("ana@school.test", "s3cret");
        PortalHost.idle(100);
        FingerprintSensor.touch(true);
        // SunJCE makes an AES key outside the keystore. setKeyEntry stores it under the same
        // alias, so the activity later gets a key that differs from the one used at enrollment.
        KeyGenerator other = KeyGenerator.getInstance("AES", "SunJCE");
        keyStore().setKeyEntry("galvano_bio_key", other.generateKey(), null, null);
        loginPageWithFields();
        FingerprintSensor.touch(true);
        // A failed decryption shows the fallback toast and clears the enrollment, ciphertext
        // included.
        assertEquals("Biometric error — please use password", ShadowToast.getTextOfLatestToast());
        assertFalse(PortalHost.prefs().getBoolean("biometric_enabled", true));
        assertNull(PortalHost.prefs().getString("bio_enc_password", null));
    }

    @Test
    public void legacyPlaintextPasswordIsEncryptedAtStart() {
        PortalHost.prefs().edit().putBoolean("biometric_enabled", true)
                .putString("saved_username", "ana@school.test").putString("saved_password", "s3cret").commit();
        launch();
        // The Keystore key works only after a fingerprint scan
        FingerprintSensor.touch(true);
        // After the touch the plaintext entry has been replaced by ciphertext and an IV.
        assertEnrolledEncrypted();
    }

    @Test
    public void disableDeletesTheKeyWhileLogoutAndClearAllDataKeepTheEnrollment() throws Exception {
        launch();
        bridge.enableBiometricWithFingerprint("ana@school.test", "s3cret");
        PortalHost.idle(100);
        FingerprintSensor.touch(true);

        // Neither logout nor the confirmed clear-all-data removes the enrollment; only
        // disableBiometric does, checked below.
        bridge.completeLogout();
        PortalHost.idle(10);
        assertEnrolledEncrypted();
        bridge.clearAllData();
        PortalHost.idle(10);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PortalHost.idle(700);
        assertEnrolledEncrypted();

        bridge.disableBiometric();
        PortalHost.idle(10);
        assertFalse(PortalHost.prefs().getBoolean("biometric_enabled", true));
        assertNull(PortalHost.prefs().getString("saved_username", null));
        assertNull(PortalHost.prefs().getString("bio_enc_password", null));
        // disableBiometric also deletes the keystore alias, so a later enrollment needs a new key.
        assertFalse(keyStore().containsAlias("galvano_bio_key"));
    }
}
