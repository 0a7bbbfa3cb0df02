/*
 * The signed-in user's values, kept in the app's SharedPreferences under the keys LoginActivity
 * stores (token, refresh, userInfo, companyInfo). MainActivity hands them to the portal page as
 * window.__ZX_SESSION, and the session plugin clears them on logout.
 */
package com.welrobex.zhixun.kucun;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** 登录会话:token、refresh、userInfo、companyInfo。 */
final class Session {

    private static final String PREFS = "zhixun_session";

    private Session() { }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 已登录 = 存有 token */
    static boolean has(Context c) {
        return prefs(c).contains("token");
    }

    static void put(Context c, String key, String value) {
        prefs(c).edit().putString(key, value).apply();
    }

    /** Every stored value under its key, as stored, e.g. {"token":"…","userInfo":"{…}"}. */
    static String toJson(Context c) {
        return new JSONObject(prefs(c).getAll()).toString();
    }

    static void clear(Context c) {
        prefs(c).edit().clear().apply();
    }
}
