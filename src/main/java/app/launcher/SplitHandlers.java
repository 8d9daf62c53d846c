/*
 * Carries an install result from any thread to the store activity's UI thread by posting a
 * StatusUpdateRunnable with the same activity, result text and mode.
 */
package app.launcher;

import com.welrerio.launcher.AppStoreActivity;

import app.labels.ResultCallback;

/** 应用商店的安装结果：回到主线程写状态行并刷新列表（StatusUpdateRunnable 同一 mode）。 */
public final class SplitHandlers implements ResultCallback {
    private final AppStoreActivity activity;
    private final int mode;

    public SplitHandlers(AppStoreActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onResult(String result) {
        activity.runOnUiThread(new StatusUpdateRunnable(activity, result, mode));
    }
}
