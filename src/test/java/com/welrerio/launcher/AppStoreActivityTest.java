/*
 * Tests the app store page. A link download is handed to the `PackageInstaller` and stays listed
 * so it can be installed again. A catalogue download whose sha256 differs leaves no file in the
 * cache. A catalogue entry downloads, keeps its verified file, and opens the app once the package
 * is installed. Each test starts `StandInHttps` before opening the page and compares the files
 * under `cacheDir/appstore` with `AppStoreStandIn.bytes` for the same name and size. The page's
 * `installing` flag and `statusView` text are polled to tell when a task has ended.
 */
package com.welrerio.launcher;

import static com.welrerio.launcher.Pages.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.launcher.InstallRunnable;
import app.launcher.ResidueCleaner;
import standin.AppStoreStandIn;
import standin.StandInHttps;

/** 应用商店：从链接下载 APK 交给系统安装器，列出下载过的安装包可再装；sha256 不符的下载被丢弃。 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStoreActivityTest {
    /**
     * The size parameter 300000 matches `AppStoreStandIn.bytes("radio.apk", 300000)` below and the
     * "0.3 MB" shown in the list row.
     */
    private static final String URL = "https://apps.store.example/apk/radio.apk?size=300000";

    @Test
    public void linkDownloadIsHandedToTheInstallerAndListed() throws Exception {
        StandInHttps.start();
        AppStoreActivity a = Pages.open(AppStoreActivity.class, "store");
        View page = Pages.window(a);
        assertTrue(Pages.shown(page).contains("还没有下载过"));
        tap(page, "从链接安装");
        Pages.input(Pages.dialog()).setText(URL);
        Pages.row(Pages.dialog(), "下载并安装").performClick(); // no idle: a fast download could finish before the second try
        // Calls `startDownload` directly while the first download is still running. The page must
        // refuse it with the one-task toast instead of starting a second file.
        a.startDownload(URL, "radio.apk", null);
        assertEquals("one task at a time", "已有任务在进行", ShadowToast.getTextOfLatestToast());

        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        // A session shows up once the download has been handed to the installer, and only then are
        // the files checked. Exactly one apk must exist, which proves the refused second request
        // wrote nothing.
        Pages.until(() -> !installer.getAllSessions().isEmpty());
        File[] apks = new File(a.getCacheDir(), "appstore").listFiles();
        assertEquals(1, apks.length);
        assertArrayEquals(AppStoreStandIn.bytes("radio.apk", 300000), Files.readAllBytes(apks[0].toPath()));

        // 这里的安装器（Robolectric）提交后不回报状态，按失败处理：商店报失败、放开下一个任务，安装包留在列表里
        Pages.until(() -> !a.installing);
        assertEquals("安装失败：会话安装与系统安装界面都不可用", a.statusView.getText().toString());
        // The row text joins file name, size and action with newlines, and 300000 bytes is shown
        // as 0.3 MB.
        assertTrue(Pages.shown(page).contains(apks[0].getName() + "\n0.3 MB\n安装"));
        tap(page, apks[0].getName());
        // Tapping the listed file installs it again and opens a second session, so the count goes
        // from 1 to 2.
        Pages.until(() -> installer.getAllSessions().size() == 2);
    }

    @Test
    public void aCatalogueDownloadWithTheWrongSha256IsDropped() throws Exception {
        StandInHttps.start();
        AppStoreActivity a = Pages.open(AppStoreActivity.class, "store");
        // 商店目录一项的“下载”按钮所做的
        new InstallRunnable(a, true, new ResidueCleaner("收音机", "com.example.radio", "", "1.0", URL, "00" + "ab".repeat(31)), null).run();
        Pages.until(() -> !a.installing);
        assertEquals("下载失败：sha256 校验失败", a.statusView.getText().toString());
        assertEquals(List.of(), List.of(new File(a.getCacheDir(), "appstore").list()));
    }

    @Test
    public void catalogueEntriesDownloadCheckedAndOpenOnceInstalled() throws Exception {
        StandInHttps.start();
        AppStoreActivity a = Pages.open(AppStoreActivity.class, "store");
        View page = Pages.window(a);
        // Before the package is installed, the catalogue row's value reads "download". The file
        // left after the tap shows that the catalogue checksum matched.
        assertEquals("下载", Pages.value(page, "行车记录  2.1"));
        tap(page, "行车记录  2.1");
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        Pages.until(() -> !installer.getAllSessions().isEmpty());
        File[] apks = new File(a.getCacheDir(), "appstore").listFiles();
        assertArrayEquals("the catalogue's sha256 matched, so the file is kept", AppStoreStandIn.bytes("dashcam.apk", 520000), Files.readAllBytes(apks[0].toPath()));
        Pages.until(() -> !a.installing);

        // Installs the package, gives it a launcher activity and reopens the page. The same row
        // then becomes an open action, and tapping it must start that Main component.
        Pages.install("com.example.dashcam");
        ComponentName main = new ComponentName("com.example.dashcam", "com.example.dashcam.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        AppStoreActivity again = Pages.open(AppStoreActivity.class, "store");
        tap(Pages.window(again), "行车记录  2.1");
        assertEquals(main, shadowOf(again).getNextStartedActivity().getComponent());
    }
}
