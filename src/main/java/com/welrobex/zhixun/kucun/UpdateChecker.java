/*
 * Asks the portal for the newest app version off the main thread and, when it is newer than the
 * installed one, offers it in a dialog whose 立即更新 opens the download address outside the app.
 * Any failure, like an older or equal version, shows nothing.
 */
package com.welrobex.zhixun.kucun;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** GET /app/version/ → {versionName, url, notes};较新则弹窗提示更新。 */
final class UpdateChecker {

    private UpdateChecker() { }

    static void check(Activity activity) {
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(LoginActivity.BASE + "/app/version/").openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                c.setRequestProperty("Accept", "application/json");
                if (c.getResponseCode() >= 400) return;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream is = c.getInputStream()) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) bytes.write(buf, 0, n);
                }
                JSONObject v = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                String latest = v.getString("versionName");
                String installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionName;
                if (compare(latest, installed) <= 0) return;
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing()) return;
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本 " + latest)
                            .setMessage(v.optString("notes"))
                            .setPositiveButton("立即更新", (d, w) -> activity.startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(v.optString("url")))))
                            .setNegativeButton("稍后", null)
                            .show();
                });
            } catch (Exception ignore) {
                // 检查失败不打扰用户
            }
        }).start();
    }

    /** Compares number by number, a missing part counting as 0, so 1.10.0 is newer than 1.9.2. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
