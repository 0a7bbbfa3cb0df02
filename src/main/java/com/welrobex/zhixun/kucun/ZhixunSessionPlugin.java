/*
 * Capacitor plugin ZhixunSession: the portal page's way back to the native login screen. logout
 * clears the stored session and starts LoginActivity as the only screen, telling it whether the
 * session expired.
 */
package com.welrobex.zhixun.kucun;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ZhixunSession")
public class ZhixunSessionPlugin extends Plugin {

    /** logout({expired?: boolean}):清除会话并回到登录页 */
    @PluginMethod
    public void logout(PluginCall call) {
        Session.clear(getContext());
        boolean expired = call.getBoolean("expired", false);
        Activity activity = getActivity();
        // Plugin methods run on Capacitor's plugin thread; screens change on the UI thread.
        activity.runOnUiThread(() -> {
            Intent i = new Intent(activity, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(LoginActivity.EXTRA_EXPIRED, expired);
            activity.startActivity(i);
            activity.finish();
            call.resolve();
        });
    }
}
