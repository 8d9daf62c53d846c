/*
 * Saves a switch's new checked state for one of three settings screens, chosen by the mode given
 * at construction. Mode 0 writes the "enabled" flag to the KeyHelper preferences. Mode 1 turns
 * automatic wireless ADB bootstrap on or off through AdbHelper and confirms with a toast. Any
 * other mode writes "xp_space_enabled" to the private "xp_space_prefs" file. The owner must be the
 * activity type that matches the mode.
 */
package app.launcher;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import adb.AdbHelper;
import app.pritavo.KeyHelper;
import com.welrerio.launcher.KeySettingsActivity;
import com.welrerio.launcher.PermissionCenterActivity;
import com.welrerio.launcher.XpSpaceSettingsActivity;

public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final ThemedActivity owner;

    public SettingToggleListener(ThemedActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (mode) {
            case 0:
                KeyHelper.getPrefs((KeySettingsActivity) this.owner).edit().putBoolean("enabled", isChecked).apply();
                return;
            case 1:
                PermissionCenterActivity activity = (PermissionCenterActivity) this.owner;
                AdbHelper.setAutoBootstrapEnabled(activity, isChecked);
                Toast.makeText(activity, isChecked ? "已开启：开机与断线时自动拉起无线 ADB" : "已关闭：不再自动开无线 ADB，需要时手动开", Toast.LENGTH_SHORT).show();
                return;
            default:
                ((XpSpaceSettingsActivity) this.owner).getSharedPreferences("xp_space_prefs", Context.MODE_PRIVATE).edit().putBoolean("xp_space_enabled", isChecked).apply();
                return;
        }
    }
}
