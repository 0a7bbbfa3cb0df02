/*
 * Hosts the Capacitor web app, registering two native plugins before the bridge exists and
 * layering three things on its web client: an injected session script, a load timeout and a
 * fallback error page. At startup one script is built from stored session data, the app version
 * name and a bundled asset. It is installed as a document-start script for the portal origin when
 * the WebView supports that; otherwise it is injected with evaluateJavascript each time a portal
 * page starts or finishes. A main-thread handler holds at most one pending timeout, which a page
 * start arms, a page finish clears, and showError clears before swapping in a static offline page
 * whose link reloads the home page.
 */
package com.welrobex.zhixun.kucun;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class MainActivity extends BridgeActivity {

    /**
     * In this file HOME is used only as the reload link on the error page.
     */
    private static final String HOME = "https://portal.inventory.example/system/m/";
    private static final long LOAD_TIMEOUT_MS = 25000; // 超时仍未首屏完成 → 显示断网
    /**
     * Set once in installInjectedScript; when true, maybeInject does nothing because the WebView
     * itself inserts the script.
     */
    private boolean documentStartSupported;

    /**
     * Every callback posted here is a load timeout, so removeCallbacksAndMessages(null) serves as
     * "cancel the timeout".
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String injectScript; // 注入到每个页面的会话桥与拦截脚本
    /**
     * Set by showError and cleared when a portal page starts loading; onPageFinished does not
     * cancel anything while it is set.
     */
    private boolean errorShown = false;

    private static final String ERROR_HTML =
        "<html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'></head>" +
        "<body style='margin:0;font-family:sans-serif;background:#f5f7fa;display:flex;flex-direction:column;" +
        "align-items:center;justify-content:center;height:100vh;color:#303133'>" +
        "<div style='font-size:56px'>📡</div>" +
        "<div style='font-size:20px;font-weight:600;margin:12px 0 6px'>网络异常</div>" +
        "<div style='font-size:14px;color:#909399;text-align:center;padding:0 32px'>" +
        "无法连接到服务器,请检查手机网络(Wi\u2011Fi 或移动数据)后重试</div>" +
        "<a href='" + HOME + "' style='margin-top:28px;padding:12px 40px;background:#1a237e;" +
        "color:#fff;border-radius:8px;text-decoration:none;font-size:16px'>重新加载</a></body></html>";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which creates the bridge that loads
        // them.
        registerPlugin(ZhixunCameraPlugin.class);
        registerPlugin(ZhixunSessionPlugin.class);
        super.onCreate(savedInstanceState);
        WebView webView = getBridge().getWebView();
        // Installed before the custom web client is set, so the script is in place before later
        // page loads.
        installInjectedScript(webView);

        // 延迟检查 App 更新
        webView.postDelayed(() -> UpdateChecker.check(this), 4000);

        // 在 Capacitor 的 BridgeWebViewClient 之上叠加:注入、加载超时、主框架断网兜底
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                maybeInject(view, url);
                // 正式域名开始加载时启动超时:25秒仍未首屏完成 → 显示断网(弱网下的兜底)
                if (url != null && url.startsWith("https://portal.inventory.example")) {
                    // Each portal page start resets the error flag and swaps any pending timeout
                    // for a fresh 25 s one, so only the latest load is timed.
                    errorShown = false;
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> showError(view), LOAD_TIMEOUT_MS);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // On the fallback path the script is injected again at finish, so each portal page
                // gets it both at the start and at the end of loading.
                maybeInject(view, url);
                // 首屏完成 → 取消超时
                if (url != null && url.startsWith("https://portal.inventory.example") && !errorShown) {
                    // After an error page, showError has already cleared the timeout, so this only
                    // matters for a normal portal load.
                    handler.removeCallbacksAndMessages(null);
                }
            }

            // 主框架加载失败 → 友好断网页
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure replaces the page; failing subresources go to the
                // Capacitor client.
                if (request.isForMainFrame()) {
                    showError(view);
                } else {
                    super.onReceivedError(view, request, error);
                }
            }

            // 主框架服务器级故障(5xx)同样给断网页
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                // Only a 5xx on the main frame shows the offline page; 4xx pages and subresource
                // errors keep the default handling.
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500) {
                    showError(view);
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }
        });

        // 启动即无网:直接给断网页
        if (!hasNetwork()) {
            // Posted so the error page loads after the current setup on the UI thread has
            // finished.
            webView.post(() -> showError(webView));
        }
    }

    /**
     * 注入会话(window.__ZX_SESSION)+版本(window.__ZX_APP)+zx-inject.js。
     * 支持时用 WebViewCompat 文档开始脚本;不支持时退化为页面开始/完成时 evaluateJavascript 注入。
     */
    private void installInjectedScript(WebView webView) {
        try {
            // The session and version globals come first, so they are already defined when the
            // asset code runs.
            StringBuilder sb = new StringBuilder();
            // 会话桥
            sb.append("window.__ZX_SESSION=").append(Session.toJson(this)).append(";\n");
            // App 版本
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // For example, a versionName of 1.2.0 produces
            // window.__ZX_APP={"versionName":"1.2.0"};.
            sb.append("window.__ZX_APP={\"versionName\":\"").append(versionName).append("\"};\n");
            // 拦截层
            try (InputStream in = getAssets().open("zx-inject.js")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                // Decoded once, so a character split between two reads stays whole.
                sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }
            injectScript = sb.toString();

            documentStartSupported = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
            if (documentStartSupported) {
                // Restricted to the portal origin, so the script runs on no other site.
                WebViewCompat.addDocumentStartJavaScript(
                        webView, injectScript, Collections.singleton("https://portal.inventory.example"));
                // 若当前页已在加载,重载一次使脚本生效
                if (webView.getUrl() != null) {
                    webView.reload();
                }
            }
        } catch (Exception e) {
            // 读资源失败 → 不注入,页面仍可浏览
        }
    }

    /** 退化路径:对正式域名页面注入脚本 */
    private void maybeInject(WebView view, String url) {
        if (injectScript == null || documentStartSupported) return;
        if (!isPortalUrl(url)) return;
        view.evaluateJavascript(injectScript, null);
    }

    /** 是否为正式域名(https 且主机名完全一致)的页面 */
    private static boolean isPortalUrl(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        return "https".equalsIgnoreCase(u.getScheme())
                && "portal.inventory.example".equalsIgnoreCase(u.getHost());
    }

    /** 用断网提示页替换 WebView 内容 */
    private void showError(WebView view) {
        // Clears the pending timeout first, so it cannot fire again over the error page.
        handler.removeCallbacksAndMessages(null);
        errorShown = true;
        view.stopLoading();
        // With a null base URL the page is not on the portal origin, so neither injection path
        // applies to it.
        view.loadDataWithBaseURL(null, ERROR_HTML, "text/html", "utf-8", null);
    }

    /** 是否有可用网络 */
    private boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network n = cm.getActiveNetwork();
        if (n == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(n);
        // Needs an active network that reports the internet capability; validation is not checked,
        // so a network that is connected but has no real access still counts.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
