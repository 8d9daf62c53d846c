/*
 * Runnable carrying one snapshot of download progress. Posted to the main thread, it writes the
 * store page's status line in MB, adding a percentage when the total is known.
 */
package app.launcher;

import java.util.Locale;

import com.welrerio.launcher.AppStoreActivity;

/** 下载进度，回到主线程写进状态行：总长未知（-1）时只显示已下载的大小。 */
public final class AppStoreCallback implements Runnable {
    private final AppStoreActivity activity;
    private final String title;
    private final long total;
    private final long done;

    public AppStoreCallback(AppStoreActivity activity, String title, long total, long done) {
        this.activity = activity;
        this.title = title;
        this.total = total;
        this.done = done;
    }

    @Override
    public final void run() {
        // Bytes become MB by dividing by 1048576; Locale.US keeps the decimal point a dot.
        String got = String.format(Locale.US, "%.1f MB", done / 1048576f);
        // The percentage uses long integer division: 5242880 of 10485760 bytes shows 5.0 MB / 10.0
        // MB（50%）. A total of 0 or -1 takes the size-only branch, so there is never a division by
        // zero.
        activity.statusView.setText(total > 0
                ? String.format(Locale.US, "正在下载 %s：%s / %.1f MB（%d%%）", title, got, total / 1048576f, done * 100 / total)
                : "正在下载 " + title + "：" + got);
    }
}
