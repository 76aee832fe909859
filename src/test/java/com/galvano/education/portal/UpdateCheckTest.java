/*
 * Robolectric test that the bridge's checkForUpdate fetches the portal's version and passes the
 * result to window.onVersionCheckResult in the page.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test
    public void checkForUpdateHandsThePortalVersionToThePage() {
        PortalHost.setOnline(true);
        PortalHost.portal().setAppVersion("2.3");
        MainActivity a = PortalHost.launch().get();
        WebView web = a.findViewById(R.id.webView);
        MainActivity.WebAppInterface bridge =
                PortalHost.bridge(a);

        bridge.checkForUpdate();

        assertTrue(PortalHost.await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .contains("window.onVersionCheckResult({\"success\":true,\"version\":\"2.3\"})")));
        // This stays 1.0 although the portal reports 2.3, so getAppVersion does not echo the
        // portal's version.
        assertEquals("1.0", bridge.getAppVersion());
    }
}
