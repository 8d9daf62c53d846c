/*
 * Reacts to settings changes by kind: 0 re-syncs two Camera360 settings, 1 forces the 360
 * overspeed setting back to 0 when the any-speed rule is enabled and applied, and every other kind
 * refreshes the launcher lock icon. target is cast to Camera360 or LauncherActivity according to
 * kind.
 */
package app.toast;

import app.launcher.LogUtil;

import com.welrerio.launcher.LauncherActivity;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

// 监听设置变化：同步锁车/视频设置、把 360 限速改回 0、刷新锁图标
public final class SettingsObserver extends ContentObserver {
  private static final String TAG_360 = "XpSpace";
  public final int kind;
  public final Object target;
  public SettingsObserver(Object target, Handler handler, int kind) {
    super(handler);
    this.kind = kind;
    this.target = target;
  }

@Override
public final void onChange(final boolean selfChange) {
  switch (kind) {
    case 0:
      final Camera360 camera360 = (Camera360) target;
      Camera360.syncSetting(camera360, "strCarVehicleLock");
      Camera360.syncSetting(camera360, "C11_VIDEO_ENABLE");
      break;
    case 1:
      final Camera360 camera = (Camera360) target;
      final Context context = camera.context;
      try {
        if (CarCheck.isEnabled(context)) {
          CarCheck carCheck = null;
          // Linear search for the rule keyed enable_any_speed_360; the first match wins.
          for (final CarCheck rule : CarCheck.getRules()) {
            if ("enable_any_speed_360".equals(rule.key)) {
              carCheck = rule;
              break;
            }
          }
          if (carCheck != null && CarCheck.isApplied(context, carCheck)) {
            final String setting = camera.getSetting("camera_overspeed");
            // A non-empty value other than "0" re-applies the rule with -1; a null value would
            // throw on length() and be logged by the catch below.
            if (setting.length() != 0 && !"0".equals(setting)) {
              Log.i(TAG_360, "camera_overspeed=" + setting + "，改回 0");
              camera.applyRule(carCheck, -1);
            }
          }
        }
      } catch (final Throwable t) {
        LogUtil.e("压 30 码 360 限制失败: ", t, TAG_360);
      }
      break;
    default:
      ((LauncherActivity) target).updateLockIcon();
  }
}
}
