/*
 * Runs the store page: a fixed catalog read once from the app's assets, shown together with the
 * APKs already in the cache folder, each row carrying the action its state calls for. loadCatalog
 * fills catalog before the first render. render clears and rebuilds both sections from scratch, so
 * calling it again brings labels up to date after an install. Downloads go through startDownload,
 * which uses the installing flag to refuse a second task, writes the status line and runs
 * ApkDownloadTask on its own named thread.
 */
package com.welrerio.launcher;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import app.aircon.ui.SettingsRowBuilder;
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
    /**
     * startDownload sets this before the download thread starts. While it is true, further
     * startDownload calls only show a toast.
     */
    public boolean installing;
    public TextView statusView;
    private final ArrayList<ResidueCleaner> catalog = new ArrayList<>();
    private SettingsRowBuilder rows;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("应用商店");
        findViewById(R.id.btn_back).setOnClickListener(new ActionClickListener(this, 0));
        rows = new SettingsRowBuilder(this, (LinearLayout) findViewById(R.id.page_container), 0);
        ViewGroup bar = (ViewGroup) findViewById(R.id.page_title).getParent();
        TextView link = new TextView(this);
        link.setText("从链接安装");
        link.setTextSize(18);
        link.setTextColor(ThemeColors.accentColor());
        link.setPadding(rows.toPx(32), 0, 0, 0);
        // The link sits at the end of the title bar, with 32 px of left padding (converted by
        // rows.toPx) separating it from the title.
        link.setOnClickListener(new ActionClickListener(this, 1));
        bar.addView(link);
        statusView = new TextView(this);
        statusView.setTextColor(ThemeColors.textSecondary());
        statusView.setPadding(0, rows.toPx(8), 0, rows.toPx(8));
        ((ViewGroup) bar.getParent()).addView(statusView, 1);
        loadCatalog();
        render();
    }

    private void loadCatalog() {
        // Any read or parse failure is logged and ends the loop, so catalog keeps only the entries
        // parsed before the bad one. optString yields an empty string for a missing key, which
        // render reads as no version or no URL.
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
        ((LinearLayout) rows.target).removeAllViews();
        rows.addSectionTitle("商店应用");
        if (catalog.isEmpty()) rows.addNote("暂无上架应用，可用「从链接安装」");
        for (ResidueCleaner item : catalog) {
            // Each catalog row gets one of three actions. Installed packages open, entries without
            // a URL get the placeholder action, and the rest download. The check runs on every
            // render, so an app installed since the last render now shows 打开.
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
            // The version is appended after two spaces only when it is non-empty, so a catalog
            // entry without "version" shows its bare name.
            rows.addValueRow(item.name + (item.versionName.length() > 0 ? "  " + item.versionName : ""), item.description, label, new ActionClickListener(action, 2));
        }
        // listFiles returns null when the cache folder does not exist yet; the check below treats
        // that as no downloads.
        File[] files = new File(getCacheDir(), "appstore").listFiles((d, n) -> n.endsWith(".apk"));
        ArrayList<SpeakCallback> apks = new ArrayList<>();
        if (files != null) for (File f : files) apks.add(new SpeakCallback(f));
        Collections.sort(apks, new ModifiedTimeComparator(0));
        rows.addSectionTitle("已下载的安装包");
        if (apks.isEmpty()) rows.addNote("还没有下载过");
        for (SpeakCallback apk : apks) {
            // Size in units of 1048576 bytes with one decimal: 3145728 bytes shows as 3.0 MB.
            rows.addValueRow(apk.file.getName(), String.format("%.1f MB", apk.file.length() / 1048576f), "安装",
                    new ActionClickListener(new InstallRunnable(this, false, null, apk), 2));
        }
    }

    /** 下载并（可选）校验 sha256，完成后交给安装；同一时间只允许一个任务。 */
    public final void startDownload(String url, String name, String sha256) {
        // The check and the set both run on the calling thread, before the worker thread exists.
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
            // Only whether the package exists matters here; a missing package is signalled by
            // NameNotFoundException.
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
