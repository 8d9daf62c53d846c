package app.freeform;

import android.graphics.Rect;

/** am stack list 里一个任务及其所在栈的读数。 */
public final class StackTask {
    public int taskId = -1;
    public int stackId = -1;
    public int displayId;
    public int taskCount;
    // 栈的窗口模式文字（freeform / fullscreen / split... / pinned）
    public String mode;
    // 栈是 freeform 栈
    public boolean freeform;
    // 任务自己的窗口模式是 freeform
    public boolean windowFreeform;
    public boolean valid;
    public Rect bounds;
}
