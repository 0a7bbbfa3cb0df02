/*
 * Starts MainActivity under Robolectric on a device that is online by default, and checks how its
 * WebView client reacts. The tests call the client's callbacks directly and read the shadow
 * WebView's last loaded URL, last evaluated script and last loaded data. start fills the webView
 * and client fields that the helpers use, and calling it again replaces both with those of a new
 * activity. The offline page is recognised by its error text and a link back to HOME. The update
 * tests expect the portal process from Host.start to offer 1.10.0.
 */
package com.welrobex.zhixun.kucun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The first address the activity loads, and the target of the offline page's retry link.
     */
    private static final String HOME = "https://portal.inventory.example/system/m/";
    private WebView webView;
    private WebViewClient client;

    @BeforeClass
    public static void portal() throws Exception { Host.start(); }

    /**
     * noNetworkAtStartShowsTheOfflinePage overrides this by calling Host.device(false) before
     * start.
     */
    @Before
    public void online() { Host.device(true); }

    private MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.getBridge().getWebView();
        // The client comes from the shadow, so the tests can call its callbacks without any real
        // page load.
        client = shadowOf(webView).getWebViewClient();
        return activity;
    }

    private boolean offlinePageShown() {
        // All three must hold: some data was loaded, it has the error text, and it links to HOME
        // in single quotes.
        return shadowOf(webView).getLastLoadDataWithBaseURL() != null
                && shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("网络异常")
                && shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("href='" + HOME + "'");
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Every request has the HOME URL; only the main-frame flag differs between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(HOME); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceResponse response(int status) {
        // The response has no headers and no body, so only its status code matters.
        return new WebResourceResponse("text/html", "utf-8", status, "Status " + status, null, null);
    }

    @Test
    public void startLoadsServerUrlThroughItsOwnClientWithBothPlugins() {
        MainActivity activity = start();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        // A class name starting with MainActivity$ shows that the client is a nested class of the
        // activity rather than Capacitor's default client.
        assertTrue(client.getClass().getName().startsWith(MainActivity.class.getName() + "$"));
        assertNotNull(activity.getBridge().getPlugin("ZhixunCamera"));
        assertNotNull(activity.getBridge().getPlugin("ZhixunSession"));
    }

    @Test
    public void portalPagesGetTheWholeScriptAtStartAndAtFinishOtherPagesNothing() throws Exception {
        // The token is stored before start, so the injected session object is exactly
        // {"token":"tok-1"}.
        Session.put(RuntimeEnvironment.getApplication(), "token", "tok-1");
        start();
        // The expected script is the session line, then the version line with the installed 1.9.2,
        // then the asset file byte for byte.
        String script = "window.__ZX_SESSION={\"token\":\"tok-1\"};\n"
                + "window.__ZX_APP={\"versionName\":\"1.9.2\"};\n"
                + new String(Files.readAllBytes(Paths.get("src/main/assets/zx-inject.js")), StandardCharsets.UTF_8);
        client.onPageStarted(webView, HOME, null);
        assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());
        // A marker evaluated between the two callbacks proves that onPageFinished evaluates the
        // script again rather than leaving the first one in place.
        webView.evaluateJavascript("marker", null);
        client.onPageFinished(webView, HOME);
        assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());

        webView.evaluateJavascript("marker", null);
        // Neither another host at start nor the portal host over http at finish gets the script,
        // so the marker stays the last evaluated.
        client.onPageStarted(webView, "https://other.example/system/m/", null);
        client.onPageFinished(webView, "http://portal.inventory.example/system/m/");
        assertEquals("marker", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void portalPageThatDoesNotFinishIn25sIsReplacedByTheOfflinePage() {
        start();
        client.onPageStarted(webView, HOME, null);
        // A load that finishes has no timeout: 26 s later there is still no offline page.
        client.onPageFinished(webView, HOME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertFalse(offlinePageShown());

        client.onPageStarted(webView, HOME, null);
        // A start with no finish shows nothing after 24 s but shows the offline page after 26, so
        // the limit falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertFalse(offlinePageShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(offlinePageShown());
    }

    @Test
    public void onlyMainFrameErrorsAndServerFailuresShowTheOfflinePage() {
        start();
        // An error in a subframe, a main-frame 404 and a subframe 503 leave the page alone; only
        // the main-frame 500 below replaces it.
        client.onReceivedError(webView, request(false), null);
        client.onReceivedHttpError(webView, request(true), response(404));
        client.onReceivedHttpError(webView, request(false), response(503));
        assertFalse(offlinePageShown());
        client.onReceivedHttpError(webView, request(true), response(500));
        assertTrue(offlinePageShown());

        // A fresh activity, so the offline page from the 500 is not already showing for the next
        // case.
        start();
        client.onReceivedError(webView, request(true), null);
        assertTrue(offlinePageShown());
    }

    @Test
    public void noNetworkAtStartShowsTheOfflinePage() {
        Host.device(false);
        start();
        // Runs whatever start posted to the main looper, where the missing network shows the
        // offline page.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offlinePageShown());
    }

    @Test
    public void updateCheck4sAfterStartOffersNewerVersionWhoseUpdateOpensItsUrl() throws Exception {
        MainActivity activity = start();
        // Moves the clock past the 4 s delay; the request then runs on its own thread, so the
        // dialog is waited for rather than asserted at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.10.0", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("扫码入库更快;修复若干问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("稍后", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's startActivity call is flushed here before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://portal.inventory.example/download/zhixun-kucun.apk", view.getDataString());
    }

    @Test
    public void updateCheckOfTheInstalledVersionShowsNothing() throws Exception {
        // Makes the installed version equal the offered one, so UpdateChecker.compare gives 0 and
        // no dialog is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.welrobex.zhixun.kucun").versionName = "1.10.0";
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // When nothing should appear there is no condition to poll, so it gives the background
        // request a fixed second and then runs the looper once.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
