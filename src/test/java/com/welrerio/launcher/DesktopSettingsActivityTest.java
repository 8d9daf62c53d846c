/*
 * Tests the desktop settings page through its visible rows. Each tap is checked against
 * `PrefsProvider` preferences, `ThemeColors`, `DeviceSettings`, `Settings.Global` or files under
 * `filesDir`. One test covers grid, theme and dock. It also covers the song-window switch, which
 * depends on an installed package, and an edge-gesture switch that works over an ADB connection to
 * `AdbdStandIn`. The other test walks wallpapers from a built-in choice through imported images
 * and video to reset and full restore. Each step there relies on state left by the one before, so
 * the order of its steps matters.
 */
package com.welrerio.launcher;

import static com.welrerio.launcher.Pages.dialog;
import static com.welrerio.launcher.Pages.switchOf;
import static com.welrerio.launcher.Pages.tap;
import static com.welrerio.launcher.Pages.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import adb.AdbClient;
import adb.AdbHelper;
import app.adbwifi.DeviceSettings;
import app.floatwindow.FloatWindowUtils;
import app.floatwindow.PrefsProvider;
import app.launcher.ThemeColors;
import com.welrerio.launcher.ui.WallpaperPager;
import perf.AdbChannelStatus;
import standin.AdbdStandIn;

/** Desktop settings: grid, theme, dock, song window, wallpapers (built-in, images, video), carousel, reset and restore. */
@RunWith(RobolectricTestRunner.class)
public class DesktopSettingsActivityTest {
    /**
     * Service the ADB side reports as running. The edge-gesture switch must stop it, which is
     * checked by its removal from `runningServices`.
     */
    private static final String SLIDE = "com.leapmotor.mediaclient/.service.SlideService";

    /** The page picked a document: the picker's request is answered with these content. */
    private static void pick(DesktopSettingsActivity page, String mime, Intent data) {
        // Takes the activity the page started for a result and checks that it is an OPEN_DOCUMENT
        // picker for the expected MIME type. It then answers with `RESULT_OK` and `data`, as a
        // user's pick would.
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals(mime, request.getType());
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, data);
    }

    @Test
    public void desktopRowsStoreTheirChoice() throws Exception {
        DesktopSettingsActivity page = Pages.open(DesktopSettingsActivity.class, "hub");
        SharedPreferences lp = PrefsProvider.getPrefs(page);
        // The eight-column choice is read back with default 6, so 8 proves it was written. The
        // all-apps drawer opened afterwards must use the same column count.
        tap(window(page), "8 个");
        assertEquals(8, lp.getInt("grid_columns", 6));
        AllAppsActivity drawer = LauncherDesktopTest.open(AllAppsActivity.class, null);
        assertEquals(8, LauncherDesktopTest.grid(drawer).getNumColumns());
        LauncherDesktopTest.closeAll();
        tap(window(page), "深色");
        assertEquals(2, ThemeColors.themeMode);
        tap(window(page), "隐藏底部DOCK栏");
        assertTrue(DeviceSettings.isDockHidden(page));

        // The song window needs the car's app manager; without it the switch goes back off.
        tap(window(page), "关闭中控屏顶部歌名窗");
        // Without `com.leapmotor.appcenter` installed, the tap only shows a toast and the switch
        // goes back off. After installing it, the same tap asks for confirmation.
        assertTrue(ShadowToast.showedToast("车上没有原车应用管家，忽略"));
        assertFalse(switchOf(window(page), "关闭中控屏顶部歌名窗").isChecked());
        Pages.install("com.leapmotor.appcenter");
        tap(window(page), "关闭中控屏顶部歌名窗");
        tap(dialog(), "确定");
        Pages.until(() -> ShadowToast.showedToast("顶部歌名窗已关闭"));
        // Closing writes "1" to the global `C11_MV_STATE` and `hide=true` in `xp_song_window`.
        // Restoring reads `hide` with default true, so a missing key would fail the `false` check
        // just as a stale value would.
        assertEquals("1", Settings.Global.getString(page.getContentResolver(), "C11_MV_STATE"));
        assertTrue(page.getSharedPreferences("xp_song_window", 0).getBoolean("hide", false));
        assertTrue(switchOf(window(page), "关闭中控屏顶部歌名窗").isChecked());
        tap(window(page), "关闭中控屏顶部歌名窗");
        tap(dialog(), "确定");
        Pages.until(() -> ShadowToast.showedToast("顶部歌名窗已恢复"));
        assertFalse(page.getSharedPreferences("xp_song_window", 0).getBoolean("hide", true));

        // The edge gestures stop the car's own component over ADB once confirmed.
        AdbdStandIn adbd = AdbdStandIn.start(0);
        try {
            // Points `AdbClient` at the `AdbdStandIn` port and installs a new `AdbClient` as
            // `AdbHelper.provider` for the switch to use. The `finally` stops the server even if
            // an assertion fails.
            AdbClient.port = adbd.port();
            AdbHelper.provider = new AdbClient();
            Pages.install("com.leapmotor.mediaclient");
            adbd.runningServices.add(SLIDE);
            tap(window(page), "左侧边缘媒体窗");
            tap(dialog(), "确定");
            Pages.until(() -> ShadowToast.showedToast("左侧边缘媒体窗 已关闭"));
            assertFalse(adbd.runningServices.contains(SLIDE));
            // Once the service has been stopped, the switch reads off.
            assertFalse(switchOf(window(page), "左侧边缘媒体窗").isChecked());
        } finally {
            adbd.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start draws: pictures decoded from files, as on the car
    public void wallpapersAreChosenImportedAndManaged() throws Exception {
        DesktopSettingsActivity page = Pages.open(DesktopSettingsActivity.class, "hub");
        SharedPreferences lp = PrefsProvider.getPrefs(page);
        tap(window(page), "选内置静态壁纸");
        // Picks the third thumbnail. Index 2 is saved and shown as "wallpaper 3", because the
        // label counts from 1.
        grid(dialog()).getChildAt(2).performClick();
        Pages.idle();
        assertEquals(2, lp.getInt("wallpaper_index", -1));
        assertEquals("内置壁纸 3", page.wallpaperStateText.getText().toString());

        // Two local images, each saved as its own custom wallpaper.
        Bitmap bmp = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366AA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri a = Uri.parse("content://media/picked/1"), b = Uri.parse("content://media/picked/2");
        for (Uri u : new Uri[]{a, b}) {
            shadowOf(page.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(png.toByteArray()));
        }
        tap(window(page), "选本地图片壁纸");
        Intent images = new Intent();
        // Both URIs ride in the result's `ClipData`, the multi-pick form, and the toast must
        // report 2 imported.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        images.setClipData(clip);
        pick(page, "image/*", images);
        Pages.until(() -> ShadowToast.showedToast("已导入 2 张壁纸，回到桌面生效"));
        assertEquals(2, FloatWindowUtils.listExistingWallpapers(page).size());
        String second = FloatWindowUtils.listExistingWallpapers(page).get(1);

        tap(window(page), "自定义壁纸管理");
        boolean current = lp.getInt("wallpaper_index", -1) == 7;
        tap(dialog(), "第 8 页 · " + DesktopSettingsActivity.formatFileTime(second) + (current ? "（当前）" : ""));
        tap(dialog(), "设为当前壁纸");
        assertEquals(second, lp.getString("bg_image_uri", ""));
        assertEquals("本地图片：" + new File(second).getName(), page.wallpaperStateText.getText().toString());
        // The desktop decodes it from its file (saved as JPEG) and draws it.
        WallpaperPager pager = LauncherDesktopTest.desktop().findViewById(R.id.wallpaper_pager);
        // Waits for the pager's `mainBitmap` before reading a pixel. The summed per-channel
        // distance from 0x33, 0x66 and 0xAA must stay under 12, which leaves room for JPEG loss.
        Pages.until(() -> pager.mainBitmap != null);
        int c = pager.mainBitmap.getPixel(10, 10);
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 0x33) + Math.abs(Color.green(c) - 0x66) + Math.abs(Color.blue(c) - 0xAA) < 12);
        LauncherDesktopTest.closeAll();
        // Deleting the current one removes its file and falls back to the built-in wallpapers.
        tap(window(page), "自定义壁纸管理");
        // The second image is now marked current. Deleting it must clear `bg_image_uri`, fall back
        // to built-in wallpaper 1 and leave one custom file.
        tap(dialog(), "第 8 页 · " + DesktopSettingsActivity.formatFileTime(second) + "（当前）");
        tap(dialog(), "删除这张壁纸");
        tap(dialog(), "删除");
        assertFalse(new File(second).exists());
        assertEquals(1, FloatWindowUtils.listExistingWallpapers(page).size());
        assertEquals("", lp.getString("bg_image_uri", ""));
        assertEquals("内置壁纸 1", page.wallpaperStateText.getText().toString());

        Uri video = Uri.parse("content://media/picked/3");
        // Eight bytes are served as the picked video, so the copy in `filesDir` must be exactly 8
        // bytes long.
        shadowOf(page.getContentResolver()).registerInputStream(video, new ByteArrayInputStream(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        tap(window(page), "选视频壁纸");
        pick(page, "video/*", new Intent().setData(video));
        Pages.until(() -> ShadowToast.showedToast("视频壁纸已设置（静音）"));
        assertEquals(8, new File(page.getFilesDir(), "video_wallpaper.mp4").length());
        assertEquals("视频壁纸：video_wallpaper.mp4", page.wallpaperStateText.getText().toString());

        // The parallax switch starts on. After one tap, `dynamic_wallpaper` reads false even
        // though the read's default is true.
        tap(window(page), "静态壁纸视差呼吸效果");
        assertFalse(lp.getBoolean("dynamic_wallpaper", true));
        tap(window(page), "壁纸自动轮播");
        // Five minutes is stored as a 300000 ms carousel interval (5 × 60 × 1000).
        tap(window(page), "5 分钟");
        assertTrue(lp.getBoolean("wallpaper_carousel", false));
        assertEquals(300_000L, PrefsProvider.getCarouselInterval(page));

        // Reset confirms with a toast, shows built-in wallpaper 1 and removes both the custom
        // images and the video file.
        tap(window(page), "重置壁纸");
        tap(dialog(), "重置");
        assertTrue(ShadowToast.showedToast("壁纸已重置"));
        assertEquals("内置壁纸 1", page.wallpaperStateText.getText().toString());
        // The custom images and the video are gone with it.
        assertTrue(FloatWindowUtils.listExistingWallpapers(page).isEmpty());
        assertFalse(new File(page.getFilesDir(), "video_wallpaper.mp4").exists());

        // Trims the saved ADB channel list to its first entry, so the restore can be seen
        // refilling it to the length of `BUILTIN`.
        AdbChannelStatus.save(page, AdbChannelStatus.load(page).subList(0, 1));
        tap(window(page), "恢复桌面初始安装的状态");
        tap(dialog(), "恢复");
        assertTrue(ShadowToast.showedToast("已恢复到初始安装状态"));
        // Restore puts the defaults back: dynamic wallpaper on, carousel off, 6 columns and theme
        // mode 0. Each read uses the opposite default, so a missing key fails the check.
        assertTrue(lp.getBoolean("dynamic_wallpaper", false));
        assertFalse(lp.getBoolean("wallpaper_carousel", true));
        assertEquals(6, lp.getInt("grid_columns", 0));
        assertEquals(0, ThemeColors.themeMode);
        assertEquals(AdbChannelStatus.BUILTIN.length, AdbChannelStatus.load(page).size());
        assertTrue(switchOf(window(page), "静态壁纸视差呼吸效果").isChecked());
    }

    /** The row of six thumbnails in the built-in wallpaper dialog. */
    private static ViewGroup grid(View v) {
        // Depth-first search for the first `ViewGroup` that has exactly six children with an
        // `ImageView` first. Children are tried in order, and it returns null when nothing below
        // `v` matches.
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 6
                && ((ViewGroup) v).getChildAt(0) instanceof android.widget.ImageView) return (ViewGroup) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ViewGroup g = grid(((ViewGroup) v).getChildAt(i));
            if (g != null) return g;
        }
        return null;
    }
}
