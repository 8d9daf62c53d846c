/*
 * Runnable whose action depends on mode, and each constructor sets the mode. Mode 0 passes a reply
 * text, callback and generation to VoiceController.speakReplyNow. Mode 1 requests an account QR
 * from the license server and posts a MainTask(23) to the activity's UI thread. Mode 2 starts an
 * account-poll thread only while the activity's QR flow is still active for the same generation.
 * The context, code and target fields are cast back per mode, so their real types depend on which
 * constructor built the object.
 */
package app.voice;

import android.content.Context;
import android.net.Uri;

import app.license.HttpResult;
import app.license.OnlineLicense;
import app.launcher.LogUtil;
import app.split.MainTask;

import com.welrerio.launcher.ActivationActivity;

public final class TaskRunnable implements Runnable {

    public final int mode;
    public final Object context;
    public final String code;
    public final Object target;
    public final long generation;
    /**
     * Mode 2; the callbacks array is stored in context but is not read by run.
     */
    public TaskRunnable(ActivationActivity activity, long generation, String code, Runnable[] callbacks) {
    super();
        this.mode = 2;
        this.target = activity;
        this.generation = generation;
        this.code = code;
        this.context = callbacks;
    }
        public TaskRunnable(Context ctx, String text, app.split.TaskRunnable onDone, long gen) {
    super();
        this.mode = 0;
        this.context = ctx;
        this.code = text;
        this.target = onDone;
        this.generation = gen;
    }
        public TaskRunnable(ActivationActivity activity, Context app, String deviceCode, long generation) {
    super();
        this.mode = 1;
        this.target = activity;
        this.context = app;
        this.code = deviceCode;
        this.generation = generation;
    }

        @Override
	public final void run () {
        switch (this.mode) {
        case 1:
                ActivationActivity activity = (ActivationActivity) this.target;
                Context app = (Context) this.context;
                String deviceCode = this.code;
                // The device code is URI-encoded so any reserved characters reach the server as a
                // single query value.
                String url = OnlineLicense.getServerUrl(app) + "/account/qr?deviceCode=" + Uri.encode(deviceCode);
                HttpResult res = null;
                // A failed request leaves r null, and the null is still passed on to the UI-thread
                // task.
                try { res = OnlineLicense.httpGet(8000, url); } catch (Throwable t) { LogUtil.error("账号二维码请求异常: ", t, "XpPay"); }
                final HttpResult r = res;
                activity.runOnUiThread(new MainTask(23, this, r, false));
                break;
        case 0:
                Context ctx = (Context) this.context;
                String text = this.code;
                app.split.TaskRunnable onDone = (app.split.TaskRunnable) this.target;
                long gen = this.generation;
                VoiceController.speakReplyNow(ctx, text, onDone, gen);
                break;
        default:
                ActivationActivity activity2 = (ActivationActivity) this.target;
                // A runnable from an earlier flow does nothing; e.g. generation 3 while mQrFlowGen
                // is 4, a dead activity, or an inactive QR flow skips the poll.
                if (!activity2.dead() && activity2.mQrFlowActive && this.generation == activity2.mQrFlowGen) {
                    Context appContext = activity2.getApplicationContext();
                    new Thread(new MainTask(25, this, appContext, false), "xp-account-poll").start();
                }
                break;
        }
    }
}
