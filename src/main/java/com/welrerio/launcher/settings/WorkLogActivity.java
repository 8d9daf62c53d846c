/*
 * Builds a scrolling log page entirely in code: a header with a back link, a short instruction
 * text, three buttons, a status line and a selectable monospace log area. It then starts log
 * collection on a background thread named "xp-worklog". Every click goes through a
 * WorkLogClickListener, which gets this activity and an integer code: 0 for back, 1 for generate,
 * 2 for share and 3 for clear. The view fields are public, so code that is given this activity can
 * reach them. readLogTail is a standalone static helper that returns a file's last 12000 bytes as
 * UTF-8 text.
 */
package com.welrerio.launcher.settings;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrerio.launcher.R;

import java.io.File;
import java.io.RandomAccessFile;

import common.WorkLogClickListener;
import common.WorkLogCollectTask;

/** 内置工作日志页：生成、分享、清空本应用的运行日志。 */
public class WorkLogActivity extends Activity {

    public static final int INITIAL_STATE = 0;
    public TextView statusView;
    public TextView logView;
    public Button generateButton;
    public Button shareButton;
    public File logFile;

    /** 读取日志文件末尾最多 12000 字节。 */
    public static String readLogTail(File logFile) {
        // A null or missing file returns the same empty string as a read failure, so callers
        // cannot tell these cases apart.
        if (logFile == null || !logFile.exists()) return "";
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(logFile, "r");
            long len = raf.length();
            // The read starts 12000 bytes before the end, or at 0 for smaller files. A 30000-byte
            // file starts at 18000 and reads 12000 bytes; a 5000-byte file is read from offset 0
            // in full.
            long start = Math.max(0, len - 12000);
            raf.seek(start);
            // The cast cannot overflow, because len - start is never more than 12000.
            byte[] buf = new byte[(int)(len - start)];
            raf.readFully(buf);
            raf.close();
            // The tail can begin partway through a multi-byte UTF-8 character. The String decoder
            // replaces that partial sequence instead of throwing.
            return new String(buf, "UTF-8");
        } catch (Throwable t) {
            // Catching Throwable turns any failure, including an I/O error, into an empty result.
            return "";
        } finally {
            if (raf != null) try { raf.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Resolves a color resource to its ARGB int through this activity's resources.
     */
    public final int color(int resId) { return getResources().getColor(resId); }

    public final Button createButton(String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextSize(16);
        // Turning off all-caps keeps button labels exactly as given.
        btn.setAllCaps(false);
        return btn;
    }

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Density is rounded to a whole pixel factor, and every size below is a multiple of it. At
        // density 2.75, dp becomes 3, so the 32-unit side padding becomes 96 px.
        final int dp = Math.round(getResources().getDisplayMetrics().density);

        final ScrollView root = new ScrollView(this);
        root.setBackgroundColor(color(R.color.xp_page_bg));
        // Fill-viewport stretches the body to at least the screen height when the log is short.
        root.setFillViewport(true);
        final LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp * 32, dp * 40, dp * 32, dp * 60);
        root.addView(body, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 标题行：返回 + 工作日志
        final LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final TextView back = new TextView(this);
        back.setText("← 返回");
        back.setTextSize(20);
        back.setTextColor(color(R.color.xp_text1));
        back.setPadding(dp * 8, dp * 8, dp * 8, dp * 8);
        // Code 0 is the listener action for the back link.
        back.setOnClickListener(new WorkLogClickListener(this, 0));
        header.addView(back);
        final TextView title = new TextView(this);
        title.setText("工作日志");
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(color(R.color.xp_text1));
        title.setGravity(Gravity.CENTER);
        // Zero width with weight 1 gives the title all the space left between the back link and
        // the spacer.
        header.addView(title, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // 占位与「← 返回」等宽，保持标题视觉居中
        final TextView spacer = new TextView(this);
        spacer.setText("← 返回");
        spacer.setTextSize(20);
        // Alpha 0 rather than GONE keeps the spacer's measured width in the layout while hiding
        // it.
        spacer.setAlpha(0f);
        spacer.setPadding(dp * 8, dp * 8, dp * 8, dp * 8);
        header.addView(spacer);
        body.addView(header);

        // 分隔线
        final View rule = new View(this);
        rule.setBackgroundColor(color(R.color.xp_divider));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp);
        rp.topMargin = dp * 16;
        body.addView(rule, rp);

        // 使用说明
        final TextView capsIntro = new TextView(this);
        capsIntro.setText("遇到 BUG 时点「生成日志」，再点「分享」把日志发给作者。\n日志包含：版本、机型、设备码、授权状态、崩溃记录和本应用最近运行日志。");
        capsIntro.setTextSize(15);
        capsIntro.setTextColor(color(R.color.xp_text2));
        capsIntro.setLineSpacing(dp * 3, 1);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ip.topMargin = dp * 16;
        body.addView(capsIntro, ip);

        // 操作按钮：生成 / 分享 / 清空
        final LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp * 20;
        body.addView(btns, bp);

        generateButton = createButton("生成日志");
        // Code 1 is the listener action for generating the log.
        generateButton.setOnClickListener(new WorkLogClickListener(this, 1));
        btns.addView(generateButton,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        shareButton = createButton("分享日志");
        // Sharing starts disabled, and nothing in this class enables it.
        shareButton.setEnabled(false);
        // Code 2 is the listener action for sharing.
        shareButton.setOnClickListener(new WorkLogClickListener(this, 2));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Left margins on the second and third buttons leave 10 dp gaps between three equal-weight
        // buttons.
        sp.leftMargin = dp * 10;
        btns.addView(shareButton, sp);

        Button clearButton = createButton("清空日志");
        // Code 3 is the listener action for clearing.
        clearButton.setOnClickListener(new WorkLogClickListener(this, 3));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        cp.leftMargin = dp * 10;
        btns.addView(clearButton, cp);

        // 日志采集状态
        statusView = new TextView(this);
        statusView.setTextSize(14);
        statusView.setTextColor(color(R.color.xp_accent));
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stp.topMargin = dp * 16;
        body.addView(statusView, stp);

        if (statusView != null) {
            statusView.setText("准备中…");
        }

        // 日志正文：等宽、可选中
        logView = new TextView(this);
        logView.setTextSize(11);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setTextColor(color(R.color.xp_text2));
        // A selectable log lets the user copy text out of it directly.
        logView.setTextIsSelectable(true);
        logView.setPadding(dp * 16, dp * 16, dp * 16, dp * 16);
        logView.setBackgroundResource(R.drawable.cell_bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp * 12;
        body.addView(logView, lp);

        // The content view is set only after the whole view tree is built and attached to root.
        setContentView(root);

        if (statusView != null) statusView.setText("正在采集日志…");
        // Generate stays disabled while this first collection runs. The collection task gets this
        // activity and the value 10, and runs off the UI thread so that reading logs does not
        // block the page.
        generateButton.setEnabled(false);
        // 在后台线程采集日志
        new Thread(new WorkLogCollectTask(this, 10), "xp-worklog").start();
    }

}
