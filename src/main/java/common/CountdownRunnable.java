/*
 * Runnable bound to a NavigationCardView and a mode: mode 0 sets lightCountdown to −1 before
 * invalidating, and any other mode only invalidates.
 */
package common;

import com.welrerio.launcher.navigation.NavigationCardView;

/**
 * 导航卡片的定时任务：0 红绿灯倒计时 3.5 秒没再更新就当作过期，收起倒计时；1 只重画（到达时间随时钟走）。
 */
public final class CountdownRunnable implements Runnable {
    private final NavigationCardView view;
    private final int mode;

    public CountdownRunnable(NavigationCardView view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) view.lightCountdown = -1;
        view.invalidate();
    }
}
