/*
 * Runnable posted to the lyric panel's handler in one of two modes. Mode 0 shows a searching hint
 * when a song key is set but no lines are loaded yet. Any other mode is a polling loop that
 * refreshes track and position while the floating-window flag is on.
 */
package desktop;

import app.floatwindow.FloatWindowUtils;

import com.welrerio.launcher.lyrics.DesktopLyricView;

/** 桌面歌词面板任务: 0 显示查找中提示, 其余为每 250ms 一次的轮询刷新 */
public final class DesktopLyricTask implements Runnable {

	/** 派发分支 */
	public final int mode;

	/** 目标面板实例 */
	public final DesktopLyricView view;

	/** 构造时指定分支与面板引用 */
	public DesktopLyricTask(DesktopLyricView view, int mode) {
		this.mode = mode;
		this.view = view;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
				DesktopLyricView v = view;
				if (v.songKey.length() > 0 && v.lines.isEmpty()) {
					v.hintText = "歌词查找中…";
					v.invalidate();
				}
				return;
			}
			default: {
				if (FloatWindowUtils.enabled) {
					DesktopLyricView v = view;
					v.updateTrack(v.repository.track);
					DesktopLyricView.refreshPosition(this.view);
					this.view.invalidate();
				}
				// The repost happens whether or not the flag is set, so polling keeps running
				// while the window is disabled and resumes drawing once the flag turns on.
				this.view.handler.postDelayed(this, 250L);
				return;
			}
		}
	}
}
