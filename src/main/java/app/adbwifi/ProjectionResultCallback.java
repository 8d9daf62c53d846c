/*
 * Logs the outcome of showing a package on a display under the XpCtl tag; a null message from
 * onResult is logged as 成功, and any other message as 失败 followed by that message.
 */
package app.adbwifi;

import app.launcher.LogUtil;

/*
 * 投屏结果回调：把结果写入日志。
 */

public final class ProjectionResultCallback implements app.labels.ResultCallback {

    public final String packageName;
    public final int displayId;

    public ProjectionResultCallback(int displayId, String packageName) {
        this.displayId = displayId;
        this.packageName = packageName;
    }

    @Override
    public void onResult(String errorMsg) {
        LogUtil.log(new StringBuilder("投屏结果 display=").append(this.displayId).append(" pkg=")
                .append(this.packageName).append(" → "),
                errorMsg == null ? "成功" : "失败: ".concat(errorMsg), "XpCtl");
    }
}
