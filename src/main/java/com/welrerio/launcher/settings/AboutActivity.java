package com.welrerio.launcher.settings;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.launcher.R;

import app.aircon.ui.SettingsRowBuilder;
import app.launcher.ThemedActivity;

/** 关于：应用名、版本、包名和车机系统版本。 */
public class AboutActivity extends ThemedActivity {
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
            version = pi.versionName + " (" + pi.getLongVersionCode() + ")";
        } catch (Throwable t) {
            version = "未知";
        }
        rows.addValueRow(getString(R.string.app_name), "版本", version, null);
        rows.addValueRow("包名", "", getPackageName(), null);
        rows.addValueRow("车机系统", Build.MODEL, "Android " + Build.VERSION.RELEASE, null);
    }
}
