/*
 * Handles voice and car-control results and reports feature status. The onResult overloads either
 * show a toast for a single message or speak a CAR_CONTROL answer through TtsBridge. onVoiceResult
 * turns a place search into a spoken follow-up question after putting VoiceController's static
 * state into continuous mode. getStatusText builds a one-line status for the fixed mode, and any
 * mode not listed falls through to the air-conditioner readout.
 */
package app.adbwifi;

import app.launcher.LogUtil;
import app.voice.ResultCallback;
import app.voice.PoiItem;
import app.voice.ToastHelper;
import app.voice.TtsBridge;
import app.voice.VoiceController;
import adb.provider.AirControl;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/*
 * 语音交互回调，同时按 mode 提供各功能的状态描述文本。
 */

public final class VoiceCallback
        implements ResultCallback, app.labels.ResultCallback {

    public final Context context;
    public final int mode;   // 3=屏 4=方控 5=遮罩 6=崩溃日志 7=通知读取 其他=空调

    public VoiceCallback(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void onResult(String message) {
        // A null message is treated as success and replaced with the default text, so a toast is
        // shown in either case.
        if (message == null) message = "已投送到中控屏";
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResult(ArrayList list, String text, String focus) {
        LogUtil.log(new StringBuilder("CAR_CONTROL ask 指令=").append(list)
                .append(" 回答=").append(text).append(" 错误="), focus,
                "XpDoubao");
        // A blank answer is replaced by the third argument, which is logged as the error, so a
        // failure is still spoken; only non-blank text reaches TTS.
        if ((text == null || text.trim().length() == 0) && focus != null) {
            text = focus;
        }
        if (text != null && text.trim().length() != 0) {
            boolean engine = TtsBridge.speak(VoiceCallback.this.context, text, null);
            Log.i("XpDoubao", "CAR_CONTROL ask 出声=" + engine + " 文本=" + text);
        }
    }

    public String getStatusText() {
        if (mode == 3) {
            // 各屏开关
            Context ctx = this.context;
            android.content.SharedPreferences sp = island.IslandPrefs.getPrefs(ctx);
            boolean enabled = sp.getBoolean("enabled", true);
            StringBuilder scr = new StringBuilder();
            // Checks the first three entries of IslandPrefs.keys and joins the matching labels
            // with '/'. For example, entries 0 and 2 enabled give labels[0]/labels[2], and none
            // enabled gives 无 below.
            for (int i = 0; i < 3; i++) {
                if (island.IslandPrefs.isEnabledFor(ctx, island.IslandPrefs.keys[i])) {
                    if (scr.length() > 0) scr.append('/');
                    scr.append(island.IslandPrefs.labels[i]);
                }
            }
            return (enabled ? "开启" : "关闭") + " 屏="
                    + (scr.length() == 0 ? "无" : scr.toString());
        }
        if (mode == 4) {
            // 方控
            Context ctx = this.context;
            android.content.SharedPreferences sp = app.pritavo.KeyHelper.getPrefs(ctx);
            String st = sp.getBoolean("enabled", true) ? "开启" : "关闭";
            st += " 方控广播=" + (app.pritavo.MediaKeyReceiver.sRegistered ? "已注册" : "未注册");
            // Both the map's size and its toString form are appended; the toString part is left
            // out when the map is empty.
            java.util.HashMap km = o.KeyBindings.get(ctx).load();
            st += " 映射=" + km.size() + " 项";
            if (!km.isEmpty()) st += " " + km.toString();
            return st;
        }
        if (mode == 5) {
            // 遮罩
            Context ctx = this.context;
            // The 2 passed here is the same app slot used by isProjectionOn below.
            String appKey = app.labels.AppManager.describeSlot(ctx, 2);
            boolean appEnabled = app.labels.AppManager.isProjectionOn(ctx, 2);
            boolean maskEnabled = app.labels.DashMask.getMaskPrefs(ctx).getBoolean("dash_mask_enabled", true);
            return appKey + (appEnabled ? "(开)" : "(关)") + " 遮罩="
                    + (maskEnabled ? app.labels.DashMask.groupNames[app.labels.DashMask.getMaskGroup(ctx)] : "关");
        }
        if (mode == 6) {
            // 崩溃日志：取内部与外部目录中较长的一份
            Context ctx = this.context;
            String best = "";
            if (ctx != null) {
                File[] cands = new File[2];
                cands[0] = new File(ctx.getFilesDir(), "crash_log.txt");
                // getExternalFilesDir can return null or throw; either way slot 1 stays null and
                // the loop below skips it.
                try {
                    File ext = ctx.getExternalFilesDir(null);
                    cands[1] = ext != null ? new File(ext, "crash_log.txt") : null;
                } catch (Throwable t) { /* ignore */ }
                for (int i = 0; i < cands.length; i++) {
                    File f = cands[i];
                    if (f == null || !f.isFile()) continue;
                    String t = app.diag.AdbNotifier.readTail(f, 8000);
                    // The strict comparison keeps the internal file when both tails are equally
                    // long; a missing or non-regular file is skipped, and a null context leaves
                    // the empty string.
                    if (t.length() > best.length()) best = t;
                }
            }
            return best;
        }
        if (mode == 7) {
            // 通知读取
            Context ctx = this.context;
            try {
                // The secure setting lists enabled notification listeners in one string, and a
                // contains check on the package name decides the answer; any exception, including
                // one from a null context, reports 未开启.
                String flat = android.provider.Settings.Secure.getString(
                        ctx.getContentResolver(), "enabled_notification_listeners");
                return (flat != null && flat.contains(ctx.getPackageName())) ? "已开启" : "未开启";
            } catch (Throwable t) { return "未开启"; }
        }
        // 空调
        AirControl s = AirControl.readState(this.context);
        // acStatus 1, 2 and 3 map to cooling, heating and fan; every other value is shown as
        // automatic.
        return (s.acSwitch ? "开启" : "关闭")
                + " 温度=" + s.driverTemp + "℃ 风=" + s.windLevel
                + " 模式=" + (s.acStatus == 1 ? "制冷" : s.acStatus == 2 ? "制热"
                        : s.acStatus == 3 ? "送风" : "自动")
                + " 内循=" + s.innerMode;
    }

    public void onVoiceResult(String tip, ArrayList list, String answer) {
        ToastHelper.show(context, "听到：" + tip + "\n" + answer, 15000L);
        String reply = answer;
        // With results, the answer is replaced by a question: three items with the first named A
        // give 搜到3个，第一个是A，要说第几个？. A null or empty list keeps the answer.
        if (list != null && !list.isEmpty()) {
            reply = LogUtil.concat(new StringBuilder("搜到").append(list.size()).append("个，第一个是"),
                    ((PoiItem) list.get(0)).name,
                    "，要说第几个？");
        }
        VoiceController.appContext = this.context;
        VoiceController.continuousMode = true;
        // Once roundCount reaches maxRounds, the count returns to 0 and the limit is set to 3;
        // below the limit both stay unchanged.
        if (VoiceController.roundCount >= VoiceController.maxRounds) {
            VoiceController.roundCount = 0;
            VoiceController.maxRounds = 3;
        }
        VoiceController.speakReply(this.context, reply, VoiceController.continueAction);
    }
}
