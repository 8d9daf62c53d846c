/*
 * Single-method callback that a picker calls with the position of the tapped item.
 */
package app.launcher;

/** 列表选择回调：picker 的每一项被点时回传它的索引。 */
public interface TaskCallback {
    void onItemPicked(int index);
}
