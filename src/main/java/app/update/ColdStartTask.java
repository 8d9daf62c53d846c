/*
 * Runs one of two cold-start jobs: mode 0 performs a silent update check, and any other mode boots
 * wireless ADB, passing the retry flag through. In mode 0 the finally always clears
 * AutoUpdater.checking, and a failed check with retry set schedules at most one follow-up check.
 */
package app.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.adbwifi.AdbWifiBootstrap;
import app.launcher.LogUtil;
import app.split.BackgroundTask2;

/**
 * 冷启动 async 任务（静默自动更新检查 / boot 自举线程）。
 */
public final class ColdStartTask implements Runnable {

	public final int mode;
	public final Context context;
	public final boolean retry;

	public ColdStartTask(int mode, Context context, boolean retry) {
		this.mode = mode;
		this.context = context;
		this.retry = retry;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				Context ctx = context;
				try {
					String result = AutoUpdater.checkUpdate(ctx, true);
					// The compare-and-set lets only the first failing check post BackgroundTask2
					// on the main looper 15 seconds later, while retryScheduled stays true.
					if (retry && result != null && result.contains("检查失败")
							&& AutoUpdater.retryScheduled.compareAndSet(false, true)) {
						new Handler(Looper.getMainLooper()).postDelayed(
								new BackgroundTask2(ctx, 17), 15_000);
					}
				} finally {
					AutoUpdater.checking.set(false);
				}
				break;
			default:
				try {
					AdbWifiBootstrap.bootWirelessAdb(context, retry);
				} catch (Throwable t) {
					LogUtil.logWarning("冷启动自举失败: ", t, "XpAdb");
				}
				break;
		}
	}
}
