/*
 * Dispatches a view click to one of thirteen branches chosen by clickType, casting the stored
 * target to the type that branch expects. The branches close or return from activities, copy a
 * checkbox into a card spec, launch activities, open a dialog while a thread loads data, toggle a
 * dock, or show the ADB channel status. The target's runtime type must match its clickType, or
 * onClick throws ClassCastException.
 */
package app.split;

import app.aircon.ui.DialogHolder;
import app.aircon.ui.DialogUtils;
import app.launcher.LogUtil;
import app.voice.TaskRunnable2;

import perf.AdbChannelStatus;
import perf.CardHost;
import perf.CardSpec;
import perf.ChannelCardView;
import perf.DockState;
import perf.NavCardView;
import perf.PerfView;

import radio.AdbDisplayHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;

import com.welrerio.launcher.AppManagerActivity;
import com.welrerio.launcher.CardPickerActivity;
import com.welrerio.launcher.IslandContentActivity;
import com.welrerio.launcher.OrigSettingsActivity;
import com.welrerio.launcher.ProjectionActivity;
import com.welrerio.launcher.XpSpaceSettingsActivity;

public final class ActionClickListener implements View.OnClickListener {
  /**
   * Receiver of the action; its class must match the cast done in the clickType branch.
   */
  public final Object target;
  /**
   * Values 0–11 pick specific actions; any other value treats the target as a ChannelCardView.
   */
  public final int clickType;

  public ActionClickListener(Object target, int clickType) {
    this.clickType = clickType;
    this.target = target;
  }

  @Override
  public final void onClick(View v) {
    switch (clickType) {
      case 0: ((Runnable) target).run(); return;
      case 1: ((AppManagerActivity) target).finish(); return;
      case 2:
        // The clicked view itself must be a CheckBox; its new state goes straight into the spec's
        // enabled flag.
        boolean on = ((CheckBox) v).isChecked();
        ((CardSpec) target).enabled = on;
        return;
      case 3:
        Activity t1 = (CardPickerActivity) target; t1.setResult(Activity.RESULT_OK); t1.finish(); return;
      case 4: ((IslandContentActivity) target).finish(); return;
      case 5: ((OrigSettingsActivity) target).finish(); return;
      case 6: ((ProjectionActivity) target).finish(); return;
      case 7: ((XpSpaceSettingsActivity) target).finish(); return;
      case 8:
        CardHost t2 = (CardHost) target;
        Context c = t2.context;
        int rc = CardPickerActivity.requestCode;
        if (c != null) {
          Intent i = new Intent(c, CardPickerActivity.class);
          // The host context need not be an activity, and starting an activity from a non-activity
          // context requires FLAG_ACTIVITY_NEW_TASK.
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          c.startActivity(i);
        }
        return;
      case 9:
        NavCardView t3 = (NavCardView) target;
        try {
          Context ctx = t3.getContext();
          String pn = "com.autonavi.amapauto.lpmt";
          Intent pi = ctx.getPackageManager().getLaunchIntentForPackage(pn);
          // Without a launcher entry for the package, an explicit main/launcher intent naming a
          // fixed class is built; if that class is absent, startActivity throws and the catch logs
          // it.
          if (pi == null) {
            pi = new Intent(Intent.ACTION_MAIN);
            pi.addCategory(Intent.CATEGORY_LAUNCHER);
            pi.setClassName(pn, "com.autonavi.amapauto.lpmt.UsbFillActivity");
          }
          pi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          t3.getContext().startActivity(pi);
        } catch (Throwable t) {
          LogUtil.appendError(t, new StringBuilder("打开高德路线偏好失败: "), "XpNavCard");
        }
        return;
      case 10:
        PerfView t4 = (PerfView) target;
        final Context c4 = t4.getContext();
        if (c4 == null) return;
        final DialogHolder h4 = new DialogHolder(c4);
        // The dialog is posted to the main thread and the usage thread starts right after; both
        // receive the same holder h4.
        DialogUtils.runOnMainThread(new MainTask(6, h4, c4, false));
        new Thread(new BackgroundTask(t4, c4, h4, 12), "xp-perf-usage").start();
        return;
      case 11:
        DockState t5 = (DockState) target;
        if (t5.mode == 1) AdbDisplayHelper.open(t5.getContext());
        else t5.toggle();
        return;
      default:
        ChannelCardView t6 = (ChannelCardView) target;
        Context c6 = t6.getContext();
        StringBuilder sb = new StringBuilder("通道：本机 ADB 直读 logcat（LeapSystemAppService）\n最近一次读日志：");
        // A poll time of 0 means no poll yet; otherwise, e.g. a poll at 10000 ms read at 25000 ms
        // passes 15000 ms to formatAge.
        if (AdbChannelStatus.lastPollTime == 0L) sb.append("还没轮询过");
        else {
          sb.append(AdbChannelStatus.formatAge(SystemClock.elapsedRealtime() - AdbChannelStatus.lastPollTime));
          sb.append("前，").append(AdbChannelStatus.bytesRead).append(" 字节");
        }
        sb.append('\n');
        // Three exclusive states, checked in order: ADB disconnected, connected but no fix
        // recorded (lastFixTime 0), or the age of the last fix.
        if (AdbChannelStatus.adbDisconnected) sb.append("状态：logcat 取不到 —— ADB 没连上或没授权\n（权限与诊断页可「一键开启无线 ADB」）");
        else if (AdbChannelStatus.lastFixTime == 0L) sb.append("状态：通道正常，但日志里没有原厂定位报文\n（原厂定位进程未启动，或最近 120 行里没有它的输出）");
        else {
          sb.append("状态：已取到报文，最近一次");
          sb.append(AdbChannelStatus.formatAge(SystemClock.elapsedRealtime() - AdbChannelStatus.lastFixTime));
          sb.append("前");
        }
        DialogUtils.showMessage(c6, "卫星定位还没数据", sb.toString(), "重新取一次", false,
            new TaskRunnable2(20));
        return;
    }
  }
}
