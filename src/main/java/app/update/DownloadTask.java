/*
 * Downloads an update APK into the app's files/update directory, checks it against the manifest
 * size and SHA-256, stages a copy in external storage when possible, then hands it to
 * Downloader.install with an InstallCallback for the target version and starts a verification
 * thread. Each failure path deletes the download and reports through AutoUpdater.reportFailure,
 * and the finally clears AutoUpdater.downloading whatever the outcome.
 */
package app.update;

import app.adbwifi.DisplayTask;
import app.download.Downloader;
import app.launcher.LogUtil;

import android.content.Context;
import android.util.Log;

import java.io.File;

/** 下载 async 任务：下载 APK + 大小/SHA256 校验 + 暂存并安装。 */
public final class DownloadTask implements Runnable {

	public final Context context;
	public final String baseUrl;
	public final String downloadUrl;
	public final String versionName;
	public final int versionCode;
	public final long sizeBytes;
	public final String fileName;
	public final String sha256;
	public final boolean silent;
	public final Context appContext;

	public DownloadTask(Context context, String baseUrl, String downloadUrl,
				 String versionName, int versionCode, long sizeBytes,
				 String fileName, String sha256, boolean silent, Context appContext) {
		this.context = context;
		this.baseUrl = baseUrl;
		this.downloadUrl = downloadUrl;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.sizeBytes = sizeBytes;
		this.fileName = fileName;
		this.sha256 = sha256;
		this.silent = silent;
		this.appContext = appContext;
	}

	@Override
	public final void run() {
		int dlVer = versionCode;
		String dlName = versionName;
		String dlSha = sha256;
		Context ctx = context;
		File apk = null;
		try {
			File dir = new File(ctx.getFilesDir(), "update");
			if (!dir.isDirectory() && !dir.mkdirs()) {
				AutoUpdater.reportFailure(ctx, "更新失败：无法创建下载目录");
				return;
			}
			// Every earlier file in the directory is removed first so only the new download
			// remains; delete failures are ignored.
			File[] stale = dir.listFiles();
			if (stale != null) {
				for (int i = 0; i < stale.length; i++) {
					try { stale[i].delete(); } catch (Throwable dropped) {}
				}
			}

			String base = baseUrl;
			String url = downloadUrl.trim();
			// A relative path p is joined as base + "/" + p, with no check for a trailing slash on
			// the base.
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = base + "/" + url;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("开始下载 v").append(dlName).append(" (").append(dlVer).append("): ").append(url);
			long want = sizeBytes;
			// A size of zero or less means the manifest gave no size, which skips both this log
			// suffix and the length check below.
			if (want > 0) {
				sb.append("（期望 ").append(want).append(" 字节）");
			}
			AutoUpdater.appendLog(ctx, sb.toString());
			apk = AutoUpdater.download(context, dir, fileName, url, sizeBytes);
			if (apk == null) {
				AutoUpdater.reportFailure(ctx, "更新失败：下载没成功，稍后会自动重试");
				return;
			}
			// 主链 SHA256 完整性校验，与字节数交叉印证。
			if (want > 0 && apk.length() != want) {
				// The length is read before the delete, because a deleted file reports zero.
				long actual = apk.length();
				apk.delete();
				AutoUpdater.reportFailure(ctx, "更新失败：下载文件大小与清单 sizeBytes 不符（期望 "
						+ want + " 字节，实际 " + actual + " 字节），已丢弃");
				return;
			}
			// The hash must be exactly 64 hex digits; the separate isEmpty test only picks which
			// failure message is shown.
			if (dlSha.isEmpty() || !dlSha.matches("[0-9a-fA-F]{64}")) {
				apk.delete();
				AutoUpdater.reportFailure(ctx, dlSha.isEmpty()
						? "更新失败：服务端清单缺 sha256，已放弃安装"
						: "更新失败：服务端清单 sha256 格式异常，已放弃更新");
				return;
			}
			String actual = AutoUpdater.computeSha256(apk);
			// The comparison ignores case, so uppercase or lowercase manifest hashes both match.
			if (!dlSha.equalsIgnoreCase(actual)) {
				apk.delete();
				AutoUpdater.reportFailure(ctx, "更新失败：sha256 不匹配，已丢弃");
				return;
			}
			AutoUpdater.appendLog(ctx, "sha256 校验通过: " + actual);
			String target = dlName;
			if (!silent) {
				AutoUpdater.notifyUser(ctx, "下载完成，开始安装 v" + target);
			}
			// 把 APK 复制到外部存储的 update 目录暂存；不成功则沿用内部存储里的文件。
			File installFile = apk;
			try {
				File ext = ctx.getExternalFilesDir(null);
				if (ext != null) {
					File stageDir = new File(ext, "update");
					if (stageDir.isDirectory() || stageDir.mkdirs()) {
						File staged = new File(stageDir, apk.getName());
						if (AutoUpdater.copyFile(apk, staged)) installFile = staged;
					}
				}
			} catch (Throwable t) {
				LogUtil.logError("外置暂存失败: ", t, "XpUpdate");
			}
			// The internal file is removed only when the external copy succeeded; otherwise it
			// stays as the install file.
			if (installFile != apk) apk.delete();
			// Silent installs use the task's context; interactive ones use appContext.
			Context instCtx = silent ? ctx : appContext;
			AutoUpdater.installing.set(false);
			Downloader.install(instCtx, installFile, new InstallCallback(ctx, dlVer));
			// 安装后在后台线程做校验。
			new Thread(new DisplayTask(ctx, dlVer, 1), "xp-ota-verify").start();
		} catch (Throwable t) {
			Log.w("XpUpdate", "自动更新异常: " + t);
			// Any exception, including one from the installer, discards a partial download before
			// reporting the message.
			if (apk != null) apk.delete();
			AutoUpdater.reportFailure(ctx, "更新失败: " + t.getMessage());
		} finally {
			AutoUpdater.downloading.set(false);
		}
	}
}
