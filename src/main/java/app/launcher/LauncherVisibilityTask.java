/*
 * Kind 0 shows or hides the card_scroll view according to hidden, changing and logging only when
 * the visibility really differs, and catches any failure. Any other kind calls
 * AmStackParser.setDoorLock with hidden and posts the returned flag to the activity's handler as a
 * UiActionRunnable with action 3.
 */
package app.launcher;

import android.util.Log;
import android.view.View;

import adb.provider.AmStackParser;
import app.adbwifi.UiActionRunnable;
import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.R;

/**
 * 0 hides or shows the desktop card list; otherwise runs the stack check
 * and posts its result to the UI handler.
 */
public final class LauncherVisibilityTask implements Runnable {
    public final int kind;
    public final LauncherActivity activity;
    public final boolean hidden;

    public LauncherVisibilityTask(LauncherActivity act, boolean hideStack,
            int kind) {
        this.kind = kind;
        this.activity = act;
        this.hidden = hideStack;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            try {
                LauncherActivity scaffold = activity;
                View scroll = scaffold.findViewById(R.id.card_scroll);
                // The view may be missing from the current layout; in that case nothing is done.
                if (scroll == null) {
                    return;
                }
                int target = hidden
                    ? View.INVISIBLE : View.VISIBLE;
                if (scroll.getVisibility() != target) {
                    scroll.setVisibility(target);
                    Log.i("XpLife", hidden ? "分屏中：桌面卡片藏起"
                        : "桌面卡片恢复");
                }
            } catch (Throwable t) {
                LogUtil.logThrowable(t,
                    new StringBuilder("切桌面卡片可见性失败: "),
                    "XpLife");
            }
            return;
        default:
            LauncherActivity c = this.activity;
            final boolean hide = AmStackParser.setDoorLock(c, this.hidden);
            c.h.post(new UiActionRunnable(this, hide, 3));
            return;
        }
    }
}
