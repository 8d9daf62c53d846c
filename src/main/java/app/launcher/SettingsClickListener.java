/*
 * Routes a click on a voice settings row to its action by the mode fixed at construction. Most
 * modes call straight into a method on the settings activity, and a few speak, listen or change
 * the listening mode themselves. Modes 7 and 9 do network work on their own named threads and send
 * results back to the UI thread. Every mode not listed in the switch, 17 included, opens the
 * provider picker.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import app.aircon.ui.DialogUtils;
import app.core.ContextAction;
import app.split.MainTask;
import app.voice.LyricsFetcher;
import app.voice.TtsBridge;
import app.voice.VoiceController;
import app.voice.VoiceHelper;
import app.voice.VoiceHooks;

import com.welrerio.launcher.lyric.LyricSettingsActivity;
import com.welrerio.launcher.PermissionCenterActivity;
import com.welrerio.launcher.XiaoxiaoSettingsActivity;

import java.util.ArrayList;

/**
 * 晓晓语音设置页各行的点击：0 大模型 Key，1 模型名，2 知识库，3 音色，4 测试播报，5 立即聆听一次，
 * 6 开始连续聆听，7 测试歌词取词，8 高德 Key，9 测试地点检索，10 返回，11 权限管理，12 旧插件，
 * 13 搜歌播放器，14 连续聆听方式，15 默认座位，16 桌面歌词，17 模型服务商。
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final XiaoxiaoSettingsActivity activity;
    public final int mode;

    public SettingsClickListener(XiaoxiaoSettingsActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        XiaoxiaoSettingsActivity a = activity;
        // The application context, not the activity, is what the one-shot listener and the
        // continuous-mode calls receive.
        Context app = a.getApplicationContext();
        switch (mode) {
            case 0: a.showKeyDialog(); break;
            case 1: a.inputModel(); break;
            case 2: a.refreshKb(); break;
            case 3: a.pickVoice(); break;
            case 4:
                // TtsBridge.speak returns false when the announcement could not be sent, and only
                // then is the long toast shown.
                if (!TtsBridge.speak(a, "你好，我是晓晓，现在用的音色是" + VoiceHelper.getEdgeVoiceLabel(a) + "。", null)) {
                    Toast.makeText(a, "播报没发出去：原车 TTS 不可用且没有网络", Toast.LENGTH_LONG).show();
                }
                break;
            case 5: {
                // A registered VoiceHooks.listener is reused. When none is set, a fresh
                // ContextAction of kind 1 on the application context runs instead, synchronously
                // on the click thread.
                ContextAction listen = VoiceHooks.listener;
                (listen != null ? listen : new ContextAction(app, 1)).run();
                break;
            }
            case 6:
                // The mode string is saved first and then passed to armVoice, and refresh redraws
                // the rows so the new mode appears.
                VoiceHelper.setContMode(app, "always");
                VoiceController.armVoice(app, "always");
                a.refresh();
                break;
            case 7:
                // The lyrics lookup runs off the main thread. A null list and an empty list both
                // count as a miss, and the notice dialog is posted back with runOnUiThread.
                new Thread(() -> {
                    ArrayList lines = LyricsFetcher.fetchLyricsSafely(0, app, "晴天", "周杰伦");
                    String msg = lines == null || lines.isEmpty() ? "没取到歌词（网易云不通或没搜到）" : "取到 " + lines.size() + " 行歌词";
                    a.runOnUiThread(() -> DialogUtils.showNotice(a, "测试歌词取词", msg));
                }, "xp-lyric-test").start();
                break;
            case 8: a.showAmapKeyDialog(); break;
            case 9:
                // The short toast appears at once. MainTask of kind 17 runs on its own thread and
                // receives the stored map key and the activity wrapped in ActivityHolder and
                // ActivityWrapper of kind 1.
                Toast.makeText(a, "正在检索「西湖」…", Toast.LENGTH_SHORT).show();
                new Thread(new MainTask(17, new ActivityWrapper(new ActivityHolder(a), 1), VoiceHelper.getAmapKey(a), false),
                        "xp-poi-test").start();
                break;
            case 10: a.finish(); break;
            case 11: a.startActivity(new Intent(a, PermissionCenterActivity.class)); break;
            case 12:
                // Starting the app-details page can throw when nothing handles the intent, so any
                // Throwable is caught and replaced by a short toast.
                try {
                    a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:com.welrerio.plugin.doubao.debug")));
                } catch (Throwable t) {
                    Toast.makeText(a, "打不开旧插件的应用信息页", Toast.LENGTH_SHORT).show();
                }
                break;
            case 13: a.pickSearchPlayer(); break;
            case 14: a.pickContMode(); break;
            case 15: a.pickSeat(); break;
            case 16: a.startActivity(new Intent(a, LyricSettingsActivity.class)); break;
            default: a.pickProvider(); break;
        }
    }
}
