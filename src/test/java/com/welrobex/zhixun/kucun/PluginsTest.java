/*
 * Calls both native plugins the way the page does: it posts a bridge message to the WebView's
 * androidBridge interface and reads the reply from the last script the bridge evaluates. Before
 * each test a token is stored and an online MainActivity is set up, so logout has a session to
 * clear. Every call uses callback id 7, so answer waits for a reply script carrying that id. The
 * camera test evaluates a marker between its two calls so that the second wait cannot match the
 * first reply.
 */
package com.welrobex.zhixun.kucun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each call goes through MainActivity's bridge the way the portal page makes it. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * Rebuilt before each test by start; post and answer both go through its bridge.
     */
    private MainActivity activity;

    @BeforeClass
    public static void portal() throws Exception { Host.start(); }

    @Before
    public void start() {
        Host.device(true);
        // Ensures Session.has is true before logout, so the later check that it turned false
        // proves the clear.
        Session.put(RuntimeEnvironment.getApplication(), "token", "tok-1");
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Posts the call as Capacitor's native-bridge.js does. */
    private void post(String plugin, String method, String options) {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"" + plugin
                        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** The answer the bridge sends back to the page. */
    private JSONObject answer() throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // String.valueOf turns a null into "null", so polling works before any script has been
        // evaluated.
        Host.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("\"callbackId\":\"7\""));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply script passes its JSON as a call argument, so the text between the first '('
        // and the last ')', without the '(', is the JSON. For example, f({"callbackId":"7"}) gives
        // {"callbackId":"7"}.
        return new JSONObject(js.substring(js.indexOf('('), js.lastIndexOf(')')).substring(1));
    }

    private Activity loginFrom(Intent next) {
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Masks the flags so that any other flags on the intent do not fail the check, while both
        // of these must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Built from the very intent that was started, so the expired extra reaches the login
        // screen.
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    @Test
    public void expiredLogoutReturnsToTheLoginScreenWithItsNotice() throws Exception {
        post("ZhixunSession", "logout", "{\"expired\":true}");
        assertTrue(answer().getBoolean("success"));
        assertTrue(activity.isFinishing());
        assertFalse(Session.has(activity));
        Activity login = loginFrom(shadowOf(activity).getNextStartedActivity());
        // With expired true, the login screen shows its notice toast and still lays out the form.
        assertEquals("登录已过期,请重新登录", ShadowToast.getTextOfLatestToast());
        assertNotNull(Host.find(login.getWindow().getDecorView(), "密码登录"));
    }

    @Test
    public void plainLogoutReturnsToTheLoginFormWithoutNotice() throws Exception {
        post("ZhixunSession", "logout", "{}");
        assertTrue(answer().getBoolean("success"));
        assertTrue(activity.isFinishing());
        Activity login = loginFrom(shadowOf(activity).getNextStartedActivity());
        // An empty options object leaves expired at its default of false, so no toast appears at
        // all.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(login.isFinishing());
        assertNotNull(Host.find(login.getWindow().getDecorView(), "密码登录"));
    }

    @Test
    public void takePhotoResolvesWithTheCameraPictureAsJpegOrRejectsWhenCancelled() throws Exception {
        post("ZhixunCamera", "takePhoto", "{}");
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Handing this same intent back to receiveResult matches the pending camera request.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 40×30 picture should come back at the same size once the Base64 after the comma is
        // decoded as a JPEG.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        JSONObject answer = answer();
        assertTrue(answer.getBoolean("success"));
        String dataUrl = answer.getJSONObject("data").getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());

        // The marker becomes the last evaluated script, so answer waits for the second call's
        // reply, which also uses id 7.
        activity.getBridge().getWebView().evaluateJavascript("marker", null);
        post("ZhixunCamera", "takePhoto", "{}");
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // A cancelled result with no data makes photoTaken reject, which arrives as success false
        // with the message in error.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        answer = answer();
        assertFalse(answer.getBoolean("success"));
        assertEquals("已取消", answer.getJSONObject("error").getString("message"));
    }
}
