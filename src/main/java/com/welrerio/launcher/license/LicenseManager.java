/*
 * Turns the cached verdict of OnlineLicense.checkCachedLicense into an activated flag, a short log
 * status and a status sentence. Codes 1 to 4 have their own meanings and any other code means not
 * activated. tryActivate posts the stored activation code, device code and certificate hash to
 * /activate and then runs a forced checkLicense. It reports success only when that check returns 0
 * and the cached verdict afterwards is 1 or 2.
 */
package com.welrerio.launcher.license;

import android.content.Context;
import android.util.Log;

import app.launcher.LogUtil;
import app.license.HttpResult;
import app.license.OnlineLicense;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 授权状态的唯一出口：是否已激活、状态文字、激活尝试。每个结论都来自 OnlineLicense 验签后的
 * 在线裁决及其防改时钟的缓存（xp_license_online），不读任何用户能改的本地开关。
 */
public final class LicenseManager {

    private LicenseManager() {}

    /** 缓存裁决为 1（6 小时内核验通过）或 2（35 天宽限期内）时算已激活；不联网，可在主线程调用。 */
    public static boolean isActivated(Context context) {
        int cached = OnlineLicense.checkCachedLicense(context);
        // Codes 3 and 4 and every other value give false.
        return cached == 1 || cached == 2;
    }

    /** 日志用的简短状态：online / grace / cert_mismatch / other_device / none。 */
    public static String status(Context context) {
        switch (OnlineLicense.checkCachedLicense(context)) {
            case 1:
                return "online";
            case 2:
                return "grace";
            case 3:
                return "cert_mismatch";
            case 4:
                return "other_device";
            default:
                return "none";
        }
    }

    /** 激活页上的状态文字。 */
    public static String getStatusText(Context context) {
        switch (OnlineLicense.checkCachedLicense(context)) {
            case 1:
                return "已激活（联网核验通过）";
            case 2: {
                long okAt = OnlineLicense.getLicensePrefs(context).getLong("ok_at", 0L);
                return "已激活（离线宽限期内，上次核验通过 "
                        + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(okAt)) + "）";
            }
            case 3:
                return "未激活：授权记录与本安装包签名不符，需联网重新核验";
            case 4:
                return "未激活：授权记录属于其他设备";
            default:
                break;
        }
        // Reached for every code other than 1 to 4. A nonzero checked_at means a check has run
        // before, which separates "server does not list this device" from "never checked".
        long checkedAt = OnlineLicense.getLicensePrefs(context).getLong("checked_at", 0L);
        return checkedAt > 0L
                ? "未激活：授权服务器未开通本机（设备码 " + OnlineLicense.getDeviceCode(context) + "）"
                : "未激活：尚未联网核验";
    }

    /**
     * 把 xp_license 里已存的激活码连同设备码、证书指纹提交到授权服务器 /activate，再强制拉一次
     * 签名授权列表；只有列表验签通过并列出本机才算成功。成功返回 null，否则返回错误文字。
     * 网络只在后台线程做（主线程调用时在工作线程里跑完再返回）。
     */
    public static String tryActivate(Context context) {
        // Uses the application context so the worker thread does not keep the caller's context,
        // such as an Activity.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final String code = app.getSharedPreferences("xp_license", 0).getString("activation_code", "");
        if (code == null || code.isEmpty()) {
            return "激活码为空";
        }
        // One-element array so the anonymous Runnable can hand back its result, because captured
        // locals must be effectively final.
        final String[] error = new String[1];
        Runnable work = new Runnable() {
            @Override
            public void run() {
                error[0] = activateOnline(app, code);
            }
        };
        if (OnlineLicense.isMainThread()) {
            Thread t = new Thread(work, "xp-activate");
            t.start();
            try {
                // After a 30000 ms timeout the worker keeps running; its later result is dropped
                // and the caller gets the timeout text.
                t.join(30000L);
            } catch (InterruptedException e) {
                return "激活失败：操作被中断";
            }
            if (t.isAlive()) {
                return "激活失败：连接授权服务器超时";
            }
        } else {
            work.run();
        }
        // null means activation succeeded.
        return error[0];
    }

    private static String activateOnline(Context app, String code) {
        String serverMsg = "";
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("deviceCode", OnlineLicense.getDeviceCode(app));
            body.put("cert", OnlineLicense.getCertHash(app));
            HttpResult r = OnlineLicense.httpPost(OnlineLicense.joinUrl(OnlineLicense.getServerUrl(app), "/activate"), body.toString());
            if (r.body != null && !r.body.isEmpty()) {
                try {
                    JSONObject j = new JSONObject(r.body);
                    // Prefers "msg" and falls back to "message". A body that is not JSON leaves
                    // serverMsg empty.
                    serverMsg = j.optString("msg", j.optString("message", ""));
                } catch (Throwable ignored) {
                }
            }
            Log.i("XpLicense", "激活请求 status=" + r.status + " msg=" + serverMsg);
            // A status of 0 is taken to mean no connection reached the server.
            if (r.status == 0) {
                return "激活失败：连不上授权服务器，请检查网络";
            }
        } catch (Throwable t) {
            LogUtil.logWarning(t, new StringBuilder("激活请求异常: "), "XpLicense");
            return "激活失败：" + t.getMessage();
        }
        // 服务端怎么答都不算数：只认验签后的授权列表
        int verdict = OnlineLicense.checkLicense(app, true);
        // Both the forced verdict and the cache it updates must agree. For example, a verdict of 0
        // with a cached code of 4 is still a failure.
        if (verdict == 0 && isActivated(app)) {
            return null;
        }
        // Text from the server wins over the generic messages. Without it, verdict 2 reports an
        // unverifiable list and any other verdict reports the device as not enabled.
        if (!serverMsg.isEmpty()) {
            return "激活失败：" + serverMsg;
        }
        return verdict == 2 ? "激活失败：授权列表无法核验，请稍后重试" : "激活失败：本机尚未开通";
    }
}
