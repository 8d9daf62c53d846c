/*
 * Runnable that refreshes the settings views in holder through
 * AirConditionerUi.refreshSettingViews; both branches make the same call, so mode does not change
 * the result.
 */
package app.aircon.ui;

import android.content.Context;

/**
 * 刷新设置视图的 Runnable。
 */
public final class RefreshRunnable implements Runnable {
    public final Context context;
    public final ViewHolder holder;
    public final int mode;

    public RefreshRunnable(Context context, ViewHolder holder, int mode) {
        this.context = context;
        this.holder = holder;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                AirConditionerUi.refreshSettingViews(context, holder);
                break;
            default:
                AirConditionerUi.refreshSettingViews(context, holder);
                break;
        }
    }
}
