/*
 * Stands in for BiometricPrompt. authenticate only stores the crypto object, executor and callback
 * in static fields, and touch later answers that stored prompt on its executor. The fields are
 * static and shared by every test, so authenticate must have run before touch. Otherwise touch
 * fails on a null executor or callback.
 */
package com.galvano.education.portal;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * The device's fingerprint sensor for the biometric tests. Robolectric's own BiometricPrompt shadow
 * drops the CryptoObject; a device hands it back, unlocked, with a recognised finger.
 */
@Implements(BiometricPrompt.class)
public class FingerprintSensor {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        FingerprintSensor.crypto = crypto;
        FingerprintSensor.executor = executor;
        FingerprintSensor.callback = callback;
    }

    /** A finger on the sensor: an enrolled one ends the prompt, another one leaves it open. */
    public static void touch(boolean enrolledFinger) {
        BiometricPrompt.AuthenticationCallback cb = callback;
        if (enrolledFinger) {
            // Clearing the callback means a second success needs a fresh authenticate. A failure
            // keeps the callback, so the same prompt can be tried again.
            callback = null;
            executor.execute(() -> cb.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(crypto, 2)));
        } else {
            executor.execute(cb::onAuthenticationFailed);
        }
        // Idling after the callback is queued lets the activity's handling finish before the
        // caller asserts.
        PortalHost.idle(100);
    }
}
