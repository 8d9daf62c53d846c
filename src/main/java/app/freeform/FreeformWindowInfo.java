/*
 * One window's mutable state. taskId and stackId start at -1, meaning no task matched; resizing
 * happens only when taskId ≥ 0.
 */
package app.freeform;

import android.graphics.Rect;

/** 多窗台里的一扇 freeform 窗：包名、该在的区域、对上的任务与栈、失败原因。 */
public final class FreeformWindowInfo {
    public String pkg;
    public Rect bounds;
    // 窗口位的原始区域（没有控件区时用它）
    public Rect defaultRect;
    public boolean failed;
    public boolean freeform;
    // 暂时在栈里找不到
    public boolean missing;
    // 校正位置失败过（只记一次日志）
    public boolean boundsFailed;
    public boolean shown;
    public boolean ready;
    public String reason;
    public int taskId = -1;
    public int stackId = -1;
}
