/*
 * Builds the launcher's settings page for the desktop, the wallpaper and the car's edge gestures.
 * buildUi adds every row through a SettingsRowBuilder and reads the current choices from
 * SharedPreferences files such as launcher_prefs, xp_song_window and xp_orig. buildUi runs once at
 * creation and again after a theme change, when onThemeRefreshed empties the container, makes a
 * new builder and restores the scroll offset. On every resume, refreshState re-reads the wallpaper
 * description and the two wallpaper switches. onActivityResult takes the file-picker results and
 * hands image URIs or a video URI to background threads for import.
 */
package com.welrerio.launcher;

import app.adbwifi.ActivityTask;
import app.adbwifi.DeviceSettings;

import app.aircon.ui.SettingsRowBuilder;

import app.floatwindow.FloatWindowUtils;
import app.floatwindow.MultiTaskRunnable;
import app.floatwindow.PrefsProvider;

import app.launcher.DesktopSettingsListener;
import app.launcher.SwitchListener;
import app.launcher.ThemeColors;
import app.launcher.ThemedActivity;
import app.launcher.WallpaperSettingsClickListener;
import app.launcher.WallpaperSwitchListener;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.feature.FeatureToggle;
import app.split.BackgroundTask;

/** 桌面设置页：桌面、壁纸与原车边缘手势。 */
public class DesktopSettingsActivity extends ThemedActivity {

    public static final int RESERVED = 0;

    /** 设置项容器：主题换色后整组重建的落点。 */
    public LinearLayout desktopContainer;
    /**
     * Builder bound to desktopContainer. onThemeRefreshed replaces it, so code must not keep an
     * older reference across a theme change.
     */
    public SettingsRowBuilder panel;
    /**
     * Reassigned by every buildUi pass; refreshState writes to whichever view the latest pass
     * created.
     */
    public TextView wallpaperStateText;
    public Switch parallaxSwitch;
    public Switch carouselSwitch;
    /**
     * True only while setCheckedSilently is inside setChecked; the finally block there always
     * clears it again.
     */
    public boolean suppressListener;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 打开系统文件选择器；1001 为多选图片。 */
    public static void openDocumentPicker(DesktopSettingsActivity activity, int requestCode, String mimeType) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            // Only request code 1001 asks for multiple selection; any other code, such as the 4001
            // video request handled in onActivityResult, returns a single URI.
            if (requestCode == 1001) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable ignored) {
            // Any failure to launch the picker, for example no app handling ACTION_OPEN_DOCUMENT,
            // ends as a short toast instead of a crash.
            Toast.makeText(activity, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
        }
    }

    /** 文件修改时间（MM-dd HH:mm）；取不到时退回文件名。 */
    public static String formatFileTime(String path) {
        try {
            long lastModified = new File(path).lastModified();
            // File.lastModified returns 0 for a missing file, so a path like "/x/wp_3.jpg" that
            // doesn't exist falls through and yields "wp_3.jpg".
            if (lastModified > 0L) {
                return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(lastModified));
            }
        } catch (Throwable ignored) {}
        return new File(path).getName();
    }

    @Override public final void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_desktop_settings);
        desktopContainer = findViewById(R.id.desktop_container);
        // The builder must exist before buildUi, because every row is appended through it.
        panel = new SettingsRowBuilder(this, desktopContainer, 0);
        findViewById(R.id.btn_back).setOnClickListener(new WallpaperSettingsClickListener(this, 3));
        buildUi();
    }

    /** 构建/重建全部设置项（onCreate 首次装配 + 主题换色整组重建共用）。 */
    public final void buildUi() {
        panel.addSectionTitle("桌面");
        // 全部应用每排几个：6-10 可调，默认 6
        {
            String[] labels = new String[5];
            boolean[] checked = new boolean[5];
            int cur = getSharedPreferences("launcher_prefs",
                    Context.MODE_PRIVATE).getInt("grid_columns", 6);
            // The stored value is clamped into 6–10 before it is matched: a stored 12 checks "10
            // 个" (index 4), and a stored 3 checks "6 个" (index 0).
            cur = Math.max(6, Math.min(10, cur));
            for (int i = 0; i < 5; i++) {
                int n = 6 + i;
                labels[i] = n + " 个";
                checked[i] = (n == cur);
            }
            panel.addChoiceGroup("全部应用每排数量", "范围 6-10 个/排，点一下立即生效",
                    labels, null, checked, true, new DesktopSettingsListener(this, 2));
        }
        // 深浅色：0=跟随系统 1=浅色 2=深色
        {
            String[] labels = {"跟随系统", "浅色", "深色"};
            boolean[] checked = new boolean[3];
            int cur = ThemeColors.themeMode;
            // Index i stands for theme mode i; a themeMode outside 0–2 leaves no option checked.
            for (int i = 0; i < 3; i++) checked[i] = (cur == i);
            panel.addChoiceGroup("深浅色", "跟随系统=随车机昼夜自动切换，也可锁定浅色或深色",
                    labels, null, checked, true, new DesktopSettingsListener(this, 3));
        }
        // 隐藏原车 DOCK 栏开关
        {
            boolean hide = DeviceSettings.isDockHidden(this);
            panel.addSwitchRow("隐藏底部DOCK栏",
                    "隐藏原车顶栏与底部栏，底部上划仍能唤出；关掉后原车栏回到桌面显示" +
                    "（设置页里仍会收起，免得盖住页面）",
                    hide, new WallpaperSwitchListener(this, 4));
        }
        // 关闭原车顶部歌名窗，开关存在 xp_song_window
        {
            panel.addSwitchRow("关闭中控屏顶部歌名窗",
                    "关掉原车顶部那条歌名（原车应用管家照常运行，不卸载）",
                    getApplicationContext().getSharedPreferences("xp_song_window", Context.MODE_PRIVATE).getBoolean("hide", false),
                    new WallpaperSwitchListener(this, 5));
        }

        panel.addSectionTitle("壁纸");

        // 当前壁纸状态，由 refreshState() 填写
        wallpaperStateText = panel.addValueRow("当前壁纸",
                "（静态壁纸和视频壁纸互斥，后选的生效）", "", null);

        actionRow("选内置静态壁纸", "内置 6 张 1920×1080 壁纸，桌面可横滑切换",
                new WallpaperSettingsClickListener(this, 4));
        actionRow("选本地图片壁纸", "可一次选多张，每张单独保存，桌面横滑逐张切换",
                new WallpaperSettingsClickListener(this, 5));
        actionRow("自定义壁纸管理", "查看已导入的自定义壁纸，可设为当前或删除",
                new WallpaperSettingsClickListener(this, 6));
        actionRow("选视频壁纸", "静音循环播放，复制到本机",
                new WallpaperSettingsClickListener(this, 0));

        SharedPreferences lsp = getSharedPreferences("launcher_prefs",
                Context.MODE_PRIVATE);
        // The default of true must stay the same as the one refreshState uses, or the switch would
        // flip on the first resume when no value is stored yet.
        boolean dyn = lsp.getBoolean("dynamic_wallpaper", true);
        parallaxSwitch = panel.addSwitchRow("静态壁纸视差呼吸效果",
                "取景框轻微漂移，开启后更有呼吸感", dyn, new WallpaperSwitchListener(this, 0));

        boolean carousel = getSharedPreferences("launcher_prefs",
                Context.MODE_PRIVATE).getBoolean("wallpaper_carousel", false);
        carouselSwitch = panel.addSwitchRow("壁纸自动轮播",
                "桌面按设定间隔自动换壁纸；手动横滑后不会立刻被抢走",
                carousel, new WallpaperSwitchListener(this, 1));

        {
            String[] labels = {"30 秒", "1 分钟", "5 分钟"};
            boolean[] checked = new boolean[labels.length];
            long cur = PrefsProvider.getCarouselInterval(this);
            int pick = 0;
            for (int i = 0; i < 3; i++) {
                // Picks the first of the three stored intervals that equals the current one; if
                // none match, pick stays 0 and "30 秒" is checked.
                if (PrefsProvider.carouselIntervals[i] == cur) { pick = i; break; }
            }
            for (int i = 0; i < checked.length; i++) checked[i] = (i == pick);
            panel.addChoiceGroup("轮播间隔", "开启自动轮播后按这个间隔换一张壁纸",
                    labels, null, checked, true, new DesktopSettingsListener(this, 0));
        }
        actionRow("重置壁纸", "清空视频壁纸 + 全部自定义图片壁纸，回到内置壁纸",
                new WallpaperSettingsClickListener(this, 1));

        actionRow("恢复桌面初始安装的状态",
                "壁纸、主题、卡片、DOCK 快捷位、全部应用列数全部回到刚装好的样子",
                new WallpaperSettingsClickListener(this, 2));

        // 原车边缘手势开关，存在 xp_orig
        panel.addSectionTitle("原车边缘手势");
        // Both edge-gesture switches read xp_orig with a default of true, so they show as on until
        // a value is saved.
        panel.addSwitchRow(FeatureToggle.getFeatureLabel("media"),
                "从左边缘划出的原车媒体窗",
                getApplicationContext().getSharedPreferences("xp_orig", Context.MODE_PRIVATE).getBoolean("media", true),
                new SwitchListener(this, "media", 0));
        panel.addSwitchRow(FeatureToggle.getFeatureLabel("cast"),
                "从右边缘划出的副屏同显",
                getApplicationContext().getSharedPreferences("xp_orig", Context.MODE_PRIVATE).getBoolean("cast", true),
                new SwitchListener(this, "cast", 0));

        panel.addNote(
                "壁纸文件保存在本机应用目录；视频壁纸只播放画面、不占用媒体音量。"
                        + "自定义图片壁纸每张单独存一份，桌面横滑按顺序逐张切换（内置 6 张在前）。"
                        + "开启壁纸自动轮播后，桌面会按设定间隔自动换一张；手动横滑后会给一个完整间隔再自动切。"
                        + "旧版已设置的内置壁纸/图片/视频会按原配置继承。"
                        + "边缘手势开关只停对应组件自己的服务（不卸载、不停用整包），需要本机 ADB 已连接。");

        // Runs last so that it sees the state-text view and the switches this pass has just
        // created.
        refreshState();
    }

    /** 带箭头的操作行。 */
    public final void actionRow(String title, String subtitle, View.OnClickListener click) {
        panel.addArrowRow(title, subtitle, click);
    }

    @Override public final void onResume() {
        super.onResume();
        refreshState();
    }

    /** 刷新壁纸状态与开关勾选；改勾选前先摘掉监听，免得触发回调。 */
    public final void refreshState() {
        // The null checks let refreshState run safely before buildUi has assigned these views.
        if (wallpaperStateText != null) {
            wallpaperStateText.setText(PrefsProvider.describeWallpaper(this));
        }
        if (parallaxSwitch != null) {
            // The listener is removed so that restoring the stored value doesn't fire the change
            // callback. A new listener, built with code 2, is then attached in place of the one
            // buildUi created with code 0.
            parallaxSwitch.setOnCheckedChangeListener(null);
            parallaxSwitch.setChecked(getSharedPreferences("launcher_prefs",
                    Context.MODE_PRIVATE).getBoolean("dynamic_wallpaper", true));
            parallaxSwitch.setOnCheckedChangeListener(new WallpaperSwitchListener(this, 2));
        }
        if (carouselSwitch != null) {
            carouselSwitch.setOnCheckedChangeListener(null);
            // The default of false matches the default buildUi uses for wallpaper_carousel.
            carouselSwitch.setChecked(getSharedPreferences("launcher_prefs",
                    Context.MODE_PRIVATE).getBoolean("wallpaper_carousel", false));
            carouselSwitch.setOnCheckedChangeListener(new WallpaperSwitchListener(this, 3));
        }
    }

    /** 在 suppressListener 保护下改勾选，监听器据此跳过处理。 */
    public final void setCheckedSilently(android.widget.CompoundButton s, boolean checked) {
        if (s == null) return;
        // Listeners check this flag to ignore the change; the finally block resets it even if
        // setChecked throws.
        suppressListener = true;
        try { s.setChecked(checked); } finally { suppressListener = false; }
    }

    /**
     * 处理两类选择结果：
     *  - requestCode==1001：多选图片壁纸 Uri 列表，逐张导入为自定义壁纸
     *  - requestCode==4001：视频壁纸 → 复制为 video_wallpaper.mp4
     */
    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing Intent does nothing.
        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == 1001) {
            ArrayList<Uri> uris = new ArrayList<>();
            try {
                // A multi-select result arrives as ClipData; entries without a URI are skipped,
                // and errors while reading the clip leave whatever was already collected.
                ClipData cd = data.getClipData();
                if (cd != null) {
                    for (int i = 0; i < cd.getItemCount(); i++) {
                        Uri u = cd.getItemAt(i).getUri();
                        if (u != null) uris.add(u);
                    }
                }
            } catch (Throwable ignored) {}
            // If the ClipData path produced nothing, the single-result getData URI is used
            // instead; with neither, the method returns.
            if (uris.isEmpty() && data.getData() != null) uris.add(data.getData());
            if (uris.isEmpty()) return;

            // 后台线程逐张导入，导完交给回调
            DesktopSettingsListener cb = new DesktopSettingsListener(this, 1);
            if (!uris.isEmpty()) {
                // The static pendingFlag allows only one import batch at a time. While it is set,
                // the new picks are dropped and only a toast is shown.
                if (FloatWindowUtils.pendingFlag) {
                    Toast.makeText(this, "正在处理上一张壁纸…", Toast.LENGTH_SHORT).show();
                } else {
                    // The flag is set on the UI thread before the worker starts, so a second
                    // result arriving at once sees it.
                    FloatWindowUtils.pendingFlag = true;
                    int n = uris.size();
                    Toast.makeText(this,
                            (n > 1) ? "正在导入 " + n + " 张壁纸…" : "正在处理壁纸…",
                            Toast.LENGTH_SHORT).show();
                    final ArrayList<Uri> batch = uris;
                    // The worker gets the application context, which remains valid if this
                    // activity is destroyed during the import.
                    final Context ctx = getApplicationContext();
                    new Thread(new ActivityTask(batch, ctx, this, cb),
                            "xp-wallpaper-import").start();
                }
            }
        } else if (requestCode == 4001) {
            Uri uri = data.getData();
            if (uri == null) return;
            // 后台线程复制为 video_wallpaper.mp4
            File target = new File(getFilesDir(), "video_wallpaper.mp4");
            Toast.makeText(this, "正在导入视频…", Toast.LENGTH_SHORT).show();
            new Thread(new BackgroundTask(this, uri, target, 7),
                    "xp-wallpaper-copy").start();
        }
    }

    /** 主题换色后原地重建：清空容器、重建全部设置项并恢复滚动位置。 */
    @Override public final void onThemeRefreshed() {
        if (desktopContainer == null) return;
        ViewParent parent = desktopContainer.getParent();
        // The container's parent is treated as a ScrollView only if it is one; otherwise no scroll
        // offset is kept.
        final ScrollView scroll = (parent instanceof ScrollView) ? (ScrollView) parent : null;
        // The offset is read before removeAllViews, because emptying the container shrinks the
        // content the ScrollView measures.
        final int scrollY = scroll != null ? scroll.getScrollY() : 0;

        desktopContainer.removeAllViews();
        // A fresh builder is made for the emptied container before buildUi appends the rows again.
        panel = new SettingsRowBuilder(this, desktopContainer, 0);
        buildUi();

        // Posting defers the restore until after the rebuilt rows have been laid out, so scrollY
        // can be reached again.
        if (scroll != null) scroll.post(new MultiTaskRunnable(scroll, scrollY, 5));
    }

    @Override public final boolean themeRefreshInPlace() {
        // Reports that this page handles theme changes itself, through onThemeRefreshed.
        return true;
    }
}
