/*
 * Posts a token and device code as a JSON body to the server's /account/bind path on the thread
 * that runs it, then hands the reply back to the activity's UI thread. The base URL comes from
 * OnlineLicense for the stored context. A failure while building or sending the request is logged,
 * and the hand-off to the UI thread still happens.
 */
package app.launcher;

import android.content.Context;

import app.license.HttpResult;
import app.license.OnlineLicense;
import app.split.MainTask;
import com.welrerio.launcher.ActivationActivity;

import org.json.JSONObject;

/**
 * 在后台把 token 和设备码提交到 /account/bind，异常时只记录日志，
 * 结果交给界面线程处理。
 */
public final class AccountBindTask implements Runnable {
    public final ActivationActivity activity;
    public final String token;
    public final String deviceCode;
    public final Context context;
    public final long startTime;

    public AccountBindTask(ActivationActivity activity, String token, String deviceCode,
            Context context, long startTime) {
        this.activity = activity;
        this.token = token;
        this.deviceCode = deviceCode;
        this.context = context;
        this.startTime = startTime;
    }

    @Override public final void run() {
        // Stays null when building the body or sending the request throws, so the UI-thread step
        // can receive null instead of a reply.
        HttpResult reply = null;
        try {
            JSONObject bd = new JSONObject();
            bd.put("token", this.token);
            bd.put("deviceCode", this.deviceCode);
            reply = OnlineLicense.httpPost(
                OnlineLicense.getServerUrl(this.context)
                    + "/account/bind", bd.toString());
        } catch (Throwable t) {
            LogUtil.logError("账号绑定异常: ", t, "XpPay");
        }
        MainTask mainTask = new MainTask(26, this, reply, false);
        this.activity.runOnUiThread(mainTask);
    }
}
