/*
 * Runs the activation gate screen. It shows the device code, the license status and a disclaimer,
 * and offers several ways past the gate: pasting an activation code, a payment dialog with a
 * bundled QR image (falling back to an in-page panel), an online recheck, a limited trial, and an
 * optional QR account login. Click listeners are small objects built with this activity and an
 * integer selector. Background work runs on named threads handed the application context. The QR
 * login flow shares mQrFlowActive and mQrFlowGen, so calls tagged with an older generation are
 * ignored. finish() and back presses refuse to leave until LicenseManager reports activation,
 * except on the trial and bypass paths, which call super.finish() directly.
 */
package com.welrerio.launcher;

import app.split.MainTask;

import app.voice.TaskRunnable;

import app.launcher.ThemedActivity;
import app.launcher.DialogActionListener;
import app.launcher.DialogDismissListener;
import app.launcher.ClipboardDialogListener;
import app.launcher.DialogShowListener;
import app.launcher.ActivationRunnable;
import app.launcher.CopyButtonClickListener;
import app.launcher.AccountBindTask;
import app.launcher.QrCountdownTask;
import app.launcher.RecheckLongClickListener;
import app.launcher.ClickDispatcher;
import app.launcher.LogUtil;
import app.launcher.ThemeColors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.launcher.license.LicenseManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.license.OnlineLicense;

public class ActivationActivity extends ThemedActivity {
    private TextView mDevice;
    private TextView mStatus;
    private TextView mPayHint;
    /**
     * Activation code input; doActivate strips spaces and line breaks from its text before storing
     * it.
     */
    public EditText mCode;
    private CheckBox mAgreed;
    private View mInlinePay;
    /**
     * The one dialog this screen tracks. showDialogSafe dismisses any previous one before
     * replacing it, and dismissDialog clears this field before dismissing.
     */
    public AlertDialog mDialog;
    /**
     * Set to true in recheckLicense and not reset anywhere in this class; while it is true,
     * further recheck taps only show a wait toast.
     */
    public boolean mRechecking;

    /** 扫码登录入口；配置关闭时隐藏 */
    private TextView mAccountBtn;
    private LinearLayout mQrPanel;
    private ImageView mQrImg;
    private TextView mQrStatus;
    private TextView mQrRefresh;
    public TextView mQrTimer;
    /**
     * True between showAccountLogin and stopQrFlow; startQrPolling returns early while it is
     * false.
     */
    public boolean mQrFlowActive;
    /**
     * Incremented by each showAccountLogin and never reset. Example: the first flow gets 1 and a
     * second flow gets 2, after which startQrPolling(id, 1) returns without posting anything.
     */
    public long mQrFlowGen;
    /**
     * Cleared by stopQrFlow together with the other QR flow state.
     */
    public String mQrChallengeId;

    /** 付款页地址，后接本机设备码 */
    private static final String PAY_URL =
            "https://xp.launcher.example/xp/pay?dev=";
    /** 免责声明全文（assets/disclaimer.txt） */
    private String mDisclaimer = "";

    /**
     * Default used by showLinkDialog when config key download.url has no value.
     */
    private static final String DOWNLOAD_URL =
            "https://download.launcher.example/d/misc/ota/xp_version.json";
    /**
     * Asset file name decoded twice by loadQrBitmap: once for its size, once for its pixels.
     */
    private static final String QR_ASSET = "qr_wechat.png";

    /**
     * Captured once at the end of onCreate. startLicensePolling posts mPollLicense only when it is
     * true, so a license already active at creation never starts polling.
     */
    private boolean mWaitingForLicense;
    private static final String TAG_PAY = "XpPay";
    /** 收款码不常换，SoftReference：内存吃紧时可被回收，下次再解码 */
    private static SoftReference<Bitmap> sQrCache = new SoftReference<Bitmap>(null);

    /**
     * Returns false instead of ThemedActivity's answer, opting this screen out of that hook.
     */
    @Override
    public boolean threeFingerRightToHome() {
        return false;
    }

    /**
     * Every call is a no-op until LicenseManager.isActivated is true; releaseToHomeForTrial and
     * the bypass branch of gateBack call super.finish() to leave anyway.
     */
    @Override
    public void finish() {
        if (!LicenseManager.isActivated(this)) return;
        super.finish();
    }

    /**
     * super is never called, so the system back action cannot close the gate on its own; gateBack
     * decides.
     */
    @Override
    public void onBackPressed() {
        gateBack();
    }

    /**
     * Binds views, attaches listeners, then applies config texts and status. applyHotConfig runs
     * after mAccountBtn is found because it may hide that button and stop the QR flow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        mStatus = findViewById(R.id.txt_activation_status);
        mDevice = findViewById(R.id.txt_device_code);
        mPayHint = findViewById(R.id.txt_pay_hint);
        mCode = findViewById(R.id.edit_code);
        mAgreed = findViewById(R.id.cb_disclaimer);
        mAccountBtn = findViewById(R.id.btn_account_login);
        mQrPanel = findViewById(R.id.account_qr_panel);
        mQrImg = findViewById(R.id.img_account_qr);
        mQrStatus = findViewById(R.id.txt_account_qr_status);
        mQrRefresh = findViewById(R.id.btn_account_qr_refresh);
        mQrTimer = findViewById(R.id.txt_account_qr_timer);
        mDevice.setText(devHex());
        mDisclaimer = disclaimerText();
        TextView rules = findViewById(R.id.txt_disclaimer);
        rules.setText(mDisclaimer);
        // Each ClickDispatcher differs only in its integer, so changing a number changes which
        // action a button triggers.
        findViewById(R.id.btn_back).setOnClickListener(new ClickDispatcher(this, 7));
        findViewById(R.id.btn_copy_code).setOnClickListener(new ClickDispatcher(this, 8));
        findViewById(R.id.btn_pay).setOnClickListener(new ClickDispatcher(this, 9));
        findViewById(R.id.btn_plan_year).setOnClickListener(new ClickDispatcher(this, 10));
        findViewById(R.id.btn_plan_permanent).setOnClickListener(new ClickDispatcher(this, 11));
        View recheck = findViewById(R.id.btn_recheck);
        recheck.setOnClickListener(new ClickDispatcher(this, 12));
        recheck.setOnLongClickListener(new RecheckLongClickListener(this, 0));
        findViewById(R.id.btn_trial_later).setOnClickListener(new ClickDispatcher(this, 13));
        findViewById(R.id.btn_download).setOnClickListener(new ClickDispatcher(this, 0));
        findViewById(R.id.btn_view_disclaimer).setOnClickListener(new ClickDispatcher(this, 1));
        findViewById(R.id.btn_paste).setOnClickListener(new ClickDispatcher(this, 2));
        findViewById(R.id.btn_activate).setOnClickListener(new ClickDispatcher(this, 3));
        // The login and refresh buttons may be absent from the layout, so their listeners are
        // attached only when the views exist.
        if (mAccountBtn != null) {
            mAccountBtn.setOnClickListener(new ClickDispatcher(this, 4));
        }
        if (mQrRefresh != null) {
            mQrRefresh.setOnClickListener(new ClickDispatcher(this, 5));
        }
        applyHotConfig();
        updateStatus();
        // Set after updateStatus and before the first onResume, so that onResume already knows
        // whether to start polling.
        mWaitingForLicense = !LicenseManager.isActivated(this);
    }

    /**
     * Refreshes the status text on every return to the foreground, then restarts polling if still
     * waiting.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateStatus();
        // 仅在「尚未授权」期间轮询授权状态
        startLicensePolling();
    }

    /**
     * onResume restarts only license polling, not the QR flow, so an open QR login is closed for
     * good by a pause and must be reopened.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 停止轮询与扫码流程，关闭弹窗
        mHandler.removeCallbacks(mPollLicense);
        stopQrFlow();
        dismissDialog();
    }

    /** 主线程轮询句柄 */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Built with selector 0; onPause, releaseToHome and releaseToHomeForTrial remove it from
     * mHandler, and onDestroy clears the whole handler.
     */
    private final Runnable mPollLicense = new ActivationRunnable(this, 0);

    /** 仅在「尚未授权」时启动轮询，授权后别常驻空转 */
    private void startLicensePolling() {
        // Removing before posting keeps at most one pending copy, since onResume may run many
        // times.
        mHandler.removeCallbacks(mPollLicense);
        if (mWaitingForLicense) mHandler.post(mPollLicense);
    }

    // ================= 扫码登录（全局开关；关则完全隐藏） =================

    public final Handler mAccountHandler = new Handler(Looper.getMainLooper());
    private Runnable mQrPollRunnable;
    private Runnable mQrCountdownRunnable;

    /** bind 失败文案：account.bind_fail 可由配置覆盖，%MSG% 占位原因 */
    public final String bindFailText(String reason, String fallback) {
        String tpl = OnlineLicense.getConfigString(this, "account.bind_fail", "绑定失败：%MSG%");
        String body;
        if ("SEAT_FULL".equalsIgnoreCase(reason)) {
            body = "本车机已被其他账号绑定，请先在手机上解除绑定";
        } else if ("TOKEN_INVALID".equalsIgnoreCase(reason)) {
            body = "二维码已失效，请点击「用账号登录」重新获取";
        } else {
            body = (fallback == null || fallback.isEmpty()) ? "绑定失败，请稍后重试" : fallback;
        }
        return tpl.replace("%MSG%", body);
    }

    /**
     * A missing status view or a null message leaves the current text unchanged.
     */
    private void setQrStatus(String s) {
        if (mQrStatus != null && s != null) mQrStatus.setText(s);
    }

    /** 显示扫码登录面板并在后台获取二维码 */
    public final void showAccountLogin() {
        // stopQrFlow cancels pending poll and countdown runnables and hides the panel, which the
        // next lines show again. The old image is cleared so a stale code is not shown while a new
        // one is fetched.
        if (dead()) return;
        stopQrFlow();
        if (mQrPanel != null) mQrPanel.setVisibility(View.VISIBLE);
        if (mQrImg != null) {
            mQrImg.setImageBitmap(null);
            mQrImg.setVisibility(View.VISIBLE);
        }
        setQrStatus(OnlineLicense.getConfigString(this, "account.qr_waiting", "等待扫码…"));
        if (mQrRefresh != null) mQrRefresh.setVisibility(View.GONE);
        if (mQrTimer != null) mQrTimer.setText("");
        mQrFlowActive = true;
        // Pre-increment: the new number goes to the worker, so anything still carrying the
        // previous number no longer matches mQrFlowGen.
        long gen = ++mQrFlowGen;
        final Context appCtx = getApplicationContext();
        final String devHex = devHex();
        new Thread(new TaskRunnable(this, appCtx, devHex, gen), "xp-account-qr").start();
    }

    /** 展示二维码：base64 优先；失败才文案。 */
    public final void renderQr(String qrBase64, String qrUrl) {
        // Without the image view nothing is rendered, not even the qrUrl fallback text.
        if (mQrImg == null) return;
        Bitmap bmp = null;
        try {
            if (qrBase64 != null && !qrBase64.isEmpty()) {
                byte[] bytes = Base64.decode(qrBase64, Base64.DEFAULT);
                if (bytes != null && bytes.length > 0) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four; a QR code needs no alpha
                    // channel.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                }
            }
        } catch (Throwable t) {
            LogUtil.logFailure("二维码 base64 解码失败: ", t, TAG_PAY);
            bmp = null;
        }
        if (bmp != null) {
            mQrImg.setImageBitmap(bmp);
            mQrImg.setVisibility(View.VISIBLE);
        } else {
            mQrImg.setImageBitmap(null);
            mQrImg.setVisibility(View.GONE);
            // With no image, the status line shows qrUrl when it is non-empty, otherwise the
            // configured waiting text.
            if (qrUrl != null && !qrUrl.isEmpty()) setQrStatus(qrUrl); else setQrStatus(
                    OnlineLicense.getConfigString(this, "account.qr_waiting", "等待扫码…"));
        }
    }

    /**
     * Stops polling and countdown but leaves the panel visible and mQrFlowActive as it was,
     * showing the refresh button and the message.
     */
    public final void showQrError(String msg) {
        stopQrPollRunnable();
        stopQrCountdownRunnable();
        setQrStatus(msg);
        if (mQrImg != null) mQrImg.setImageBitmap(null);
        if (mQrRefresh != null) mQrRefresh.setVisibility(View.VISIBLE);
        if (mQrTimer != null) mQrTimer.setText("");
    }

    /**
     * Same teardown as showQrError, with the text taken from account.qr_expired.
     */
    public final void showQrExpired() {
        stopQrPollRunnable();
        stopQrCountdownRunnable();
        setQrStatus(OnlineLicense.getConfigString(this, "account.qr_expired", "二维码已过期，点击重新生成"));
        if (mQrImg != null) mQrImg.setImageBitmap(null);
        if (mQrRefresh != null) mQrRefresh.setVisibility(View.VISIBLE);
        if (mQrTimer != null) mQrTimer.setText("");
    }

    /** 轮询扫码状态；仅对当前这一代扫码流程生效 */
    public final void startQrPolling(String challengeId, long gen) {
        stopQrPollRunnable();
        // Drops calls from a stopped or replaced flow; gen 1 while mQrFlowGen is 2 posts nothing.
        if (!mQrFlowActive || gen != mQrFlowGen) return;
        if (challengeId == null || challengeId.isEmpty()) return;
        // 轮询任务通过该数组拿到自身引用，以便再次投递
        final Runnable[] self = new Runnable[1];
        // self[0] is filled only after construction because the runnable cannot refer to itself
        // before it exists.
        TaskRunnable poll = new TaskRunnable(this, gen, challengeId, self);
        self[0] = poll;
        // The same instance is kept here so stopQrPollRunnable can remove it from mAccountHandler.
        mQrPollRunnable = poll;
        mAccountHandler.post(poll);
    }

    public final void startQrCountdown(long expireAtMs, long gen) {
        stopQrCountdownRunnable();
        // A non-positive expireAtMs is treated as missing: the deadline becomes now plus
        // account.qr_seconds (default 120), so a call at time t expires at t + 120000 ms. The
        // 1000L keeps the multiplication in long arithmetic.
        final long expAt = (expireAtMs <= 0L)
                ? (System.currentTimeMillis() + OnlineLicense.getConfigInt(this, "account.qr_seconds", 120) * 1000L)
                : expireAtMs;
        // Unlike startQrPolling, this method itself does not compare gen with mQrFlowGen; the task
        // receives gen along with the deadline.
        QrCountdownTask countdown = new QrCountdownTask(this, gen, expAt);
        mQrCountdownRunnable = countdown;
        mAccountHandler.post(countdown);
    }

    /**
     * removeCallbacks drops only pending posts of this instance; a run already executing is not
     * interrupted. Clearing the field makes a second stop a no-op.
     */
    private void stopQrPollRunnable() {
        if (mQrPollRunnable != null) {
            mAccountHandler.removeCallbacks(mQrPollRunnable);
            mQrPollRunnable = null;
        }
    }

    private void stopQrCountdownRunnable() {
        if (mQrCountdownRunnable != null) {
            mAccountHandler.removeCallbacks(mQrCountdownRunnable);
            mQrCountdownRunnable = null;
        }
    }

    /**
     * Called from showAccountLogin, onPause, onDestroy and applyHotConfig. mQrFlowGen is left as
     * is, so the next showAccountLogin still moves it forward.
     */
    public final void stopQrFlow() {
        mQrFlowActive = false;
        stopQrPollRunnable();
        stopQrCountdownRunnable();
        mQrChallengeId = null;
        if (mQrPanel != null) mQrPanel.setVisibility(View.GONE);
    }

    public final void doAccountBind(String challengeId, String accountToken, final long gen) {
        // A null or empty challengeId skips the bind and leaves the panel unchanged.
        if (challengeId == null || challengeId.isEmpty()) return;
        if (mQrRefresh != null) mQrRefresh.setVisibility(View.GONE);
        setQrStatus(OnlineLicense.getConfigString(this, "account.qr_confirmed", "已扫码，请在手机上确认"));
        final Context ctx = getApplicationContext();
        // The bind thread gets gen so its result can be matched to the flow that started it.
        new Thread(new AccountBindTask(this, challengeId, accountToken, ctx, gen), "xp-account-bind").start();
    }

    /** 当前授权 + 联网校验时间 */
    public final void updateStatus() {
        mStatus.setText(LicenseManager.getStatusText(this));
        if (mPayHint != null) {
            long at = 0L;
            // Any failure reading the prefs counts as never checked (0).
            try { at = OnlineLicense.getLicensePrefs(this).getLong("checked_at", 0L); } catch (Throwable t) { at = 0L; }
            // Example: checked_at 0 selects the never-verified phrase; a positive value is
            // formatted as month-day hour:minute in the device's default time zone.
            String when = at > 0L
                    ? new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(at))
                    : "尚未成功联网核验";
            // status.pay_hint_dynamic 内可放 %WHEN% 占位时间文案
            String dyn = OnlineLicense.getConfigString(this, "status.pay_hint_dynamic", null);
            // Without status.pay_hint_dynamic, a fixed three-line text is used whose last line
            // ends with the time.
            mPayHint.setText(dyn != null ? dyn.replace("%WHEN%", when)
                    : ("微信扫码转账，请在转账说明里填本机 16 位设备码，人工确认后开通。"
                    + "\n付款后无需重启，车机保持联网即可；也可点「我已付款 · 立即校验」主动复核。"
                    + "\n上次联网核验：" + when));
        }
    }

    /** 校验进行中防连点防抖 */
    public final void recheckLicense() {
        if (mRechecking) {
            Toast.makeText(this, "正在校验，请稍候…", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the thread starts, so a second tap during startup is already rejected.
        mRechecking = true;
        Toast.makeText(this, "正在联网校验授权…", Toast.LENGTH_SHORT).show();
        final Context app = getApplicationContext();
        new Thread(new MainTask(22, this, app, false),
                "xp-recheck").start();
    }

    /** 校验勾选免责后，保存并校验激活码；失败时清掉已存的激活码 */
    public final void doActivate() {
        if (mAgreed != null && !mAgreed.isChecked()) {
            Toast.makeText(this, "请先阅读并勾选同意《免责声明》", Toast.LENGTH_LONG).show();
            return;
        }
        String raw = mCode.getText().toString();
        String error;
        // getText().toString() on an EditText yields a string; the null branch is a guard.
        if (raw == null) {
            error = "激活码为空";
        } else {
            // trim strips whitespace at both ends; the replaces remove every inner space and line
            // break. Example: " AB CD\r\n" becomes "ABCD", but an inner tab would stay.
            String code = raw.trim().replace("\n", "").replace("\r", "").replace(" ", "");
            // The cleaned code is stored before tryActivate, which is passed only the activity,
            // and removed on failure so a rejected code is not left in xp_license.
            getSharedPreferences("xp_license", 0).edit().putString("activation_code", code).apply();
            error = LicenseManager.tryActivate(this);
            if (error != null) {
                getSharedPreferences("xp_license", 0).edit().remove("activation_code").apply();
            }
        }
        if (error == null) {
            // On success the trial state is cleared, dialogs closed and the field emptied before
            // releaseToHome; the overridden finish() now passes because the license is active.
            OnlineLicense.clearTrialState(this);
            dismissDialog();
            Toast.makeText(this, "激活成功", Toast.LENGTH_SHORT).show();
            mCode.setText("");
            updateStatus();
            releaseToHome();
            return;
        }
        // The error text returned by tryActivate is shown to the user as is.
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        updateStatus();
    }

    /** 读取 assets 中的免责声明全文 */
    private String disclaimerText() {
        InputStream in = null;
        try {
            in = getAssets().open("disclaimer.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int read;
            while ((read = in.read(buf)) > 0) out.write(buf, 0, read);
            // Decodes only after all bytes are collected, so multi-byte UTF-8 characters split
            // across chunks still decode correctly.
            return new String(out.toByteArray(), "UTF-8").trim();
        } catch (Throwable t) {
            // Any failure returns a placeholder, never null, so setText in onCreate always gets a
            // string.
            return "（声明文件读取失败）";
        } finally {
            closeQuietly(in);
        }
    }

    /** 查看免责声明全文 */
    public final void showDisclaimerDialog() {
        if (dead()) return;
        try {
            TextView body = new TextView(this);
            body.setText(mDisclaimer);
            body.setTextSize(15f);
            body.setTextColor(ThemeColors.textPrimary());
            // Padding is in raw pixels, not dp.
            body.setPadding(32, 24, 32, 24);

            ScrollView scroll = new ScrollView(this);
            scroll.addView(body);

            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle("小跑桌面软件使用免责声明")
                    .setView(scroll)
                    .setPositiveButton("我已阅读", null)
                    .create();
            dlg.setOnShowListener(new DialogShowListener(this, 2));
            showDialogSafe(dlg);
        } catch (Throwable t) {
            LogUtil.logFailure("免责声明弹窗失败: ", t, TAG_PAY);
            Toast.makeText(this, "免责声明已在右侧全文展示，可直接阅读", Toast.LENGTH_LONG).show();
        }
    }

    public final void showLinkDialog() {
        if (dead()) return;
        // 下载地址可由配置 download.url 覆盖
        final String download = OnlineLicense.getConfigString(this, "download.url", DOWNLOAD_URL);
        // Stays false unless showDialogSafe reports the dialog showing; every failure ends in
        // copying the link and a toast that contains it.
        boolean ok = false;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);

        final TextView tip = new TextView(this);
        tip.setText(OnlineLicense.getConfigString(this, "download.tip",
                "复制下面的地址到手机浏览器打开，里面写着当前发布版本号和安装包直链。\n"
                + "如果本机装了浏览器，也可以直接点「用浏览器打开」。"));
        tip.setTextSize(15f);
        tip.setTextColor(ThemeColors.textPrimary());
        tip.setLineSpacing(1f, 1.25f);
        root.addView(tip);

        final TextView link = new TextView(this);
        link.setText(download);
        link.setTextSize(15f);
        link.setTextColor(getResources().getColor(R.color.xp_accent));
        // Selectable so the address can be copied by hand even if the buttons fail.
        link.setTextIsSelectable(true);
        link.setPadding(0, dp(14), 0, 0);
        root.addView(link);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        try {
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(OnlineLicense.getConfigString(this, "download.title", "下载新版"))
                    .setView(scroll)
                    .setPositiveButton("复制下载链接", new ClipboardDialogListener(this, download, 3))
                    .setNeutralButton("用浏览器打开", new ClipboardDialogListener(this, download, 2))
                    .setNegativeButton("关闭", null)
                    .create();
            dlg.setOnShowListener(new DialogShowListener(this, 1));
            ok = showDialogSafe(dlg);
        } catch (Throwable t) {
            LogUtil.logFailure("下载面板构建/显示异常: ", t, TAG_PAY);
            ok = false;
        }
        if (!ok) {
            copy(download);
            Toast.makeText(this, "下载链接已复制，请到手机浏览器打开：" + download, Toast.LENGTH_LONG).show();
        }
    }

    // ---- 授权 / 导航 ----
    private int dp(int v) {
        // Rounds to the nearest pixel. Example: at density 1.5, dp(20) = (int)(30 + 0.5) = 30 and
        // dp(7) = (int)(10.5 + 0.5) = 11.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Dialog and navigation entry points check this first, because showing a window for a
     * finishing or destroyed activity can throw.
     */
    public final boolean dead() {
        if (isFinishing()) return true;
        return isDestroyed();
    }

    public final String devHex() {
        return legacyDeviceCode(this);
    }

    /**
     * If activated, finish() passes its own check. If not, but canBypassGate allows it,
     * super.finish() skips that check. Otherwise a configurable toast is shown and the screen
     * stays.
     */
    public final void gateBack() {
        if (LicenseManager.isActivated(this)) finish();
        else if (OnlineLicense.canBypassGate(this)) super.finish();
        else Toast.makeText(this,
                OnlineLicense.getConfigString(this, "status.gate_back_toast",
                        "请先完成订阅并激活；或点左栏最下方「暂不激活」限时体验"),
                Toast.LENGTH_LONG).show();
    }

    /** 发放限时体验：时长须为正、最多 2 次，本机已授权时拒绝 */
    public final void enterTrial() {
        // Defaults to 10 minutes when trial.minutes is not configured.
        int trialMinutes = OnlineLicense.getConfigInt(this, "trial.minutes", 10);
        boolean ok = false;
        try {
            if (trialMinutes <= 0) {
                Log.i("XpTrial", "拒绝发放试用：时长非法 minutes=" + trialMinutes);
            } else {
                android.content.SharedPreferences tp = getSharedPreferences("xp_trial", 0);
                int used = tp.getInt("uses", 0);
                // uses counts grants stored in xp_trial prefs: values 0 and 1 allow a grant, 2 or
                // more refuse.
                if (used >= 2) {
                    Log.i("XpTrial", "拒绝发放试用：次数已达上限 uses=" + used);
                } else {
                    boolean alreadyGranted;
                    try {
                        // A cached result of 1 or an active license refuses the trial; a read
                        // error also refuses rather than grants.
                        int s = OnlineLicense.checkCachedLicense(this);
                        alreadyGranted = s == 1 || LicenseManager.isActivated(this);
                    } catch (Throwable t2) {
                        Log.w("XpTrial", "授权状态读取异常，拒绝发放试用: " + t2.getMessage());
                        alreadyGranted = true;
                    }
                    if (alreadyGranted) {
                        Log.i("XpTrial", "拒绝发放试用：本机已有有效授权或在线校验成功");
                    } else {
                        // Cast to long before multiplying. Example: 10 minutes adds 600000 ms; in
                        // int arithmetic, values above about 35791 minutes would overflow.
                        long expiresAt = System.currentTimeMillis()
                                + (long) trialMinutes * 60L * 1000L;
                        // Increments uses, stores the deadline and removes expired_logged in one
                        // editor, so the three keys are applied together.
                        tp.edit().putInt("uses", used + 1)
                                .putLong("expires_at", expiresAt)
                                .remove("expired_logged")
                                .apply();
                        Log.i("XpTrial", "发放试用 uses=" + (used + 1) + "/2"
                                + " minutes=" + trialMinutes
                                + " expiresAt=" + expiresAt);
                        ok = true;
                    }
                }
            }
        } catch (Throwable t) {
            LogUtil.appendAndLog(t, new StringBuilder("发放试用失败: "), "XpTrial");
            ok = false;
        }
        // Every refusal, whatever its cause, shows the status.trial_used_toast text.
        if (!ok) {
            Toast.makeText(this, OnlineLicense.getConfigString(this, "status.trial_used_toast", "限时体验次数已用完，请完成订阅后使用桌面"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // %MIN% is filled from a fresh read of trial.minutes.
        Toast.makeText(this,
                OnlineLicense.getConfigString(this, "status.trial_ok_toast",
                        "已进入限时体验（%MIN% 分钟），期间可正常使用桌面")
                        .replace("%MIN%", String.valueOf(OnlineLicense.getConfigInt(this, "trial.minutes", 10))),
                Toast.LENGTH_LONG).show();
        releaseToHomeForTrial();
    }

    /**
     * Same as releaseToHome, but calls super.finish() because the overridden finish() does nothing
     * while still unlicensed.
     */
    private void releaseToHomeForTrial() {
        mHandler.removeCallbacks(mPollLicense);
        dismissDialog();
        // Callbacks and dialogs are cleaned up before this check, so they are cleared even when
        // navigation is skipped.
        if (dead()) return;
        Intent i = new Intent(this, LauncherActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing LauncherActivity in the task and removes
        // activities above it instead of stacking a new instance.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        super.finish();
    }

    /**
     * Relies on the overridden finish(), so the screen closes only if LicenseManager already
     * reports activation.
     */
    public final void releaseToHome() {
        mHandler.removeCallbacks(mPollLicense);
        dismissDialog();
        if (dead()) return;
        Intent i = new Intent(this, LauncherActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    // ---- 微信收款弹窗 ----

    public final void showPayDialog() {
        if (dead()) return;
        String dev = devHex();
        // The device code is appended to PAY_URL without URL encoding.
        String url = PAY_URL + dev;
        boolean ok = false;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);

        TextView tip = new TextView(this);
        tip.setText(OnlineLicense.getConfigString(this, "pay.dialog_tip",
                "请用【手机微信】扫描下方二维码付款。"
                        + "\n转账时在「添加转账说明」里填本机 16 位设备码（关键，填错无法开通）。"
                        + "\n金额即档位：30 元 = 一年，68 元 = 永久。"
                        + "\n付款后由卖家人工确认并开通，车机保持联网即可，无需重启。"));
        tip.setTextSize(15f);
        tip.setTextColor(ThemeColors.textPrimary());
        tip.setLineSpacing(1f, 1.25f);
        root.addView(tip);

        Bitmap bmp = loadQrBitmap();
        if (bmp != null) {
            android.widget.ImageView img = new android.widget.ImageView(this);
            img.setImageBitmap(bmp);
            img.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            img.setBackgroundColor(0xFFFFFFFF);
            img.setPadding(dp(8), dp(8), dp(8), dp(8));
            // The image height is min(dp(320), 45% of screen height), but never below dp(160).
            // Example: a 720 px screen at density 1.5 gives maxPx 324 and dp(320) 480, so box is
            // 324 and the height is max(240, 324) = 324.
            int maxPx = (int) (getResources().getDisplayMetrics().heightPixels * 0.45f);
            int box = Math.min(dp(320), maxPx);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Math.max(dp(160), box));
            img.setLayoutParams(lp);
            root.addView(img);
        } else {
            TextView fail = new TextView(this);
            fail.setText(OnlineLicense.getConfigString(this, "pay.qr_fail", "（收款码图片读取失败，请复制付款链接到手机打开）"));
            fail.setTextColor(0xFFD93025);
            fail.setTextSize(14f);
            root.addView(fail);
        }

        TextView devView = new TextView(this);
        devView.setText("本机设备码：" + dev);
        devView.setTextSize(18f);
        devView.setTextColor(ThemeColors.textPrimary());
        devView.setTextIsSelectable(true);
        devView.setPadding(0, dp(14), 0, dp(6));
        root.addView(devView);

        TextView link = new TextView(this);
        link.setText("付款链接（手机浏览器打开）：\n" + url);
        link.setTextSize(13f);
        link.setTextColor(ThemeColors.textPrimary());
        link.setTextIsSelectable(true);
        root.addView(link);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        try {
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(OnlineLicense.getConfigString(this, "pay.dialog_title", "小跑桌面 · 订阅付款"))
                    .setView(scroll)
                    .setPositiveButton("复制设备码", new ClipboardDialogListener(this, dev, 1))
                    .setNeutralButton("复制付款链接", new ClipboardDialogListener(this, url, 0))
                    .setNegativeButton("关闭", null)
                    .create();
            dlg.setOnShowListener(new DialogShowListener(this, 0));
            ok = showDialogSafe(dlg);
        } catch (Throwable t) {
            LogUtil.logFailure("付款弹窗构建/显示异常: ", t, TAG_PAY);
            ok = false;
        }
        if (!ok) {
            // Dialog 不可用 → 页内面板兜底
            showPayInline(dev, url);
        }
    }

    /** 懒加载 + 软引用缓存收款码：仅首次弹窗解码，内存吃紧自动回收 */
    private Bitmap loadQrBitmap() {
        Bitmap cached = sQrCache.get();
        // A bitmap recycled elsewhere can no longer be drawn, so it is decoded again.
        if (cached != null && !cached.isRecycled()) return cached;
        InputStream in = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels; the stream is
            // reopened below because this decode consumed it.
            opt.inJustDecodeBounds = true;
            in = getAssets().open(QR_ASSET);
            BitmapFactory.decodeStream(in, null, opt);
            closeQuietly(in);
            // Math.max(1, …) keeps the target above 0, which would otherwise drive the loop
            // straight to the cap.
            int targetSide = Math.max(1, (int) (getResources().getDisplayMetrics().heightPixels * 0.45f));
            int sample = 1;
            while (opt.outHeight / (sample * 2) >= targetSide && sample < 8) sample *= 2;
            opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            in = getAssets().open(QR_ASSET);
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opt);
            // Only successful decodes are cached; a null result is retried on the next call.
            if (bmp != null) sQrCache = new SoftReference<Bitmap>(bmp);
            else Log.w(TAG_PAY, "收款码解码返回 null sample=" + sample);
            return bmp;
        } catch (Throwable t) {
            Log.w(TAG_PAY, "内置收款码读取失败: " + t);
            return null;
        } finally {
            // Closes whichever stream in refers to when the method exits.
            closeQuietly(in);
        }
    }

    /**
     * Tolerates null and swallows close errors, so cleanup cannot mask the method's result.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) try { in.close(); } catch (Throwable ignore) {}
    }

    /** Dialog 不可用时页内付款兜底：微信收款码 + 设备码 + 复制按钮，贴满屏不被裁 */
    private void showPayInline(String dev, String url) {
        if (dead()) return;
        try {
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            // Without the content root, falls back to copying the payment link.
            if (content == null) { copy(url); Toast.makeText(this, "付款链接已复制：" + url, Toast.LENGTH_LONG).show(); return; }
            // Removes an earlier inline panel so repeated calls do not stack overlays.
            dismissInlinePay();
            LinearLayout panel = new LinearLayout(this);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackgroundColor(0xFF141A22);
            int p = dp(24);
            panel.setPadding(p, p, p, p);
            TextView title = new TextView(this);
            title.setText(OnlineLicense.getConfigString(this, "pay.dialog_title", "小跑桌面 · 订阅付款"));
            title.setTextSize(22f);
            title.setTextColor(0xFFFFFFFF);
            panel.addView(title);
            TextView tip = new TextView(this);
            tip.setText(OnlineLicense.getConfigString(this, "pay.inline_tip",
                    "请用【手机微信】扫描下方二维码付款。\n"
                            + "转账说明里填本机 16 位设备码（关键）：%DEV%\n"
                            + "金额即档位：30 元 = 一年，68 元 = 永久。\n"
                            + "付款后由卖家人工确认并开通，车机保持联网即可。").replace("%DEV%", dev));
            tip.setTextSize(15f);
            tip.setTextColor(0xFFE8EDF5);
            tip.setLineSpacing(1f, 1.25f);
            tip.setPadding(0, dp(12), 0, dp(8));
            panel.addView(tip);
            Bitmap bmp = loadQrBitmap();
            if (bmp != null) {
                android.widget.ImageView img = new android.widget.ImageView(this);
                img.setImageBitmap(bmp);
                img.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                img.setBackgroundColor(0xFFFFFFFF);
                img.setPadding(dp(8), dp(8), dp(8), dp(8));
                int maxPx = (int) (getResources().getDisplayMetrics().heightPixels * 0.42f);
                // -1 is MATCH_PARENT. The height cap here is 42% of the screen, against 45% in the
                // dialog version.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.max(dp(160), Math.min(dp(320), maxPx)));
                img.setLayoutParams(lp);
                panel.addView(img);
            }
            TextView link = new TextView(this);
            link.setText("付款链接：\n" + url);
            link.setTextSize(13f);
            link.setTextColor(0xFFE8EDF5);
            link.setTextIsSelectable(true);
            link.setPadding(0, dp(10), 0, dp(10));
            panel.addView(link);
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            android.widget.Button btnDev = new android.widget.Button(this);
            btnDev.setText("复制设备码");
            btnDev.setOnClickListener(new CopyButtonClickListener(this, dev, 0));
            // Zero width with weight 1 splits the row into three equal buttons; -2 is
            // WRAP_CONTENT.
            actions.addView(btnDev, new LinearLayout.LayoutParams(0, -2, 1));
            android.widget.Button btnUrl = new android.widget.Button(this);
            btnUrl.setText("复制付款链接");
            btnUrl.setOnClickListener(new CopyButtonClickListener(this, url, 1));
            actions.addView(btnUrl, new LinearLayout.LayoutParams(0, -2, 1));
            android.widget.Button btnClose = new android.widget.Button(this);
            btnClose.setText("关闭");
            btnClose.setOnClickListener(new ClickDispatcher(this, 6));
            actions.addView(btnClose, new LinearLayout.LayoutParams(0, -2, 1));
            panel.addView(actions);
            ScrollView scroll = new ScrollView(this);
            scroll.setBackgroundColor(0xFF141A22);
            scroll.addView(panel);
            // Added last to the content FrameLayout, so it draws over the whole activity layout at
            // full size.
            content.addView(scroll, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Kept so dismissInlinePay can detach exactly this view later.
            mInlinePay = scroll;
            Log.w(TAG_PAY, "Dialog 不可用，已启用页内付款兜底面板");
        } catch (Throwable t) {
            LogUtil.logFailure("页内付款兜底也失败: ", t, TAG_PAY);
            copy(url);
            Toast.makeText(this, "付款链接已复制：" + url, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false when dlg is null, the activity is dead, or show throws; otherwise it returns
     * whether the dialog reports showing right after show(). Callers use false to fall back to
     * copying or to the inline panel.
     */
    private boolean showDialogSafe(AlertDialog dlg) {
        if (dlg == null || dead()) return false;
        // Only one dialog is tracked, so any previous one is closed first.
        dismissDialog();
        mDialog = dlg;
        try {
            dlg.setOnDismissListener(new DialogDismissListener(this));
            dlg.show();
            return dlg.isShowing();
        } catch (Throwable t) {
            LogUtil.logFailure("弹窗显示失败: ", t, TAG_PAY);
            // The failed dialog is no longer tracked, so dismissDialog will not touch it.
            mDialog = null;
            return false;
        }
    }

    public final void dismissDialog() {
        // The field is cleared before dismissing; errors from dismissing a window that is already
        // gone are swallowed.
        Dialog d = mDialog;
        mDialog = null;
        if (d != null) {
            try { if (d.isShowing()) d.dismiss(); } catch (Throwable ignore) {}
        }
    }

    public final void dismissInlinePay() {
        // Clears the field first, then detaches the panel from whatever parent it has.
        View v = mInlinePay;
        mInlinePay = null;
        if (v != null) try {
            android.view.ViewParent p = v.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(v);
        } catch (Throwable ignore) {}
    }

    /** 限制 Dialog 窗口尺寸：宽 62%；tall 时高 88%，否则自适应 */
    public final void limitDialogWindow(DialogInterface di, boolean tall) {
        try {
            if (!(di instanceof AlertDialog)) return;
            Window window = ((AlertDialog) di).getWindow();
            if (window == null) return;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Example: a 1920x720 screen gives a width of 1190 px and, when tall, a height of 633
            // px; otherwise -2 (WRAP_CONTENT) lets the content decide.
            window.setLayout((int) (dm.widthPixels * 0.62f),
                    tall ? (int) (dm.heightPixels * 0.88f) : -2);
        } catch (Throwable ignore) {}
    }

    /** 清缓存确认：清掉本机在线授权记录并重启桌面，复现未授权启动 */
    public final void confirmClearLicenseCache() {
        if (dead()) return;
        // Built before the dialog so that the confirm button and both fallback paths run the same
        // action.
        final ActivationRunnable action = new ActivationRunnable(this, 1);
        try {
            boolean ok = showDialogSafe(new AlertDialog.Builder(this)
                    .setTitle("清除本机授权缓存？")
                    .setMessage(OnlineLicense.getConfigString(this, "status.clear_cache_msg",
                            "用于授权异常排查 / 真机回归：清掉本机在线授权记录并重启桌面，完整复现未授权时的启动与激活流程。\n\n已购设备联网后会自动恢复，不会解除购买。"))
                    .setPositiveButton("清除并重启", new DialogActionListener(action, 2))
                    .setNegativeButton("取消", null)
                    .create());
            if (!ok) action.run(); // 对话框未能显示时直接执行
        } catch (Throwable t) {
            Log.w(TAG_PAY, "清缓存确认弹窗失败，直接执行: " + t);
            // A failure while building the dialog also runs the action, without confirmation.
            action.run();
        }
    }

    @Override
    public void onDestroy() {
        // Passing null removes every pending post on the handler, so no runnable holding this
        // activity runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
        stopQrFlow();
        mAccountHandler.removeCallbacksAndMessages(null);
        dismissDialog();
        dismissInlinePay();
        super.onDestroy();
    }

    private void applyHotConfig() {
        // Keys with a null default change the layout text only when the config provides a value,
        // because setTextIfExists ignores null.
        setTextIfExists(R.id.btn_plan_year, OnlineLicense.getConfigString(this, "ui.plan_year_label", null));
        setTextIfExists(R.id.btn_plan_permanent, OnlineLicense.getConfigString(this, "ui.plan_permanent_label", null));
        setTextIfExists(R.id.txt_pay_hint, OnlineLicense.getConfigString(this, "ui.pay_hint", null));
        setTextIfExists(R.id.txt_rules, OnlineLicense.getConfigString(this, "ui.rules_block", null));
        setTextIfExists(R.id.btn_pay, OnlineLicense.getConfigString(this, "ui.pay_button", "去付款"));
        setTextIfExists(R.id.btn_recheck, OnlineLicense.getConfigString(this, "ui.recheck_button", "我已付款 · 立即校验"));
        setTextIfExists(R.id.btn_trial_later, OnlineLicense.getConfigString(this, "ui.trial_button", "暂不激活，先用桌面（限时体验）"));
        setTextIfExists(R.id.cb_disclaimer, OnlineLicense.getConfigString(this, "ui.disclaimer_checkbox", "我已阅读并同意《小跑桌面软件使用免责声明》"));
        setTextIfExists(R.id.btn_view_disclaimer, OnlineLicense.getConfigString(this, "ui.view_disclaimer", "查看完整免责声明"));
        setTextIfExists(R.id.txt_sub_title, OnlineLicense.getConfigString(this, "ui.subscription_title", "订阅方案（2026-11-08 00:00 起正式收费）"));
        EditText code = (EditText) findViewById(R.id.edit_code);
        if (code != null) {
            String hint = OnlineLicense.getConfigString(this, "ui.activate_hint", "粘贴激活码");
            if (hint != null) code.setHint(hint);
        }
        setTextIfExists(R.id.btn_account_login, OnlineLicense.getConfigString(this, "account.login_label", "用账号登录"));
        if (mAccountBtn != null) {
            // account.enabled accepts a Boolean, or a String parsed by Boolean.parseBoolean
            // ("true" in any letter case). Any other type, or no value, hides the login button and
            // stops the flow.
            Object ev = OnlineLicense.lookupPath("account.enabled", OnlineLicense.loadHotConfig(this));
            boolean on = ev instanceof Boolean ? (Boolean) ev
                    : (ev instanceof String ? Boolean.parseBoolean((String) ev) : false);
            mAccountBtn.setVisibility(on ? View.VISIBLE : View.GONE);
            if (!on) stopQrFlow();
        }
    }

    /**
     * The cast works for CheckBox and Button ids because both extend TextView.
     */
    private void setTextIfExists(int id, String value) {
        if (value == null) return;
        TextView v = (TextView) findViewById(id);
        if (v != null) v.setText(value);
    }

    /**
     * Prefers the stored device code; otherwise uses getOrCreateDeviceCode with the dashes
     * removed. The result is upper-cased in the default locale. Example: "ab12-cd34" becomes
     * "AB12CD34". A null code becomes "".
     */
    public static String legacyDeviceCode(Context ctx) {
        String code = OnlineLicense.getDeviceCode(ctx);
        if (code == null || code.isEmpty()) {
            code = OnlineLicense.getOrCreateDeviceCode(ctx).replace("-", "");
        }
        return code == null ? "" : code.toUpperCase();
    }

    /** 复制文本到剪贴板 */
    public final void copy(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The label "device_code" is used for every copied text, URLs included.
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("device_code", text));
        } catch (Throwable ignore) {}
    }

    /**
     * 用外部浏览器打开付款/下载地址；
     * 无浏览器或打开失败时复制链接。
     */
    public final boolean openLink(String url) {
        if (url == null || url.length() == 0) {
            Toast.makeText(this, "下载地址为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            // NEW_TASK starts the browser in its own task, apart from this screen.
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = getPackageManager();
            // Checking resolveActivity first avoids ActivityNotFoundException when nothing handles
            // VIEW for this URI; true is returned only after startActivity succeeds.
            if (pm != null && pm.resolveActivity(it, 0) != null) {
                startActivity(it);
                Toast.makeText(this, "已打开浏览器", Toast.LENGTH_SHORT).show();
                return true;
            }
            copy(url);
            Toast.makeText(this, "本机没有浏览器，链接已复制，请到手机浏览器打开", Toast.LENGTH_LONG).show();
            return false;
        } catch (Throwable t) {
            LogUtil.logFailure("外抛浏览器失败: ", t, TAG_PAY);
            copy(url);
            Toast.makeText(this, "无法打开浏览器，链接已复制，请到手机浏览器打开", Toast.LENGTH_LONG).show();
            return false;
        }
    }

}
