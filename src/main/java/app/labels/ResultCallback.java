/*
 * Single-method callback for a text result; AppManager.launchOnDisplay passes null on success.
 */
package app.labels;

/** 一段文字结果的回调（应用名查询、投屏结果、安装结果）。 */
public interface ResultCallback {
    void onResult(String result);
}
