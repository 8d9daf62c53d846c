/*
 * Builds the About settings page with rows for app name and version, package name, and head-unit
 * model and OS release, plus a tappable update-check row. Tapping that row claims the shared
 * AutoUpdater.checking flag, shows a progress text and starts a MainTask on its own background
 * thread. The flag stops a second tap from starting another check while one is still marked as
 * running.
 */
package com.welrerio.launcher.settings;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.launcher.R;

import app.aircon.ui.SettingsRowBuilder;
import app.launcher.ThemedActivity;
import app.split.MainTask;
import app.update.AutoUpdater;
import ota.ServerUrlCallback;

/** 关于：应用名、版本、包名、车机系统版本，以及手动检查更新。 */
public class AboutActivity extends ThemedActivity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** 检查更新的结果行 */
    public TextView urlView;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("关于");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        SettingsRowBuilder rows = new SettingsRowBuilder(this, (LinearLayout) findViewById(R.id.page_container), 0);
        String version;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version shows as versionName followed by the long version code in brackets, e.g.
            // "2.1 (210)"; any failure in the lookup falls back to "未知".
            version = pi.versionName + " (" + pi.getLongVersionCode() + ")";
        } catch (Throwable t) {
            version = "未知";
        }
        rows.addValueRow(getString(R.string.app_name), "版本", version, null);
        rows.addValueRow("包名", "", getPackageName(), null);
        rows.addValueRow("车机系统", Build.MODEL, "Android " + Build.VERSION.RELEASE, null);
        // The returned row view is kept in urlView so the click lambda, and anything holding this
        // activity, can change its text later.
        urlView = rows.addValueRow("检查更新", "从更新服务器读版本清单，有新版就下载安装", "点此检查", v -> {
            // compareAndSet(false, true) lets only one check start at a time; a tap while the flag
            // is already true returns at once.
            if (!AutoUpdater.checking.compareAndSet(false, true)) return;
            urlView.setText("正在检查…");
            // The check gets the application context rather than the activity, and runs on a named
            // thread so the UI thread is never blocked.
            new Thread(new MainTask(10, new ServerUrlCallback(this), getApplicationContext(), false), "xp-ota-manual").start();
        });
    }
}
