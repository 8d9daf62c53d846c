/*
 * Single-method callback that a seek row calls with its chosen value.
 */
package app.launcher;

/** 进度条行松手/拖动后的取值回调（值已加上起始偏移）。 */
public interface SeekCallback {
    void onValueChanged(int value);
}
