/*
 * Click handler that sends the chosen massage mode for one seat and then asks the air-conditioner
 * UI to refresh all four button grids. The grid arrays are only passed through to the refresh and
 * are not touched here.
 */
package app.aircon.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.launcher.SeatControl;

/**
 * 座椅面板里按摩模式的点击：调到该模式，再刷新四组按钮。
 */
public final class MassageModeClickListener implements View.OnClickListener {
    public final Context context;
    public final int seat;
    public final String modeName;
    public final TextView[][] heatViews;
    public final TextView[][] ventViews;
    public final TextView[][] massageViews;
    public final TextView[][] modeViews;

    public MassageModeClickListener(Context context, int seat, String modeName, TextView[][] heatViews,
                                    TextView[][] ventViews, TextView[][] massageViews, TextView[][] modeViews) {
        this.context = context;
        this.seat = seat;
        this.modeName = modeName;
        this.heatViews = heatViews;
        this.ventViews = ventViews;
        this.massageViews = massageViews;
        this.modeViews = modeViews;
    }

    @Override
    public void onClick(View v) {
        // The mode is sent before the refresh is scheduled, so the refresh always comes after the
        // change has been issued.
        SeatControl.setMassageMode(context, modeName, seat);
        AirConditionerUi.scheduleRefresh(context, heatViews, ventViews, massageViews, modeViews);
    }
}
