/*
 * Builds the work-log page: a title, a note that names the log directory, three arrow rows
 * (generate, share, clear) and a card-styled monospace text view that shows the latest log.
 * onCreate lays out the rows first, then adds the log view, and only then looks for an existing
 * log file. If a file is found, its text is shown directly. If not, a placeholder is shown and a
 * background thread is started with PolicyTask code 1. The view and file are kept in public
 * fields.
 */
package com.welrerio.launcher;

import app.aircon.ui.SettingsRowBuilder;

import app.diag.AdbNotifier;

import app.launcher.ActivityClickListener;
import app.launcher.PolicyTask;
import app.launcher.ThemeColors;
import app.launcher.ThemedActivity;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class WorkLogActivity extends ThemedActivity {
    /**
     * Assigned in the static block rather than inline, so it is not a compile-time constant and
     * other classes read it at run time.
     */
    public static final int DEFAULT_MODE;
    public TextView logView;
    public File logFile;

    static {
        DEFAULT_MODE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("工作日志");
        // The same listener class is reused with codes 0 to 3; the integer is the only difference
        // between the back button and the three rows below.
        findViewById(R.id.btn_back).setOnClickListener(new ActivityClickListener(this, 0));

        LinearLayout container = findViewById(R.id.page_container);
        SettingsRowBuilder builder = new SettingsRowBuilder(this, container, 0);
        builder.addNote(
                "点「生成日志」再点「分享日志」把日志发给作者。\n"
                        + "日志包含：版本、机型、设备码、授权状态、权限与关键配置、最近运行日志。\n"
                        + "日志会依次写进下面第一个能写成功的目录：\n"
                        + AdbNotifier.describeLogDir(this) + "\n"
                        + "这台车没有可用的分享应用时，「分享日志」会把文件路径复制到剪贴板，"
                        + "可用文件管理/文件快传把 txt 拿走。");
        builder.addArrowRow("生成日志", "采集当前状态并写入文件", new ActivityClickListener(this, 1));
        builder.addArrowRow("分享日志", "把最近一次日志发出去", new ActivityClickListener(this, 2));
        builder.addArrowRow("清空日志", "删除已生成的日志文件", new ActivityClickListener(this, 3));

        logView = new TextView(this);
        logView.setTextSize(11);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setTextColor(ThemeColors.textPrimary());
        logView.setTextIsSelectable(true);
        // Each size goes through builder.toPx, so the padding of 12, radius of 14 and stroke of 1
        // are converted by the builder rather than used as raw pixels.
        logView.setPadding(builder.toPx(12), builder.toPx(12),
                builder.toPx(12), builder.toPx(12));
        GradientDrawable card = new GradientDrawable();
        card.setCornerRadius(builder.toPx(14));
        card.setColor(ThemeColors.cardColor());
        card.setStroke(builder.toPx(1), ThemeColors.strokeColor());
        logView.setBackground(card);
        LinearLayout.LayoutParams logParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logParams.topMargin = builder.toPx(12);
        container.addView(logView, logParams);

        // The lookup runs after logView is attached, so either branch below has a view to write
        // into.
        logFile = AdbNotifier.findLogFile(this);
        if (logFile != null) {
            // At most 6000 is passed as the read limit, which bounds how much text the view holds.
            logView.setText(AdbNotifier.readText(logFile, 6000));
        } else {
            logView.setText("正在采集日志…");
            // Collection runs off the main thread on a named thread, so onCreate returns at once
            // and the placeholder text stays until it is replaced.
            new Thread(new PolicyTask(this, 1), "xp-worklog").start();
        }
    }
}
