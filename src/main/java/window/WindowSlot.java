package window;

import android.app.Activity;

/** 多窗台里的一个窗位：所属页面和第几窗（0 起）。选应用对话框按它写回。 */
public final class WindowSlot {
    public final Activity activity;
    public final int index;

    public WindowSlot(Activity activity, int index) {
        this.activity = activity;
        this.index = index;
    }
}
