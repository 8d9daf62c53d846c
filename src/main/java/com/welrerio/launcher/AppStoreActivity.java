package com.welrerio.launcher;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import app.launcher.ActionClickListener;
import app.launcher.ApkDownloadTask;
import app.launcher.AppActionRunnable;
import app.launcher.InstallRunnable;
import app.launcher.LogUtil;
import app.launcher.ModifiedTimeComparator;
import app.launcher.ResidueCleaner;
import app.launcher.SpeakCallback;
import app.launcher.ThemeColors;
import app.launcher.ThemedActivity;

/**
 * 应用商店：商店目录（assets/appstore.json）里的应用可下载（校验 sha256）并安装，已装的可打开；
 * 下面列出已下载的安装包（新的在前）可再次安装；标题栏可以“从链接安装”。同一时间只有一个下载或安装。
 */
public class AppStoreActivity extends ThemedActivity {
    public boolean installing;
    public TextView statusView;
    private final ArrayList<ResidueCleaner> catalog = new ArrayList<>();
    private LinearLayout listBox;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(16), dp(24), dp(16));
        page.setBackgroundColor(ThemeColors.backgroundColor());
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = text("返回", 20, ThemeColors.accentColor());
        back.setPadding(0, dp(8), dp(20), dp(8));
        back.setOnClickListener(new ActionClickListener(this, 0));
        bar.addView(back);
        bar.addView(text("应用商店", 24, ThemeColors.textPrimary()), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView link = text("从链接安装", 18, ThemeColors.accentColor());
        link.setOnClickListener(new ActionClickListener(this, 1));
        bar.addView(link);
        page.addView(bar);
        statusView = text("", 15, ThemeColors.textSecondary());
        statusView.setPadding(0, dp(8), 0, dp(8));
        page.addView(statusView);
        ScrollView scroll = new ScrollView(this);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(listBox);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(page);
        loadCatalog();
        render();
    }

    private void loadCatalog() {
        try (InputStream in = getAssets().open("appstore.json")) {
            JSONArray arr = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                catalog.add(new ResidueCleaner(o.optString("name"), o.optString("package"), o.optString("desc"),
                        o.optString("version"), o.optString("url"), o.optString("sha256")));
            }
        } catch (Throwable t) {
            LogUtil.logError("商店目录读取失败: ", t, "XpAppStore");
        }
    }

    /** 重画目录和已下载的安装包。 */
    public final void render() {
        listBox.removeAllViews();
        listBox.addView(text("商店应用", 18, ThemeColors.textPrimary()));
        if (catalog.isEmpty()) listBox.addView(text("暂无上架应用，可用「从链接安装」", 15, ThemeColors.textSecondary()));
        for (ResidueCleaner item : catalog) {
            boolean installed = isInstalled(item.packageName);
            Runnable action;
            String label;
            if (installed) {
                action = new AppActionRunnable(this, item, 0);
                label = "打开";
            } else if (item.url == null || item.url.length() == 0) {
                action = new AppActionRunnable(this, item, 1);
                label = "敬请期待";
            } else {
                action = new InstallRunnable(this, true, item, null);
                label = "下载";
            }
            listBox.addView(row(item.name + (item.versionName.length() > 0 ? "  " + item.versionName : ""), item.description, label, action));
        }
        File[] files = new File(getCacheDir(), "appstore").listFiles((d, n) -> n.endsWith(".apk"));
        ArrayList<SpeakCallback> apks = new ArrayList<>();
        if (files != null) for (File f : files) apks.add(new SpeakCallback(f));
        Collections.sort(apks, new ModifiedTimeComparator(0));
        listBox.addView(text("已下载的安装包", 18, ThemeColors.textPrimary()));
        if (apks.isEmpty()) listBox.addView(text("还没有下载过", 15, ThemeColors.textSecondary()));
        for (SpeakCallback apk : apks) {
            listBox.addView(row(apk.file.getName(), String.format("%.1f MB", apk.file.length() / 1048576f), "安装",
                    new InstallRunnable(this, false, null, apk)));
        }
    }

    /** 下载并（可选）校验 sha256，完成后交给安装；同一时间只允许一个任务。 */
    public final void startDownload(String url, String name, String sha256) {
        if (installing) {
            toast("已有任务在进行");
            return;
        }
        installing = true;
        statusView.setText("开始下载 " + name + "…");
        new Thread(new ApkDownloadTask(this, url, name, sha256), "xp-appstore-dl").start();
    }

    public final void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private boolean isInstalled(String pkg) {
        try {
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private View row(String title, String sub, String button, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(10), dp(8), dp(10));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(title, 18, ThemeColors.textPrimary()));
        if (sub != null && sub.length() > 0) texts.addView(text(sub, 13, ThemeColors.textSecondary()));
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView btn = text(button, 17, ThemeColors.accentColor());
        btn.setPadding(dp(16), dp(8), dp(16), dp(8));
        btn.setOnClickListener(new ActionClickListener(action, 2));
        row.addView(btn);
        return row;
    }

    public final int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }
}
