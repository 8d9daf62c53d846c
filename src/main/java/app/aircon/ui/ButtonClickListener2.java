/*
 * Click handler for settings-dialog buttons that applies one climate setting chosen by action and
 * index, then schedules a refresh of the holder's views. Action 0 sets the mode to index, and
 * action 1 sends a fan-speed command and stores the value. Any other action maps index through
 * AirConditionerUi.LOOP_VALUES to a circulation mode.
 */
package app.aircon.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

import adb.provider.AirControl;
import app.voice.ApiClient;

/** 按钮点击监听器 */
public final class ButtonClickListener2 implements View.OnClickListener {
    public final Context context;
    public final ViewHolder holder;
    public final int action;  // 0=模式, 1=风档, 其他=循环
    public final int index;

    public ButtonClickListener2(Context context, int index, ViewHolder holder, int action) {
        this.context = context;
        this.holder = holder;
        this.index = index;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                AirControl.setMode(context, index);
                AirConditionerUi.refreshLater(context, holder);
                break;
            case 1:
                // Negative indexes become fan speed 0, and the speed is sent as a string.
                int fanVal = Math.max(0, index);
                String fanResp = null;
                try {
                    JSONObject o = new JSONObject();
                    o.put("service", "AIR_CONTROL");
                    o.put("operation", "SET");
                    o.put("fan_speed", String.valueOf(Math.max(0, fanVal)));
                    fanResp = ApiClient.buildCommand("airControl", o);
                } catch (Throwable ignore) {}
                // If building the command threw, fanResp is still null when sent; the fan setting
                // is written locally whatever send returns.
                boolean ok = ApiClient.send(context, fanResp);
                AirControl.writeSettingInt(context, "ac_fan", fanVal);
                Log.i("XpAc", "setFan " + fanVal + " ok=" + ok);
                AirConditionerUi.refreshLater(context, holder);
                break;
            default:
                AirControl.setInnerMode(context, AirConditionerUi.LOOP_VALUES[index]);
                AirConditionerUi.refreshLater(context, holder);
                break;
        }
    }
}
