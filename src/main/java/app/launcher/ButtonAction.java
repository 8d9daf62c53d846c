/*
 * Runnable that builds a UiTask from the stored listener, switch and task id and runs it at once
 * on the calling thread.
 */
package app.launcher;

import android.widget.CompoundButton;

/** XP空间安全项的确认动作：确认后由 UiTask 11 打开规则并把开关拨回开。 */
public final class ButtonAction implements Runnable {
    public final SwitchListener listener;
    public final CompoundButton button;
    public final int taskId;

    public ButtonAction(SwitchListener listener, CompoundButton button, int taskId) {
        this.listener = listener;
        this.button = button;
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        new UiTask(listener, button, taskId).run();
    }
}
