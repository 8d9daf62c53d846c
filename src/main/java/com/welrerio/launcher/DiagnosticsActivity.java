/*
 * Shows a static diagnostics menu: a title, a short note and arrow rows in two sections. Each row
 * is wired to a DiagnosticsClickListener that carries its own code, 1 to 6, and the back button
 * uses code 0.
 */
package com.welrerio.launcher;

import app.aircon.ui.SettingsRowBuilder;

import app.launcher.DiagnosticsClickListener;
import app.launcher.ThemedActivity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 诊断与日志页。 */
public class DiagnosticsActivity extends ThemedActivity {
    public static final int RESERVED = 0;

    @Override public final void onCreate(Bundle s) {
        super.onCreate(s); setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("诊断与日志");
        findViewById(R.id.btn_back).setOnClickListener(new DiagnosticsClickListener(this, 0));
        // The rows are added in order into page_container, and they appear on screen in that same
        // order.
        SettingsRowBuilder b = new SettingsRowBuilder(this, (LinearLayout) findViewById(R.id.page_container), 0);
        b.addNote("桌面卡住、功能不灵、歌词不出、投屏不上，先看这一页。工作日志里有崩溃栈和每一步耗时；导出诊断能拿到一份完整快照。");
        b.addSectionTitle("日志与快照");
        b.addArrowRow("工作日志", "生成 / 分享 / 清空日志文件", new DiagnosticsClickListener(this, 1));
        b.addArrowRow("导出诊断", "把关键状态写到 Download/diag.txt", new DiagnosticsClickListener(this, 2));
        b.addArrowRow("上传诊断", "POST 到 diag_url（默认 192.168.1.100:8080/diag）", new DiagnosticsClickListener(this, 3));
        b.addSectionTitle("专项自检");
        b.addArrowRow("无线 ADB 自举日志", "看自举停在哪一步（失败时先看这里）", new DiagnosticsClickListener(this, 4));
        b.addArrowRow("导航数据自检", "看最近 50 条导航广播原文（定位导航数据问题用）", new DiagnosticsClickListener(this, 5));
        b.addArrowRow("清空导航记录", "把上面这 50 条记录清掉", new DiagnosticsClickListener(this, 6));
    }
}
