/*
 * Covers how the activity hands work outside the WebView: sign-in return links, external URLs,
 * long-press link options, downloads through DownloadManager and the page's file picker. Each test
 * calls the WebViewClient, WebChromeClient, download listener or page bridge directly. It then
 * reads what Robolectric recorded: started intents, toasts, dialogs, the clipboard and
 * DownloadManager requests. Upload starts from a non-null sentinel, so a test can tell a null
 * delivery from no delivery at all.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinksAndFilesTest {
    static final String BASE = MainActivity.BASE_URL;

    @Test
    public void signInReturnLoadsLoginWithTheCodeFresh() {
        PortalHost.setOnline(true);
        // An old session cookie is set first, so the null cookie checked below shows that a
        // sign-in return clears cookies.
        CookieManager.getInstance().setCookie(BASE, "PHPSESSID=old");
        // In the query, the plus in code=a+b/1 decodes to a space.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("https://edu.portal.example/oauth?code=a+b/1&state=s1"));
        MainActivity a = PortalHost.launch(back).get();

        // Trace: a+b/1 decodes to "a b/1", which is re-encoded as a%20b%2F1. mobile=1 is added
        // before the carried state, in exactly this order.
        assertEquals(BASE + "/login.php?code=a%20b%2F1&mobile=1&state=s1", PortalHost.lastUrl(a));
        // The return load is made with LOAD_NO_CACHE set on the WebView.
        assertEquals(WebSettings.LOAD_NO_CACHE, PortalHost.web(a).getSettings().getCacheMode());
        assertNull(CookieManager.getInstance().getCookie(BASE));
        assertEquals("Completing sign-in...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalLinksGoToOtherAppsAndLongPressOffersLinkOptions() {
        MainActivity a = PortalHost.start();
        // Each pair is the tapped link and the data of the intent expected to start. Only the
        // store link changes, from its https form to a market: URI that keeps the id query.
        String[][] links = {{"tel:+15550100", "tel:+15550100"}, {"mailto:office@school.test", "mailto:office@school.test"},
                {"https://wa.me/15550100", "https://wa.me/15550100"}, {"https://example.org/news", "https://example.org/news"},
                {"https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/auth"},
                {"https://play.google.com/store/apps/details?id=org.example.app", "market://details?id=org.example.app"}};
        ShadowActivity shadow = shadowOf(a);
        for (String[] link : links) {
            // true means the WebView does not load the URL itself; an activity is started for it
            // instead.
            assertTrue(PortalHost.client(a).shouldOverrideUrlLoading(PortalHost.web(a), PortalHost.request(link[0], "GET")));
            assertEquals(link[1], shadow.getNextStartedActivity().getDataString());
        }
        PortalHost.bridge(a).openInExternalBrowser("https://example.org/news");
        PortalHost.idle(10);
        // The bridge call's intent is checked only after idling.
        assertEquals("https://example.org/news", shadow.getNextStartedActivity().getDataString());

        WebView web = PortalHost.web(a);
        // A hit test of type SRC_ANCHOR_TYPE makes the long press a press on a link carrying that
        // URL.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "https://example.org/doc"));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        assertEquals("Link Options", PortalHost.dialogTitle());
        // Item 1 of the Link Options list copies the URL, as the clipboard and toast then show.
        shadowOf(PortalHost.dialog().getListView()).performItemClick(1);
        assertEquals("https://example.org/doc",
                a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsAreConfirmedThenHandedToDownloadManager() {
        MainActivity a = PortalHost.start();
        String file = BASE + "/files/report.pdf";
        CookieManager.getInstance().setCookie(file, "PHPSESSID=s9");
        // The listener gets the URL, user agent, content disposition, MIME type and a length of
        // 1536.
        shadowOf(PortalHost.web(a)).getDownloadListener().onDownloadStart(file, "PortalUA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1536);
        assertEquals("Download File", PortalHost.dialogTitle());
        PortalHost.answer(DialogInterface.BUTTON_POSITIVE);

        DownloadManager dm = a.getSystemService(DownloadManager.class);
        // currentDownloadId holds the id of the enqueued request, read by reflection to look that
        // request up in the shadow.
        long id = ReflectionHelpers.<Long>getField(a, "currentDownloadId");
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        // Header order is fixed: the user agent first, then the cookie that CookieManager holds
        // for the file URL.
        assertEquals("PortalUA", headers.get(0).second);
        assertEquals("Cookie", headers.get(1).first);
        assertEquals("PHPSESSID=s9", headers.get(1).second);
        // The file name comes from the Content-Disposition header and is placed in the Download
        // directory.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
        // A completion broadcast carrying the stored id yields the completion toast; setPackage
        // addresses it to this app.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(a.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        PortalHost.idle(10);
        assertEquals("✓ Download complete", ShadowToast.getTextOfLatestToast());

        PortalHost.bridge(a).downloadPdf(BASE + "/files/notes.pdf", "notes.pdf");
        PortalHost.idle(10);
        PortalHost.answer(DialogInterface.BUTTON_POSITIVE);
        // The next request gets id + 1 in the shadow, and downloadPdf sets the PDF MIME type on
        // it.
        assertEquals("application/pdf", shadowOf(shadowOf(dm).getRequest(id + 1)).getMimeType().toString());

        PortalHost.bridge(a).viewPdfInApp(5);
        PortalHost.idle(10);
        // viewPdfInApp(5) loads view_pdf.php with the id as its query parameter.
        assertEquals(BASE + "/view_pdf.php?id=5", PortalHost.lastUrl(a));
    }

    /** The page's file input, and what the page receives. */
    private static final class Upload implements ValueCallback<Uri[]> {
        /**
         * Uri.EMPTY is the sentinel: a later null shows the page was answered with null, not left
         * unanswered.
         */
        Uri[] received = {Uri.EMPTY};
        @Override public void onReceiveValue(Uri[] value) { received = value; }
    }

    /**
     * Chooser parameters for one file of any type; createIntent gives a GET_CONTENT intent the
     * activity may start.
     */
    private static WebChromeClient.FileChooserParams anyFile() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test
    public void fileUploadHandsThePickedFileOrNullToThePage() {
        MainActivity a = PortalHost.start();
        ShadowActivity shadow = shadowOf(a);
        Upload refused = new Upload();
        PortalHost.chrome(a).onShowFileChooser(PortalHost.web(a), refused, anyFile());
        ShadowActivity.PermissionsRequest ask = shadow.getLastRequestedPermission();
        // All three requested permissions are denied. The page must still be answered, with null,
        // so its file input is released, and a toast follows.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(refused.received);
        assertEquals("Storage permission required", ShadowToast.getTextOfLatestToast());

        // Granting READ_MEDIA_IMAGES alone lets the chooser start without another permission
        // request.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Upload picked = new Upload();
        PortalHost.chrome(a).onShowFileChooser(PortalHost.web(a), picked, anyFile());
        Uri photo = Uri.parse("content://media/external/images/1");
        // RESULT_OK with data yields an array holding just that one URI.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked.received);

        Upload cancelled = new Upload();
        PortalHost.chrome(a).onShowFileChooser(PortalHost.web(a), cancelled, anyFile());
        // A cancelled chooser with null data still answers the page, with null.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.received);
    }
}
