/*
 * Maps each settings row's mode to an action in SettingsActivity. Most modes start a screen with
 * an explicit Intent. Mode 1 opens the split picker through SplitManager, mode 10 finishes the
 * activity, and mode 11 opens the about screen with a fallback. Any mode outside 0 to 18,
 * negatives included, opens KeySettingsActivity, so an unexpected mode still leads to a screen
 * instead of doing nothing.
 */
package app.launcher;

import android.content.Intent;
import android.view.View;

import app.split.SplitManager;

import com.welrerio.launcher.ActivationActivity;
import com.welrerio.launcher.AppManagerActivity;
import com.welrerio.launcher.AppStoreActivity;
import com.welrerio.launcher.DesktopSettingsActivity;
import com.welrerio.launcher.DiagnosticsActivity;
import com.welrerio.launcher.FileManagerActivity;
import com.welrerio.launcher.FloatAmbientActivity;
import com.welrerio.launcher.IslandSettingsActivity;
import com.welrerio.launcher.KeySettingsActivity;
import com.welrerio.launcher.PermissionCenterActivity;
import com.welrerio.launcher.ProjectionActivity;
import com.welrerio.launcher.SettingsActivity;
import com.welrerio.launcher.ThemeEditorActivity;
import com.welrerio.launcher.ThemeStoreActivity;
import com.welrerio.launcher.XiaoxiaoSettingsActivity;
import com.welrerio.launcher.XpSpaceSettingsActivity;
import com.welrerio.launcher.XpTaskSettingsActivity;
import com.welrerio.launcher.lyric.LyricSettingsActivity;
import com.welrerio.launcher.settings.AboutActivity;

// SettingsActivity 各设置项的点击监听：按 mode 跳转到对应界面或返回。
public final class SettingsNavListener implements View.OnClickListener {
    private final SettingsActivity activity;
    /**
     * The mode is a fixed index chosen when each row is built; renumbering a case changes what
     * every row already built with that number opens.
     */
    private final int mode;
    public SettingsNavListener(SettingsActivity a, int mode) { this.activity = a; this.mode = mode; }
    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
// The activity is the Intent's context and the caller, so the new screen opens in the same task
// with no extra flags.
activity.startActivity(new Intent(activity, ProjectionActivity.class)); break; }
            case 1: {
// This case starts no screen directly; SplitManager is given the activity to open its picker.
SplitManager.openSplitPicker(activity); break;
            }
            case 2: {
activity.startActivity(new Intent(activity, XpSpaceSettingsActivity.class)); break;
            }
            case 3: {
activity.startActivity(new Intent(activity, XpTaskSettingsActivity.class)); break;
            }
            case 4: {
activity.startActivity(new Intent(activity, FloatAmbientActivity.class)); break;
            }
            case 5: {
activity.startActivity(new Intent(activity, AppStoreActivity.class)); break;
            }
            case 6: {
activity.startActivity(new Intent(activity, AppManagerActivity.class)); break;
            }
            case 7: {
activity.startActivity(new Intent(activity, FileManagerActivity.class)); break;
            }
            case 8: {
activity.startActivity(new Intent(activity, PermissionCenterActivity.class)); break;
            }
            case 9: {
activity.startActivity(new Intent(activity, DiagnosticsActivity.class)); break;
            }
            case 10: {
// Finishing closes the settings screen and returns to the previous screen in the task.
activity.finish(); break;
            }
            case 11: {
SettingsActivity activity = this.activity;// 打开 AboutActivity；启动失败时回退到 showAbout()。
        // startActivity throws ActivityNotFoundException when no matching component is declared,
        // which is one case the catch turns into the showAbout fallback.
        try { activity.startActivity(new Intent(activity, AboutActivity.class)); }
        catch (Throwable t) { activity.showAbout(); }
                break; }
            case 12: {
activity.startActivity(new Intent(activity, ActivationActivity.class)); break;
            }
            case 13: {
activity.startActivity(new Intent(activity, DesktopSettingsActivity.class)); break;
            }
            case 14: {
activity.startActivity(new Intent(activity, ThemeStoreActivity.class)); break;
            }
            case 15: {
activity.startActivity(new Intent(activity, ThemeEditorActivity.class)); break;
            }
            case 16: {
activity.startActivity(new Intent(activity, IslandSettingsActivity.class)); break;
            }
            case 17: {
activity.startActivity(new Intent(activity, LyricSettingsActivity.class)); break;
            }
            case 18: {
activity.startActivity(new Intent(activity, XiaoxiaoSettingsActivity.class)); break;
            }
            // Example: a listener built with mode 19, 25 or -1 ends up here.
            default: {
activity.startActivity(new Intent(activity, KeySettingsActivity.class)); break;
            }
        }
    }
}
