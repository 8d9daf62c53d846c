/*
 * Tests the diagnostics page through its rows: opening the work log, exporting a report to
 * `diag.txt` in the export directory, and uploading it to the `diag_url` stored in `xp_diag`
 * preferences. It also covers showing the wireless ADB boot log in a dialog and listing recorded
 * navigation broadcasts. A status posted through `AdbNotifier` before an action is expected to
 * appear in what that action shows.
 */
package com.welrerio.launcher;

import static com.welrerio.launcher.Pages.dialog;
import static com.welrerio.launcher.Pages.shown;
import static com.welrerio.launcher.Pages.tap;
import static com.welrerio.launcher.Pages.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.diag.AdbNotifier;
import app.launcher.IntentHelper;
import app.navi.NaviSync;
import standin.DiagCollector;
import standin.StandInHttps;

/** Diagnostics: work log, export to Download/diag.txt, upload to diag_url, ADB boot log, navigation records. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {
    @Test
    public void exportsAndUploadsTheReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DiagnosticsActivity page = Pages.open(DiagnosticsActivity.class, "diag");
        View w = window(page);
        tap(w, "工作日志");
        // The work-log row must start `WorkLogActivity`, matched by the class name of the next
        // started intent's component.
        assertEquals(WorkLogActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // A status posted before export must appear in the report after the local ADB heading.
        AdbNotifier.notifyStatus(app, "127.0.0.1:5555 已在监听，直接连本机 ADB");
        Pages.idle();
        tap(w, "导出诊断");
        File diag = new File(IntentHelper.exportDir(app), "diag.txt");
        assertTrue(ShadowToast.showedToast("诊断已导出：" + diag.getAbsolutePath()));
        String report = Files.readString(diag.toPath());
        assertTrue(report, report.contains("本机 ADB：") && report.contains("已在监听，直接连本机 ADB"));

        StandInHttps.start();
        // `diag_url` points at `DiagCollector.HOST`. `reports` is cleared first so that `get(0)`
        // is this upload's body, which must begin with the time line.
        app.getSharedPreferences("xp_diag", 0).edit().putString("diag_url", "http://" + DiagCollector.HOST + "/diag").apply();
        DiagCollector.reports.clear();
        tap(w, "上传诊断");
        Pages.until(() -> ShadowToast.showedToast("诊断上传成功，HTTP 200"));
        assertTrue(DiagCollector.reports.get(0).startsWith("时间："));

        // A collector that can't be reached is reported, not thrown.
        app.getSharedPreferences("xp_diag", 0).edit().putString("diag_url", "http://" + DiagCollector.HOST + ":9/diag").apply();
        tap(w, "上传诊断");
        // The failure is expected as a toast whose text starts with the upload-failed prefix.
        Pages.until(() -> ShadowToast.getTextOfLatestToast().startsWith("诊断上传失败："));
    }

    @Test
    public void showsTheAdbBootLogAndTheNavigationRecords() {
        DiagnosticsActivity page = Pages.open(DiagnosticsActivity.class, "diag");
        View w = window(page);
        AdbNotifier.notifyStatus(page, "端口没开，打开工程页");
        tap(w, "无线 ADB 自举日志");
        assertTrue(shown(dialog()).contains("端口没开，打开工程页"));

        // Clearing first makes the self-check count exactly one record after the single broadcast
        // below.
        tap(w, "清空导航记录");
        // Feeds a broadcast straight into `NaviSync.handleBroadcast` with `KEY_TYPE` 10001 and
        // `NEXT_ROAD_NAME`. The self-check dialog must list the extra as `key=value`.
        NaviSync.handleBroadcast(NaviSync.instance, page, new Intent("AUTONAVI_STANDARD_BROADCAST_SEND")
                .putExtra("KEY_TYPE", 10001).putExtra("NEXT_ROAD_NAME", "滨江大道"));
        tap(w, "导航数据自检");
        String records = shown(dialog());
        assertTrue(records, records.contains("导航数据自检（1 条）") && records.contains("NEXT_ROAD_NAME=滨江大道"));

        tap(w, "清空导航记录");
        tap(w, "导航数据自检");
        // With the records cleared, the self-check reports by toast that no navigation broadcast
        // has arrived.
        assertTrue(ShadowToast.showedToast("还没有收到导航广播"));
    }
}
