package o;

import app.aircon.ui.LyricScrollView;

/** 手动滚动歌词停手一段时间后回到当前行。 */
public final class AutoResumeTask implements Runnable {
    public final LyricScrollView view;
    public final int mode;

    public AutoResumeTask(LyricScrollView view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override public void run() {
        view.resetToCurrent();
    }
}
