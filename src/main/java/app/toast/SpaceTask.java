/*
 * Background jobs for the 360 camera, chosen by kind and acting on one shared Camera360. Kind 0
 * restores the app recorded before the 360 view opened, 2 leaves the 360 app, 3 re-applies mode 3
 * rules and then refreshes, 4 tails logcat until interrupted, and 1 or any other kind runs
 * checkState. Cases 0 and 2 both read and clear returnPackage, and both give an open split
 * priority over launching the recorded app.
 */
package app.toast;

import app.launcher.IntentHelper;
import app.launcher.LogUtil;
import app.split.SplitManager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

// 360 环视相关的后台动作：关闭后恢复应用、检查状态、退出 360、套用规则、跟读 logcat
public final class SpaceTask implements Runnable {
  private static final String TAG_360 = "XpSpace";
  public final int kind;
  public final Camera360 space;
  public SpaceTask(Camera360 space, int kind) {
    this.kind = kind;
    this.space = space;
  }

@Override
public final void run() {
  switch (kind) {
    case 0:
      final Camera360 camera360 = space;
      String pkg = camera360.returnPackage;
      final boolean splitActive = SplitManager.splitActive;
      // Cleared before any branch, so the recorded package is used at most once even if restoring
      // it fails.
      camera360.returnPackage = null;
      if (splitActive) {
        Log.i(TAG_360, "分屏还开着，把分屏原样摆回来");
        SplitManager.restoreLastSplit(camera360.context);
      } else if (pkg == null) {
        Log.i(TAG_360, "360 关闭：没有记录的应用，保持现状");
      } else {
        try {
          final String currentPkg = camera360.getForegroundPackage();
          // The app is brought back only when the foreground is unknown (null) or still the 360
          // package, so a user who already switched apps is not pulled away.
          if (currentPkg != null && !"com.leapmotor.cameraaround".equals(currentPkg)) {
            Log.i(TAG_360, "360 关闭：当前前台是 " + currentPkg + "，不抢回 " + pkg);
          } else {
            final Intent intent = IntentHelper.getLaunchIntent(camera360.context, pkg);
            if (intent == null) {
              Log.i(TAG_360, "360 关闭：" + pkg + " 没有启动入口，保持现状");
            } else {
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              // When the recorded package is this app, SINGLE_TOP and CLEAR_TOP reuse its existing
              // activity instead of stacking a new one.
              if (pkg.equals(camera360.context.getPackageName())) {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
              }
              camera360.context.startActivity(intent);
              Log.i(TAG_360, "360 关闭，恢复应用: " + pkg);
            }
          }
        } catch (final Throwable e) {
          LogUtil.e("恢复应用失败: ", e, TAG_360);
        }
      }
      break;
    case 1:
      Camera360.checkState(space);
      break;
    case 2:
      final Camera360 camera = space;
      final String packageName = camera.getForegroundPackage();
      // Same foreground check as case 0, but here it comes before the split check and so also
      // guards the split restore.
      if (packageName != null && !"com.leapmotor.cameraaround".equals(packageName)) {
        Log.i(TAG_360, "当前前台是 " + packageName + "，不在 360，不退出");
      } else if (SplitManager.splitActive) {
        Log.i(TAG_360, "分屏还开着，把分屏原样摆回来");
        SplitManager.restoreLastSplit(camera.context);
      } else {
        // Unlike case 0, returnPackage is cleared only on this path; with no package or no launch
        // intent, this app's own launch entry is used instead.
        final String returnPackage = camera.returnPackage;
        camera.returnPackage = null;
        if (returnPackage != null) {
          final Intent launchIntent = IntentHelper.getLaunchIntent(camera.context, returnPackage);
          if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            camera.context.startActivity(launchIntent);
            Log.i(TAG_360, "已退出 360，回到 " + returnPackage);
            break;
          }
        }
        final Intent launchIntentForPackage = camera.context.getPackageManager().getLaunchIntentForPackage(camera.context.getPackageName());
        if (launchIntentForPackage != null) {
          launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          camera.context.startActivity(launchIntentForPackage);
          Log.i(TAG_360, "已退出 360，回到桌面");
        } else {
          Log.w(TAG_360, "已退出 360，但没有可回的应用");
        }
      }
      break;
    case 3:
      final Camera360 owner = space;
      final Context context = owner.context;
      if (CarCheck.isEnabled(context)) {
        for (final CarCheck carCheck : CarCheck.getRules()) {
          // Each mode 3 rule that is currently applied is re-applied with -1; refresh runs even
          // when the feature is disabled.
          if (carCheck.mode == 3 && CarCheck.isApplied(context, carCheck)) {
            owner.applyRule(carCheck, -1);
          }
        }
      }
      owner.refresh();
      break;
    case 4:
      // 持续跟读 logcat，断开后隔 2 秒重连
      while (true) {
        Process start = null;
        BufferedReader reader = null;
        try {
          // -T 1 starts from the most recent line so earlier history is not replayed, and -s
          // limits output to the tags in Camera360.logTags.
          final StringBuilder sb = new StringBuilder("logcat -v brief -T 1 -s ");
          for (int i = 0; i < Camera360.logTags.length; ++i) {
            sb.append(Camera360.logTags[i]).append(' ');
          }
          start = Runtime.getRuntime().exec(new String[] { "sh", "-c", sb.toString() });
          reader = new BufferedReader(new InputStreamReader(start.getInputStream()));
          while (true) {
            final String line = reader.readLine();
            // End of stream means logcat exited; the finally block closes the reader and destroys
            // the process before reconnecting.
            if (line == null) {
              break;
            }
            Camera360.handleLogLine(space, line);
          }
        } catch (final Throwable t2) {
          Log.w(TAG_360, "logcat 断开: " + t2);
        } finally {
          if (reader != null) {
            try {
              reader.close();
            } catch (final Throwable t) {}
          }
          if (start != null) {
            start.destroy();
          }
        }
        try {
          Thread.sleep(2000L);
        } catch (final InterruptedException ex) {
          // An interrupt during the sleep is the only way this loop ends.
          return;
        }
      }
    default:
      // Same action as kind 1.
      Camera360.checkState(space);
  }
}
}
