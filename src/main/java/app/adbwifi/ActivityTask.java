package app.adbwifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.floatwindow.FloatWindowUtils;
import app.floatwindow.MultiTaskRunnable;
import app.split.BackgroundTask3;
import app.voice.AiAssistant;
import app.voice.ParseResult;
import app.voice.RequestHolder;
import app.voice.ResultCallback;
import app.voice.VoiceHelper;

import com.welrerio.launcher.AllAppsActivity;
import com.welrerio.launcher.DesktopSettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 后台/界面线程上的一步，kind 决定做什么：
 * 0 向大模型提问并把解析好的指令和回复交给回调（AiAssistant.ask）；
 * 1 把选中的图片导入成壁纸，回到设置页提示（DesktopSettingsActivity）；
 * 2 CAR_CONTROL what=radio 的电台动作（play/next/prev/stop）；
 * 4 天气日期问完模型后回主线程，交回这次天气请求；
 * 5 应用抽屉的两张清单（未选/已选）和图标备好后回界面线程显示。
 */
public final class ActivityTask implements Runnable {
    private static final String TAG = "XpDoubao";
    public final int kind;
    public final Object owner;
    public final Context context;
    public final Object first;
    public final Object second;
    public final Object third;
    /** kind 1：发起导入的设置页和它的回调（MultiTaskRunnable 1 读）。 */
    public final Activity host;
    public final Object callback;

    /** kind 0：cb 收结果，text 是用户原话，prompt 是系统提示词。 */
    public ActivityTask(ResultCallback cb, Context ctx, String text, String prompt) {
        this(0, cb, ctx, text, prompt, null, null, null);
    }

    /** kind 1：导入 uris。 */
    public ActivityTask(ArrayList<Uri> uris, Context ctx, DesktopSettingsActivity host, Object callback) {
        this(1, uris, ctx, null, null, null, host, callback);
    }

    /** kind 2：电台动作 action，station 为台名（可空）。 */
    public ActivityTask(Context ctx, String action, Intent intent, String station) {
        this(2, intent, ctx, action, station, null, null, null);
    }

    /** kind 4：天气日期的结果。 */
    public ActivityTask(BackgroundTask3 task, String day, String answer, String err, int kind) {
        this(kind, task, task.context, day, answer, err, null, null);
    }

    /** kind 5：应用清单。 */
    public ActivityTask(MultiTaskRunnable task, ArrayList unchecked, ArrayList checked, HashMap bitmaps, int kind) {
        this(kind, task, null, unchecked, checked, bitmaps, null, null);
    }

    private ActivityTask(int kind, Object owner, Context context, Object first, Object second, Object third,
                         Activity host, Object callback) {
        this.kind = kind;
        this.owner = owner;
        this.context = context;
        this.first = first;
        this.second = second;
        this.third = third;
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ResultCallback cb = (ResultCallback) owner;
                try {
                    String content = AiAssistant.requestChat(context, (String) second, (String) first, true);
                    ParseResult r = AiAssistant.parseReply(content == null ? "" : content);
                    cb.onResult(r.commands, r.reply, null);
                } catch (Throwable t) {
                    Log.w(TAG, "大模型请求失败: " + t);
                    cb.onResult(null, null, "大模型没答上来：" + VoiceHelper.describeError(t));
                }
                return;
            }
            case 1: {
                int saved = 0;
                try {
                    for (Uri u : (ArrayList<Uri>) owner) {
                        if (FloatWindowUtils.importWallpaperFromUri(context, u) != null) saved++;
                    }
                } finally {
                    FloatWindowUtils.pendingFlag = false;
                }
                host.runOnUiThread(new MultiTaskRunnable(this, saved, null));
                return;
            }
            case 2: {
                String action = (String) first;
                String station = (String) second;
                String phrase = "stop".equals(action) ? "关闭电台" : "next".equals(action) ? "电台换台"
                        : "prev".equals(action) ? "电台上一个台" : "播放网络电台";
                String reply = VoiceHelper.handleRadioCommand(context, phrase);
                Log.i(TAG, "CAR_CONTROL radio " + action + (station != null ? " station=" + station : "") + " → " + reply);
                return;
            }
            case 4: {
                RequestHolder holder = (RequestHolder) ((BackgroundTask3) owner).arg4;
                holder.callback.onDayResolved((String) first, (String) second, (String) third);
                return;
            }
            default: {
                AllAppsActivity apps = (AllAppsActivity) ((MultiTaskRunnable) owner).target;
                apps.showApps((ArrayList) first, (ArrayList) second, (HashMap) third);
            }
        }
    }
}
