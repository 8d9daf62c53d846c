/*
 * Click handler for step buttons: direction 0 sends a step of -1 and any other value sends +1 to
 * AirConditionerUi.adjustSetting, along with the holder, item handler and context.
 */
package app.aircon.ui;

import android.content.Context;
import android.view.View;

/** 步进按钮点击监听：direction 为 0 时减一，其他加一 */
public final class StepClickListener implements View.OnClickListener {
    public final int direction;
    public final Context context;
    public final ViewHolder holder;
    public final ItemActionHandler item;

    public StepClickListener(int direction, ViewHolder holder, ItemActionHandler item, Context context) {
        this.direction = direction;
        this.context = context;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        AirConditionerUi.adjustSetting(direction == 0 ? -1 : 1, holder, item, context);
    }
}
