package app.update;

import android.content.Context;
import android.widget.Toast;

import app.message.ResultListener;
import app.labels.AppManager;
import app.labels.ResultCallback;

/**
 * 自动更新的安装结果回调：提示消息，并按本机 versionCode 判断安装是否成功。
 */
public final class InstallCallback implements ResultListener, ResultCallback {

	public final Context context;
	public final int targetVersion;

	public InstallCallback(Context context, int target) {
		this.context = context;
		this.targetVersion = target;
	}

	@Override
	public void onMessage(String msg) {
		Context ctx = context;
		// Also the cast callback of the dock and all-apps menus (AppManager.launchOnDisplay), where the
		// target is the display slot: a null message (cast done) names the app remembered for that slot.
		Toast.makeText(ctx, msg == null
				? "已投送并记住：" + AppManager.describeSlot(ctx, targetVersion)
				: msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResult(String msg) {
		Context ctx = context;
		int local = AutoUpdater.getInstalledVersionCode(ctx);
		int target = targetVersion;
		// The install counts as successful when the installed versionCode is at least the target
		// (local 42, target 42 succeeds whatever the message) or the message contains "安装完成".
		boolean ok = local >= target || (msg != null && msg.contains("安装完成"));
		AutoUpdater.appendLog(ctx, "安装结束: " + msg
				+ "（本机 versionCode=" + local + " 目标=" + target + "）→ " + (ok ? "成功" : "失败"));
		if (!ok) {
			AutoUpdater.notifyUser(ctx, "更新失败：安装没成功");
		} else {
			AutoUpdater.onUpdateInstalled(ctx, target);
			// A null message counts as not mentioning the system installer, so settings open.
			if (msg == null || !msg.contains("系统安装界面")) {
				AutoUpdater.openAppSettings(ctx);
			}
		}
	}
}
