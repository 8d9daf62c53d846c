/*
 * Handles switches on the desktop settings page, with mode choosing the action. Modes 0 and 2
 * store "dynamic_wallpaper", and modes 1 and 3 store "wallpaper_carousel". Mode 4 passes the state
 * to DeviceSettings.setEnabled. Any other mode hides or restores the top song-title window through
 * the car's app manager: it first checks that the app manager's package is installed, then asks
 * for confirmation before a ThreadTask applies the change.
 */
package app.launcher;

import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.aircon.ui.DialogUtils;
import app.adbwifi.DeviceSettings;
import app.floatwindow.PrefsProvider;
import app.voice.ThreadTask;
import com.welrerio.launcher.DesktopSettingsActivity;

/**
 * 来自 {@code DesktopSettingsActivity} 的回调。
 */
public final class WallpaperSwitchListener implements CompoundButton.OnCheckedChangeListener {
  public final int mode;
  public final DesktopSettingsActivity activity;

  public WallpaperSwitchListener(DesktopSettingsActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override public final void onCheckedChanged(CompoundButton btn, boolean checked) {
    switch (mode) {
      case 0: {
        final DesktopSettingsActivity a = this.activity;
        SharedPreferences.Editor ed = PrefsProvider.getPrefs(a).edit();
        ed.putBoolean("dynamic_wallpaper", checked);
        ed.apply();
        break;
      }
      case 1: {
        final DesktopSettingsActivity a = this.activity;
        SharedPreferences.Editor ed = PrefsProvider.getPrefs(a).edit();
        ed.putBoolean("wallpaper_carousel", checked);
        ed.apply();
        break;
      }
      case 2: {
        final DesktopSettingsActivity a = this.activity;
        SharedPreferences.Editor ed = PrefsProvider.getPrefs(a).edit();
        ed.putBoolean("dynamic_wallpaper", checked);
        ed.apply();
        break;
      }
      case 3: {
        final DesktopSettingsActivity a = this.activity;
        SharedPreferences.Editor ed = PrefsProvider.getPrefs(a).edit();
        ed.putBoolean("wallpaper_carousel", checked);
        ed.apply();
        break;
      }
      case 4: {
        final DesktopSettingsActivity a = this.activity;
        DeviceSettings.setEnabled(a, checked);
        break;
      }
      default: {
        final DesktopSettingsActivity a = this.activity;
        // While suppressListener is set, this switch change does nothing.
        if (a.suppressListener) return;
        boolean hasAM = true;
        try {
          // getApplicationInfo throws when the package is absent, and any throwable is taken to
          // mean the app manager is missing.
          a.getPackageManager().getApplicationInfo("com.leapmotor.appcenter", 0);
        } catch (Throwable t) {
          hasAM = false;
        }
        if (!hasAM) {
          Toast.makeText(a, "车上没有原车应用管家，忽略", Toast.LENGTH_SHORT).show();
          // Turns the switch back off without firing this listener again, since there is nothing
          // to control.
          a.setCheckedSilently(btn, false);
          return;
        }
        String title = checked ? ("关闭顶部歌名窗") : ("恢复顶部歌名窗");
        String body = checked
            ? ("小跑会让原车把顶部那条歌名窗撤掉。\n原车应用管家、应用商店、卡片坞都照常运行，不会卸载任何东西，随时可以在这个页面再打开。")
            : ("会让原车应用管家重启一次，顶部歌名窗恢复显示（原车应用商店和卡片坞会跟着闪一下）。");
        // The task carries the switch and its new state, so the confirmed action knows what to
        // apply.
        Runnable confirmAction = new ThreadTask(1, a, btn, checked);
        // The fifth argument is !checked, so its value differs between hiding and restoring the
        // window.
        DialogUtils.showMessage(a, title, body, "确定", !checked, confirmAction);
        break;
      }
    }
  }
}
