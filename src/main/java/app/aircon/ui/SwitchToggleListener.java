/*
 * Click handler that flips the Switch it holds on each click. Every mode value, whether 0, 1 or
 * any other, performs the same toggle, so mode does not change the result.
 */
package app.aircon.ui;

import android.view.View;
import android.widget.Switch;

/**
 * 开关切换监听器：点击整行时切换对应的 Switch。
 */
public final class SwitchToggleListener implements View.OnClickListener {
    public final int mode;
    public final Switch toggleSwitch;

    public SwitchToggleListener(Switch toggle, int mode) { this.mode = mode; this.toggleSwitch = toggle; }

    @Override
    public final void onClick(View v) {
                switch (this.mode) {
                    case 0: {
                            this.toggleSwitch.toggle();
                        }
                        return;
                    case 1: {
                            this.toggleSwitch.toggle();
                        }
                        return;
                    default: {
                            this.toggleSwitch.toggle();
                        }
                }
    }
}
