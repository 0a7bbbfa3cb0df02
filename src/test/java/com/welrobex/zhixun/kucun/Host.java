package com.welrobex.zhixun.kucun;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** What the tests share: the portal stand-in, the device, the main looper and finding views. */
final class Host {

    private static final File LOG = new File("target/portal-stub.log");

    /**
     * Starts stubs/portal.js on a free port once a run and points zhixun.api at it; LoginActivity
     * reads that when first loaded, so each test class calls this before anything else.
     */
    static void start() throws Exception {
        if (System.getProperty("zhixun.api") != null) return;
        ProcessBuilder stub = new ProcessBuilder("node", "stubs/portal.js").redirectErrorStream(true).redirectOutput(LOG);
        stub.environment().put("PORT", "0");
        Process p = stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 100 && System.getProperty("zhixun.api") == null; i++) {
            Thread.sleep(50);
            for (String line : Files.readAllLines(LOG.toPath())) {
                if (line.contains("listening on ")) System.setProperty("zhixun.api", line.substring(line.indexOf("http")));
            }
        }
    }

    /** The last SMS code the stand-in printed for this phone, or null. */
    static String smsCode(String phone) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(LOG.toPath())) {
            if (line.startsWith("SMS " + phone + " ")) code = line.substring(line.lastIndexOf(' ') + 1);
        }
        return code;
    }

    /** What every device has, a WebView package, and a network with or without internet. */
    static void device(boolean online) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper, where other threads post their results, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The view under v whose text or hint is the given one. */
    static TextView find(View v, String text) {
        if (v instanceof TextView t && (text.equals(String.valueOf(t.getText())) || text.equals(String.valueOf(t.getHint())))) {
            return t;
        }
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            TextView found = find(g.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
