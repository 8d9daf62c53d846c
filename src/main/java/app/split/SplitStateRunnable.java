/*
 * Runs on the main thread in one of two modes chosen by kind. In kind 0, show calls
 * SplitController.restoreMenu. Otherwise it removes the menu, picker and bar overlays, and clears
 * their shared references and menuShowing. Every other kind shows or hides PlateState.plateView
 * according to show.
 */
package app.split;

import android.util.Log;
import android.view.View;

/** 主线程任务：0 按分屏窗是否在前台挂上或摘掉操作件，其余切换底板可见性。 */
public final class SplitStateRunnable implements Runnable {

    public final int kind;
    public final boolean show;

    public SplitStateRunnable(int k, boolean show) { this.kind = k; this.show = show; }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                if (show) {
                    SplitController.restoreMenu();
                    Log.i("XpSplitChrome", "分屏操作件已恢复");
                } else {
                    // Each overlay field is nulled right after its view is removed, so later
                    // removeView or restore calls find no detached view. barParams is cleared
                    // along with barView.
                    SplitController.removeView(SplitController.menuView);
                    SplitController.menuView = null;
                    SplitController.menuShowing = false;
                    SplitController.removeView(SplitController.pickerView);
                    SplitController.pickerView = null;
                    SplitController.removeView(SplitController.barView);
                    SplitController.barView = null;
                    SplitController.barParams = null;
                    Log.i("XpSplitChrome", "分屏操作件已摘掉（分屏窗不在前台）");
                }
                return;
            }
            default: {
                // Nothing happens before the plate and its params exist. Visibility is set only
                // when it differs, and any error is swallowed so this job cannot throw out of the
                // main-thread run.
                if (PlateState.plateView == null || PlateState.layoutParams == null) return;
                try {
                    if (show) {
                        if (PlateState.plateView.getVisibility() != View.VISIBLE) {
                            PlateState.plateView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (PlateState.plateView.getVisibility() != View.GONE) {
                            PlateState.plateView.setVisibility(View.GONE);
                        }
                    }
                } catch (Throwable ignored) {
                }
                return;
            }
        }
    }
}
