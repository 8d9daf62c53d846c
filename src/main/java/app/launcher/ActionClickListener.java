/*
 * Dispatches a click by mode: mode 0 finishes the AppStoreActivity held as target, mode 1 opens a
 * text input dialog for installing from an APK link with an ActivityWrapper as its handler, and
 * any other mode runs the target as a Runnable.
 */
package app.launcher;

import android.text.InputType;
import android.view.View;

import app.aircon.ui.DialogUtils;

import com.welrerio.launcher.AppStoreActivity;

// ====================================================================
// 标题栏
// ====================================================================
// 点击监听，按 mode 分派：0 关闭 AppStoreActivity，1 弹出从链接安装的输入框，其余执行传入的 Runnable。
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Its real type must match mode, either AppStoreActivity for modes 0 and 1 or Runnable
     * otherwise; a mismatched pair throws ClassCastException on the click.
     */
    private final Object target;
    private final int mode;
    public ActionClickListener(Object target, int mode) { this.target = target; this.mode = mode; }
    @Override
    public final void onClick(View v) {
        Object target = this.target;
switch (mode) {
    case 0: {
((AppStoreActivity) target).finish();
        break;
    }
    case 1: {
AppStoreActivity a = (AppStoreActivity) target;
        DialogUtils.showInput(a, "从链接安装", "填写 APK 的 http(s) 下载地址", "", InputType.TYPE_CLASS_TEXT, "下载并安装", new ActivityWrapper(a, 0));
        break;
    }
    default: {
((Runnable) target).run();
        break;
    }
}
    }
}
