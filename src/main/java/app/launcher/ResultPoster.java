/*
 * Runs on the main thread to report a launch result held in text. Mode 0 shows that text through a
 * ShareTask with a toast callback and then refreshes the activity's list; any other mode shows it
 * as a long toast.
 */
package app.launcher;

import android.widget.Toast;

/** 文件快传启动结果，回到主线程：0 弹出地址和二维码并刷新列表，1 提示失败原因。 */
public final class ResultPoster implements Runnable {
    public final ActivityRef ref;
    public final String text;
    public final int mode;

    public ResultPoster(ActivityRef ref, String text, int mode) {
        this.ref = ref;
        this.text = text;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            new ShareTask(new ToastCallback(ref.activity), text, 0).run();
            ref.activity.refreshList();
        } else {
            Toast.makeText(ref.activity, text, Toast.LENGTH_LONG).show();
        }
    }
}
