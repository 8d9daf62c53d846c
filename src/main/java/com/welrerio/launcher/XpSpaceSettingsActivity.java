/*
 * Renders the XP-space settings page: a master switch, then one switch row per CarCheck rule, with
 * section titles and per-door voice rows. The static helpers apply a toggled rule in the
 * background and store a door's voice choice. Rows pass themselves to listener objects, each built
 * with an integer code.
 */
package com.welrerio.launcher;

import app.aircon.ui.SettingsRowBuilder;

import app.launcher.LogUtil;
import app.launcher.SettingToggleListener;
import app.launcher.SwitchListener;
import app.launcher.ThemeDialogClickListener;
import app.launcher.ThemedActivity;
import app.launcher.UiTask;

import app.split.ActionClickListener;

import app.toast.CarCheck;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashSet;

public class XpSpaceSettingsActivity extends ThemedActivity {
    public static final int DEFAULT_MODE;
    public SettingsRowBuilder rowBuilder;
    public boolean busy;
    /**
     * Bound to the main looper, so work posted through it runs on the UI thread whatever thread
     * posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        DEFAULT_MODE = 0;
    }

    /**
     * Only rule types 1, 7 and 10 with mode 2 or 3 get a toast and the "xp-space-apply" thread.
     * For example, type 10 with mode 2 proceeds, while type 10 with mode 1 returns silently.
     */
    public static void applyRule(XpSpaceSettingsActivity activity, CarCheck rule) {
        if (rule.type != 1 && rule.type != 10 && rule.type != 7) return;
        if (rule.mode != 3 && rule.mode != 2) return;
        Toast.makeText(activity, rule.title.concat("：正在生效…"), Toast.LENGTH_SHORT).show();
        new Thread(new UiTask(activity, rule, 13), "xp-space-apply").start();
    }

    public static void saveDoorVoice(XpSpaceSettingsActivity activity, int doorIndex, String value) {
        // Only door indices 0 to 5 are stored; a null value is saved as "".
        if (doorIndex >= 0 && doorIndex < 6) {
            activity.getSharedPreferences("xp_space_prefs", MODE_PRIVATE)
                    .edit()
                    .putString("door_voice_" + doorIndex, value == null ? "" : value)
                    .apply();
        }
        // The toast reads the value back through getDoorVoice rather than echoing the argument.
        android.widget.Toast.makeText(activity, CarCheck.DOOR_NAMES[doorIndex] + "开门语音：" + CarCheck.getDoorVoice(activity, doorIndex), android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xp_space);
        findViewById(R.id.btn_back).setOnClickListener(new ActionClickListener(this, 7));

        rowBuilder = new SettingsRowBuilder(this,
                (LinearLayout) findViewById(R.id.xp_space_container), 0);
        rowBuilder.addSectionTitle("XP空间");
        rowBuilder.addSwitchRow("XP空间",
                "总开关：关闭后所有自动化规则不启用；事件规则需要 READ_LOGS 授权",
                CarCheck.isEnabled(this),
                new SettingToggleListener(this, 2));

        // seen skips rules whose key was already rendered, so each key gets only one row.
        HashSet<String> seen = new HashSet<>();
        String lastGroup = null;
        for (CarCheck rule : CarCheck.getRules()) {
            // A title is emitted whenever the group differs from the previous rule's, including
            // the first rule, because lastGroup starts as null. Groups A, A, B, A give titles A,
            // B, A. The title check runs before the duplicate check, so a skipped duplicate can
            // still emit a title.
            if (!rule.group.equals(lastGroup)) {
                lastGroup = rule.group;
                rowBuilder.addSectionTitle(lastGroup);
            }
            if (!seen.add(rule.key)) {
                continue;
            }
            // This key gets its switch plus six value rows, one per door index 0 to 5. The
            // continue keeps it from also getting the generic row.
            if ("door_open_voice".equals(rule.key)) {
                rowBuilder.addSwitchRow(rule.title, rule.subtitle,
                        CarCheck.isApplied(this, rule),
                        new SwitchListener(this, rule, 3));
                for (int d = 0; d < 6; d++) {
                    rowBuilder.addValueRow(LogUtil.concat(new StringBuilder(), CarCheck.DOOR_NAMES[d], "开门语音"),
                            "点一下指定这个门位播放的语音文件",
                            CarCheck.getDoorVoice(this, d),
                            new ThemeDialogClickListener(this, d, 3));
                }
                continue;
            }
            rowBuilder.addSwitchRow(rule.title, rule.subtitle,
                    CarCheck.isApplied(this, rule),
                    new SwitchListener(this, rule, 3));
        }

        rowBuilder.addNote("提示音文件放 /sdcard/welrerio/voice/，.mp3 和 .wav 都能放，规则找 mp3 时同名的 wav 也会认。\n"
                + "挡位语音：d_gear（挂 D）、r_gear（挂 R）、n_gear（挂 N）。\n"
                + "关门音效按门位分文件：door_（主驾门）、door_passenger_（副驾）、door_rear_left_（左后）、door_rear_right_（右后）、hood_（前舱盖）、trunk_（后备箱），后面接 close。\n"
                + "开门语音在上面的门位里逐个点开就能单独指定。\n"
                + "开机类规则在桌面启动约 6 秒后执行；行车与安全的开关打开时会立刻先执行一次，不用等下一次开机。");
    }
}
