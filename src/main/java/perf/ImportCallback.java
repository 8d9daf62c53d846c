/*
 * Handles two callbacks. When a station directory update finishes, it reloads the dock state's
 * station list and shows either the station count or the error. When the user enters a stream
 * address, it takes a default name from the address and opens a naming dialog. That dialog's save
 * action is a DeferredAction that carries the address, the dock state and the context.
 */
package perf;

import app.aircon.ui.DialogUtils;
import app.aircon.ui.InputCallback;
import app.launcher.DeferredAction;
import radio.RadioDirectoryListener;

import android.content.Context;

public final class ImportCallback implements InputCallback, RadioDirectoryListener {
    public final DockState dockState;
    public final Context context;

    public ImportCallback(DockState dockState, Context context) {
        this.dockState = dockState;
        this.context = context;
    }

    @Override
    public void onUpdateDone(final int total, final String error) {
        dockState.reload(); // 目录已更新：重读电台列表，选台菜单才有新台
        final String msg = error == null ? "已更新 " + total + " 个台" : "更新失败：" + error;
        DockState.showMessage(context, msg);
    }

    @Override
    public void onInput(final String value) {
        // Null or empty input ends here, so no naming dialog opens.
        if (value == null || value.length() == 0) {
            return;
        }

        // 取地址中的主机部分作为默认名称
        String guessName = value;
        try {
            int schemeIndex = guessName.indexOf("://");
            String tail = schemeIndex >= 0 ? guessName.substring(schemeIndex + 3) : guessName;
            int slash = tail.indexOf('/');
            guessName = slash > 0 ? tail.substring(0, slash) : tail;
        } catch (Throwable ignored) {}

        DialogUtils.showInput(context, "电台名称", "给这个台起个名字", guessName, 1,
                "保存", new DeferredAction(3, value, dockState, context));
    }
}
