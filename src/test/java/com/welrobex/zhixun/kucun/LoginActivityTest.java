/*
 * Drives LoginActivity under Robolectric against the portal process that Host.start launches once
 * a run. It finds views by their visible text or hint, and reads outcomes from toasts, from the
 * started-activity queue and from Session's stored JSON. Each test first builds a fresh activity
 * with start, which fills the login field that view, assertOpensMain and passwordLogin all read.
 * Server replies come back on the main looper, so any check that follows a request goes through
 * Host.waitFor instead of asserting at once.
 */
package com.welrobex.zhixun.kucun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity from its start, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Set by start and read by every helper below; it stays null until start runs.
     */
    private LoginActivity login;

    /**
     * Runs before any test so that zhixun.api is set before LoginActivity is first loaded.
     */
    @BeforeClass
    public static void portal() throws Exception { Host.start(); }

    private LoginActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its form is laid out
        // when get returns.
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        return login;
    }

    private TextView view(String textOrHint) {
        // Searches the whole window depth-first and matches whole strings, so "登录" finds only the
        // submit button and not the 密码登录 or 短信登录 tabs.
        return Host.find(login.getWindow().getDecorView(), textOrHint);
    }

    private void toastSays(String text) throws InterruptedException {
        // Looks only at the latest toast and passes at once if it already matches, so it cannot
        // tell a new toast from an older one with the same text.
        Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void assertOpensMain() throws InterruptedException {
        // Waits for the activity to finish because the move to MainActivity may follow a reply
        // from another thread; only the class name of the next started intent is checked.
        Host.waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    private JSONObject session() throws Exception {
        // userInfo and companyInfo are stored as JSON strings inside this object, which is why the
        // tests parse them a second time.
        return new JSONObject(Session.toJson(RuntimeEnvironment.getApplication()));
    }

    private void passwordLogin(String user, String password) {
        view("手机号 / 用户名").setText(user);
        view("密码").setText(password);
        view("登录").performClick();
    }

    @Test
    public void passwordLoginStoresTheSessionWithTheCompanyAndOpensMain() throws Exception {
        start(null);
        assertNotNull(view("密码登录"));
        assertNotNull(view("短信登录"));
        assertTrue(view("密码").getTransformationMethod() instanceof PasswordTransformationMethod);
        TextView submit = view("登录");
        passwordLogin("zhangwei", "Kucun2026");
        // This is read before the main looper runs, while the request is still in flight.
        assertEquals("登录中…", submit.getText().toString());
        assertOpensMain();
        JSONObject s = session();
        assertFalse(s.getString("token").isEmpty());
        assertFalse(s.getString("refresh").isEmpty());
        assertEquals("张伟", new JSONObject(s.getString("userInfo")).getString("name"));
        assertEquals("华东仓储有限公司", new JSONObject(s.getString("companyInfo")).getString("name"));
    }

    @Test
    public void emptyFieldSendsNothingAndWrongPasswordShowsTheServerMessage() throws Exception {
        start(null);
        TextView submit = view("登录");
        passwordLogin("zhangwei", "");
        // Read without waiting: an empty password is rejected on the click itself, before any
        // request, and the button keeps its label.
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        assertEquals("登录", submit.getText().toString());

        // The password differs only in letter case; the server's message is shown as it comes, and
        // afterwards the button is usable again and no token is stored.
        passwordLogin("zhangwei", "kucun2026");
        toastSays("用户名或密码错误");
        assertEquals("登录", submit.getText().toString());
        assertTrue(submit.isEnabled());
        assertFalse(Session.has(login));
    }

    @Test
    public void sendCodeCountsDownFor60sAndRejectsAMalformedPhone() throws Exception {
        start(null);
        view("短信登录").performClick();
        TextView send = view("获取验证码");
        view("手机号").setText("12812345678");
        send.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());
        // The malformed number is refused locally, so the portal never logs a code for it.
        assertNull(Host.smsCode("12812345678"));

        view("手机号").setText("13812345678");
        // Compares the log before and after the click rather than against null, since an earlier
        // test in the same run may already have logged a code for this number.
        String before = Host.smsCode("13812345678");
        send.performClick();
        toastSays("验证码已发送");
        assertNotEquals(before, Host.smsCode("13812345678"));
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().endsWith(" 秒后重发"));
        // idleFor advances the paused clock: 30 s in, the label reads 30, which fits a 60 s
        // countdown that drops by one each second; 31 s more, 61 in all, restore the label and the
        // enabled state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30 秒后重发", send.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("获取验证码", send.getText().toString());
        assertTrue(send.isEnabled());
    }

    @Test
    public void smsLoginOfTheAdminWithThePrintedCodeStoresNoCompanyAndAWrongCodeShowsTheServerMessage() throws Exception {
        start(null);
        view("短信登录").performClick();
        view("手机号").setText("13900000001");
        view("获取验证码").performClick();
        toastSays("验证码已发送");

        view("登录").performClick();
        // An empty code is refused locally; the code "1" below does reach the server and is
        // rejected there.
        assertEquals("请输入手机号和验证码", ShadowToast.getTextOfLatestToast());
        view("短信验证码").setText("1");
        view("登录").performClick();
        toastSays("验证码错误或已过期");
        assertTrue(view("登录").isEnabled());

        view("短信验证码").setText(Host.smsCode("13900000001"));
        view("登录").performClick();
        assertOpensMain();
        assertTrue(new JSONObject(session().getString("userInfo")).getBoolean("is_platform_admin"));
        // For a platform admin the login stores userInfo but leaves out the companyInfo key
        // entirely.
        assertFalse(session().has("companyInfo"));
    }

    @Test
    public void storedSessionOpensMainAtOnce() throws Exception {
        // A token alone is enough for Session.has, so the login screen forwards with no click at
        // all.
        Session.put(RuntimeEnvironment.getApplication(), "token", "tok-1");
        start(null);
        assertOpensMain();
    }

    @Test
    public void registerLinkOpensTheRegisterPage() {
        start(null);
        view("没有账号?去注册").performClick();
        // The register link leaves the app through an ACTION_VIEW intent rather than opening a
        // screen of its own.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://portal.inventory.example/register/#register", next.getDataString());
    }
}
