/*
 * Native login screen that skips itself when a session already exists; otherwise it builds its
 * whole view tree in code and lets the user switch between a username/password form and a
 * phone/SMS-code form. Both forms feed doLogin, which checks the input on the UI thread. It then
 * runs the request chain on the single background executor: it posts credentials to the login
 * endpoint, uses the returned access token to fetch the profile and, for users who are not
 * platform admins, the company record, then stores the results via Session and opens MainActivity.
 * All requests go through http, which turns error responses into ApiError messages that are shown
 * as toasts. Sending an SMS code uses the same executor and drives a 60-second resend countdown on
 * the button.
 */
package com.welrobex.zhixun.kucun;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 智寻库存 APP 原生登录页。
 * POST /auth/login/(用户名密码) 或 /auth/login/phone/(手机号+验证码);
 * 成功后 GET /auth/profile/,非平台管理员再 GET /auth/company/,
 * 将结果写入 Session 后跳转主页面。
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Every request path is appended to this root, so paths passed to http must start with a
     * slash. The system property zhixun.api points it at another server, such as the portal
     * stand-in in stubs/.
     */
    static final String BASE = System.getProperty("zhixun.api", "https://portal.inventory.example/api");
    /**
     * Boolean intent extra; when a caller sets it to true, onCreate shows an expiry toast after
     * building the form.
     */
    public static final String EXTRA_EXPIRED = "expired";

    /**
     * One worker thread runs all network calls in submission order, so a send-code request and a
     * login request never overlap; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set by setMode and read by doLogin to pick which fields to check and which endpoint to call.
     */
    private boolean smsMode = false;

    private LinearLayout pwdBox, smsBox;
    private EditText userEt, pwdEt, phoneEt, codeEt;
    private Button submit;
    private Button sendCode;
    private TextView tabPwd, tabSms;
    /**
     * Resend countdown, kept in a field so a new countdown or onDestroy can cancel the running
     * one.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 已登录则直接进主页面
        if (Session.has(this)) {
            // Returning here skips buildUi entirely, so none of the view fields are assigned on
            // this path; enterMain also finishes this activity.
            enterMain();
            return;
        }
        // Lets content draw behind the status bar; the insets listener in buildUi then pads the
        // content so it stays below the bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        buildUi();
        // 登录过期跳转过来时提示
        boolean expired = getIntent().getBooleanExtra(EXTRA_EXPIRED, false);
        if (expired) Toast.makeText(this, "登录已过期,请重新登录", Toast.LENGTH_LONG).show();
    }

    private void enterMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the login screen, so Back from the main page does not return here.
        finish();
    }

    // ─────────────── UI 构建(纯代码,主题 #1a237e)───────────────
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Builds a single-line rounded input with autofill turned off and full-width 50 dp layout
     * params with a 12 dp top margin; callers that need other sizing change those params
     * afterwards, as the code field does.
     */
    private EditText field(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        // Single line first: setSingleLine replaces the transformation, and the password type's
        // masking must be set after it.
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        e.setTextSize(16);
        e.setPadding(dp(14), 0, dp(14), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(1), 0xFFD0D5DD);
        bg.setColor(0xFFFFFFFF);
        e.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(50));
        lp.topMargin = dp(12);
        e.setLayoutParams(lp);
        return e;
    }

    /**
     * Builds the gradient background, scroll view, logo, title and a white card holding the tab
     * strip, both input blocks, the submit button and the register link, then sets it as the
     * content view; the final setMode(false) makes password mode the starting state.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        // 顶部渐变背景
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ 0xFF1A237E, 0xFF1565C0 });
        root.setBackground(grad);

        ScrollView sv = new ScrollView(this);
        // fillViewport stretches the column to at least the screen height, so the gradient layout
        // does not collapse when content is short.
        sv.setFillViewport(true);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // Only a starting value; the insets listener below replaces the top and bottom padding
        // once insets arrive.
        content.setPadding(dp(24), dp(64), dp(24), dp(32));

        // Logo
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.zx_logo);
        // logo 统一着白色
        logo.setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
        logo.setAdjustViewBounds(true);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp(180), LinearLayout.LayoutParams.WRAP_CONTENT);
        content.addView(logo, llp);

        TextView sub = new TextView(this);
        sub.setText("智寻库存");
        sub.setTextColor(0xE6FFFFFF);
        sub.setTextSize(16);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(10), 0, dp(32));
        content.addView(sub);

        // 卡片
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(20), dp(22), dp(24));
        GradientDrawable cbg = new GradientDrawable();
        cbg.setCornerRadius(dp(20));
        cbg.setColor(0xFFFFFFFF);
        card.setBackground(cbg);

        // 分段 Tab
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable tbg = new GradientDrawable();
        tbg.setCornerRadius(dp(12));
        tbg.setColor(0xFFF1F3F9);
        tabs.setBackground(tbg);
        tabs.setPadding(dp(4), dp(4), dp(4), dp(4));
        tabPwd = tab("密码登录");
        tabSms = tab("短信登录");
        tabPwd.setOnClickListener(v -> setMode(false));
        tabSms.setOnClickListener(v -> setMode(true));
        // Zero width with weight 1 splits the strip evenly between the two tabs.
        tabs.addView(tabPwd, new LinearLayout.LayoutParams(0, dp(40), 1f));
        tabs.addView(tabSms, new LinearLayout.LayoutParams(0, dp(40), 1f));
        card.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 密码块
        pwdBox = new LinearLayout(this);
        pwdBox.setOrientation(LinearLayout.VERTICAL);
        userEt = field("手机号 / 用户名", InputType.TYPE_CLASS_TEXT);
        pwdEt = field("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard Done action submits just like the button; returning true marks the action
        // as handled.
        pwdEt.setOnEditorActionListener((v, a, ev) -> { doLogin(); return true; });
        pwdBox.addView(userEt);
        pwdBox.addView(pwdEt);
        card.addView(pwdBox);

        // 短信块
        smsBox = new LinearLayout(this);
        smsBox.setOrientation(LinearLayout.VERTICAL);
        phoneEt = field("手机号", InputType.TYPE_CLASS_PHONE);
        LinearLayout codeRow = new LinearLayout(this);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeEt = field("短信验证码", InputType.TYPE_CLASS_NUMBER);
        ((LinearLayout.LayoutParams) codeEt.getLayoutParams()).width = 0;
        ((LinearLayout.LayoutParams) codeEt.getLayoutParams()).weight = 1f;
        sendCode = new Button(this);
        sendCode.setText("获取验证码");
        sendCode.setAllCaps(false);
        sendCode.setOnClickListener(v -> doSendCode());
        LinearLayout.LayoutParams sclp = new LinearLayout.LayoutParams(dp(112), dp(50));
        // Same 12 dp top margin as field(), so the button lines up with the input beside it.
        sclp.topMargin = dp(12);
        sclp.leftMargin = dp(8);
        codeRow.addView(codeEt);
        codeRow.addView(sendCode, sclp);
        smsBox.addView(phoneEt);
        smsBox.addView(codeRow);
        card.addView(smsBox);

        // 登录按钮
        submit = new Button(this);
        submit.setText("登录");
        submit.setTextColor(0xFFFFFFFF);
        submit.setTextSize(17);
        submit.setAllCaps(false);
        GradientDrawable sbg = new GradientDrawable();
        sbg.setCornerRadius(dp(12));
        sbg.setColor(0xFF1A237E);
        submit.setBackground(sbg);
        submit.setOnClickListener(v -> doLogin());
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        slp.topMargin = dp(24);
        card.addView(submit, slp);

        // 注册链接
        TextView reg = new TextView(this);
        reg.setText("没有账号?去注册");
        reg.setTextColor(0xFF1A237E);
        reg.setTextSize(14);
        reg.setGravity(Gravity.CENTER);
        reg.setPadding(0, dp(18), 0, 0);
        // Opens the registration page in an outside handler via ACTION_VIEW instead of inside the
        // app.
        reg.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://portal.inventory.example/register/#register"))));
        card.addView(reg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        content.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sv.addView(content, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(sv, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // 按系统栏与输入法的内插调整内容留白
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Top uses only the system bars, while bottom also counts the keyboard, so opening the
            // keyboard grows the bottom padding and the scroll view can bring the card above it.
            int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime()).bottom;
            content.setPadding(dp(24), top + dp(48), dp(24), bottom + dp(32));
            return insets;
        });

        setMode(false);
    }

    private TextView tab(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(15);
        return t;
    }

    /**
     * Toggles which input block is visible and restyles both tabs; text already typed in the
     * hidden block is kept.
     */
    private void setMode(boolean sms) {
        smsMode = sms;
        pwdBox.setVisibility(sms ? View.GONE : View.VISIBLE);
        smsBox.setVisibility(sms ? View.VISIBLE : View.GONE);
        styleTab(tabPwd, !sms);
        styleTab(tabSms, sms);
    }

    private void styleTab(TextView t, boolean active) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(9));
        // The inactive tab gets a fully transparent fill, so the strip's grey shows through.
        g.setColor(active ? 0xFFFFFFFF : 0x00000000);
        t.setBackground(g);
        t.setTextColor(active ? 0xFF1A237E : 0xFF667085);
        t.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }

    // ─────────────── 网络请求 ───────────────
    private static class ApiError extends Exception {
        ApiError(String m) { super(m); }
    }

    /**
     * Runs one blocking request on the calling thread, so it is only called from the io executor.
     * It adds a bearer header only when a token is given and a JSON body only when body is
     * non-null, then reads the whole response as UTF-8. A status of 400 or above throws ApiError;
     * any other status returns the body text.
     */
    private String http(String method, String path, JSONObject body, String token) throws Exception {
        URL url = new URL(BASE + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // For status 400 and above the body is on the error stream, which can be null, hence the
        // null check below.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
            if (is != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) bytes.write(buf, 0, n);
            }
        }
        // Decoded once, so a character split between two reads stays whole.
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        if (code >= 400) {
            String msg = null;
            try {
                JSONObject j = new JSONObject(text);
                // The first of these keys that is present wins, e.g. a body with both detail and
                // message yields detail's text; a body that is not JSON is ignored and falls
                // through to the default.
                for (String k : new String[]{"error", "detail", "message"}) {
                    if (j.has(k)) { msg = j.optString(k); break; }
                }
            } catch (Exception ignore) { }
            if (msg == null || msg.isEmpty()) {
                // With no usable message, 400 and 401 map to the wrong-credentials text and other
                // codes to a generic one, e.g. 502 gives 请求失败(502).
                msg = (code == 401 || code == 400) ? "用户名或密码错误,请注意密码区分大小写,且不含空格" : ("请求失败(" + code + ")");
            }
            throw new ApiError(msg);
        }
        return text;
    }

    /**
     * Posts to the UI thread because it is called from the worker thread as well as the UI thread.
     */
    private void setBusy(boolean busy) {
        runOnUiThread(() -> {
            submit.setEnabled(!busy);
            submit.setText(busy ? "登录中…" : "登录");
        });
    }

    private void toast(String s) {
        runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show());
    }

    /**
     * ApiError messages are shown word for word; any other exception, such as a timeout or a
     * missing field in the response, becomes the generic network message.
     */
    private String netMsg(Exception e) {
        if (e instanceof ApiError) return e.getMessage();
        return "网络异常,请检查手机网络后重试";
    }

    /**
     * Order matters in the chain: the profile and company calls need the access token from the
     * first response, and Session is written only after all calls finish, so a failed login or
     * profile call stores nothing.
     */
    private void doLogin() {
        JSONObject body = new JSONObject();
        String path;
        try {
            if (smsMode) {
                String phone = phoneEt.getText().toString().trim();
                String code = codeEt.getText().toString().trim();
                // Phone must be 11 digits starting with 1 and a second digit from 3 to 9, e.g.
                // 13812345678 passes and 12812345678 fails; the code only has to be non-empty.
                if (!phone.matches("^1[3-9]\\d{9}$") || code.isEmpty()) {
                    toast("请输入手机号和验证码");
                    return;
                }
                body.put("phone", phone);
                body.put("code", code);
                path = "/auth/login/phone/";
            } else {
                String user = userEt.getText().toString().trim();
                // The password is not trimmed, so leading or trailing spaces are sent as typed.
                String pwd = pwdEt.getText().toString();
                if (user.isEmpty() || pwd.isEmpty()) {
                    toast("请输入用户名和密码");
                    return;
                }
                body.put("username", user);
                body.put("password", pwd);
                path = "/auth/login/";
            }
        } catch (Exception e) { return; }

        // Disables the button until the chain ends; it is re-enabled only on failure, since
        // success leaves this screen.
        setBusy(true);
        io.execute(() -> {
            try {
                JSONObject login = new JSONObject(http("POST", path, body, null));
                // getString throws if access is missing, which sends the chain to the catch block;
                // refresh is optional, and an empty value is not stored.
                String token = login.getString("access");
                String refresh = login.optString("refresh", "");
                String profile = http("GET", "/auth/profile/", null, token);

                // 非平台管理员附带拉企业信息(失败不阻断登录)
                String company = null;
                // The profile is parsed only for the admin flag and is stored as raw text.
                boolean platform = new JSONObject(profile).optBoolean("is_platform_admin", false);
                if (!platform) {
                    // A failed company fetch leaves company null, so companyInfo is not written
                    // and login still goes ahead.
                    try { company = http("GET", "/auth/company/", null, token); }
                    catch (Exception ignore) { }
                }

                Session.put(this, "token", token);
                if (!refresh.isEmpty()) Session.put(this, "refresh", refresh);
                Session.put(this, "userInfo", profile);
                if (company != null) Session.put(this, "companyInfo", company);

                // Navigation has to happen on the UI thread, not on the worker.
                runOnUiThread(this::enterMain);
            } catch (Exception e) {
                toast(netMsg(e));
                setBusy(false);
            }
        });
    }

    /**
     * Checks the phone with the same pattern as doLogin and disables the button so repeated taps
     * do not queue duplicate requests. On success the countdown re-enables the button after 60 s;
     * on failure it is re-enabled at once.
     */
    private void doSendCode() {
        String phone = phoneEt.getText().toString().trim();
        if (!phone.matches("^1[3-9]\\d{9}$")) { toast("请输入正确的手机号"); return; }
        sendCode.setEnabled(false);
        io.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("phone", phone);
                b.put("purpose", "login");
                http("POST", "/auth/send-phone-code/", b, null);
                toast("验证码已发送");
                runOnUiThread(this::startCountdown);
            } catch (Exception e) {
                toast(netMsg(e));
                runOnUiThread(() -> sendCode.setEnabled(true));
            }
        });
    }

    private void startCountdown() {
        // Cancelling first stops two timers from writing the button label at once.
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(60000, 1000) {
            // ms is the remaining time and integer division drops the remainder, e.g. 59800 ms
            // shows 59.
            @Override public void onTick(long ms) { sendCode.setText((ms / 1000) + " 秒后重发"); }
            @Override public void onFinish() { sendCode.setText("获取验证码"); sendCode.setEnabled(true); }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it no longer touches the button; shutdown lets tasks already
        // queued on io finish but accepts no new ones.
        if (timer != null) timer.cancel();
        io.shutdown();
    }
}
