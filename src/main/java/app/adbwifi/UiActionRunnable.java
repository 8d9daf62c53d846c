/*
 * Runs one of several UI follow-ups chosen by kind, each taking its target object from payload and
 * its outcome from flag. Kind 0 accepts or retries a wireless ADB bring-up. Kind 1 loads the
 * wallpaper list and posts it to WallpaperStore.handler wrapped in a MainTask. Kind 2 and the
 * default case apply a saved or imported wallpaper file, kind 3 reports a door-lock command and
 * kind 4 updates the ADB badge. The payload must be of the type the chosen branch casts to, or run
 * throws ClassCastException.
 */
package app.adbwifi;

import app.launcher.LauncherTask;
import app.launcher.LauncherVisibilityTask;

import android.util.Log;
import android.widget.Toast;

import app.diag.AdbNotifier;
import app.floatwindow.PrefsProvider;
import app.split.BackgroundTask;
import app.split.MainTask;
import app.split.TaskRunnable;
import weather.WallpaperStore;

import com.welrerio.launcher.DesktopSettingsActivity;
import com.welrerio.launcher.ThemeEditorActivity;

import perf.AnimatedView;

import java.io.File;

/** ADB Wi-Fi, wallpaper and launcher UI actions posted back onto a handler. */
public final class UiActionRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 to 4 have their own cases, and any other value, negative ones
     * included, falls to the theme-editor import branch.
     */
    public final int kind;
    /**
     * Outcome handed to the chosen branch: probe success, save or import success, lock command
     * success, the badge state, or the loading flag for kind 1.
     */
    public final boolean flag;
    /**
     * Object the branch casts and acts on; the kind 1 branch of run does not read it.
     */
    public final Object payload;

    /**
     * The caller supplies the kind, so it must match the payload type that branch casts to.
     */
    public UiActionRunnable(Runnable tickTask, boolean verifyPass, int tag) {
        this.kind = tag;
        this.payload = tickTask;
        this.flag = verifyPass;
    }

    /**
     * Fixes kind to 1, the wallpaper-list branch, and shouldShow becomes the flag passed to
     * loadWallpapers.
     */
    public UiActionRunnable(AnimatedView view, boolean shouldShow) {
        this.kind = 1;
        this.flag = shouldShow;
        this.payload = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: { // ADB Wi-Fi probe result
                // Results that arrive after the wireless launch flag is cleared are dropped
                // without touching the toggler.
                if (AdbWifiBootstrap.wirelessLaunching) {
                    if (flag) {
                        ((AdbWifiToggler) ((TaskRunnable) payload).payload)
                                .finish("无线 ADB 已就绪（127.0.0.1:5555 已监听）", true, false);
                    } else {
                        AdbWifiToggler toggler = (AdbWifiToggler) ((TaskRunnable) payload).payload;
                        int retries = toggler.stepCount;
                        // Gives one retry per stepCount budget: starting from 0, the first failed
                        // check bumps it to 1 and reruns, and a second failure finishes with the
                        // failure message.
                        if (retries < 1) {
                            toggler.stepCount = retries + 1;
                            Log.i("XpAdbWifi", "验收没过，再来一轮");
                            AdbNotifier.notifyStatus(((AdbWifiToggler) ((TaskRunnable) payload).payload).context,
                                    "127.0.0.1:5555 没监听上，再来一轮");
                            AdbWifiToggler retry = (AdbWifiToggler) ((TaskRunnable) payload).payload;
                            // Resetting attempt index, foreground check and state makes the
                            // toggler start its steps over when the main handler reruns it 1500 ms
                            // later.
                            retry.attemptIndex = 0;
                            retry.foregroundChecked = false;
                            retry.state = 0;
                            AdbWifiBootstrap.mainHandler.postDelayed(retry, 1500L);
                        } else {
                            ((AdbWifiToggler) ((TaskRunnable) payload).payload).finish(
                                    "开关点过了但 127.0.0.1:5555 没监听上，需要人工看车机网络",
                                    false, false);
                        }
                    }
                }
                break;
            }
            case 1: { // Load the list, then hand it back through the handler
                // Loads on the current thread, then posts the list with this runnable and tag 13
                // to WallpaperStore.handler.
                String[] wallpapers = WallpaperStore.loadWallpapers(WallpaperStore.sourceDir, flag);
                WallpaperStore.handler.post(new MainTask(this, wallpapers, 13));
                break;
            }
            case 2: { // Desktop video wallpaper saved
                boolean ok = flag;
                BackgroundTask task = (BackgroundTask) payload;
                if (!ok) {
                    Toast.makeText((DesktopSettingsActivity) task.third, "壁纸保存失败", Toast.LENGTH_LONG).show();
                } else {
                    DesktopSettingsActivity settings = (DesktopSettingsActivity) task.third;
                    String uri = ((File) task.second).getAbsolutePath();
                    // Stores the file's absolute path as the video wallpaper and blanks the image
                    // key in the same edit, then refreshes the screen before the toast.
                    PrefsProvider.getPrefs(settings).edit()
                            .putString("video_wallpaper_uri", uri == null ? "" : uri)
                            .putString("bg_image_uri", "")
                            .apply();
                    ((DesktopSettingsActivity) task.third).refreshState();
                    Toast.makeText((DesktopSettingsActivity) task.third, "视频壁纸已设置（静音）", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 3: { // Door lock/unlock command result
                LauncherVisibilityTask action = (LauncherVisibilityTask) payload;
                // Failure takes precedence over direction: only a successful send picks the lock
                // or unlock text from hidden.
                Toast.makeText(action.activity,
                        flag
                                ? (action.hidden ? "已发送上锁指令" : "已发送解锁指令")
                                : "车门锁指令发送失败",
                        Toast.LENGTH_SHORT).show();
                // Runs on both success and failure.
                action.activity.updateLockIcon();
                break;
            }
            case 4: { // ADB badge
                LauncherTask badge = (LauncherTask) payload;
                // Stored on the activity before applyAdbBadge is called.
                badge.activity.mAdbOn = flag;
                badge.activity.applyAdbBadge();
                break;
            }
            default: { // Theme-editor wallpaper import
                boolean ok = flag;
                BackgroundTask task = (BackgroundTask) payload;
                // On success, the imported file's absolute path becomes the theme's wallpaper path
                // and applyTheme runs before the toast; on failure, only a long toast is shown.
                if (!ok) {
                    Toast.makeText((ThemeEditorActivity) task.third, "壁纸导入失败", Toast.LENGTH_LONG).show();
                } else {
                    ((ThemeEditorActivity) task.third).themeState.theme.wallpaperPath =
                            ((File) task.second).getAbsolutePath();
                    ((ThemeEditorActivity) task.third).applyTheme();
                    Toast.makeText((ThemeEditorActivity) task.third,
                            "已引用本地图片（应用主题时写入壁纸键）", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
