/*
 * Click handler for one cell of the seat panel. Types 0 and 1 go through sendSeatCommand, and any
 * other type sets massage. Every click, whatever its type, then schedules a refresh of the four
 * button grids.
 */
package app.aircon.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.launcher.SeatControl;

/**
 * 座椅面板里一格的点击：type 0 加热、1 通风（level 0..3），2 按摩（level 0 关、1 开）；下发后刷新四组按钮。
 */
public final class SeatLevelClickListener implements View.OnClickListener {
    public final Context context;
    public final int seat;
    public final int level;
    public final int type;
    public final TextView[][] heatViews;
    public final TextView[][] ventViews;
    public final TextView[][] massageViews;
    public final TextView[][] modeViews;

    public SeatLevelClickListener(Context context, int seat, int level, TextView[][] heatViews, TextView[][] ventViews,
                                  TextView[][] massageViews, TextView[][] modeViews, int type) {
        this.context = context;
        this.seat = seat;
        this.level = level;
        this.heatViews = heatViews;
        this.ventViews = ventViews;
        this.massageViews = massageViews;
        this.modeViews = modeViews;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case 0:
            case 1:
                // type == 1 selects ventilation, and type 0 passes false for heating. The level is
                // forwarded unchanged.
                SeatControl.sendSeatCommand(context, seat, type == 1, level);
                break;
            default:
                // Only level 1 turns massage on. Any other level, including 0, sends off.
                SeatControl.setMassage(seat, context, level == 1);
                break;
        }
        AirConditionerUi.scheduleRefresh(context, heatViews, ventViews, massageViews, modeViews);
    }
}
