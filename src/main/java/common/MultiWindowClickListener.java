/*
 * Click handler for the multi-window page, its behaviour chosen by mode: finish, choose two or
 * three windows and save that choice, open the selected apps on a background UiTask, or stop
 * active freeform sessions and refresh.
 */
package common;

import android.content.Context;
import android.view.View;

import app.launcher.UiTask;

import com.welrerio.launcher.MultiWindowActivity;

import app.freeform.FreeformSessions;

import java.util.ArrayList;

/** 多窗台按钮：0 返回，1 两窗，2 三窗，3 打开，4 收起。 */
public final class MultiWindowClickListener implements View.OnClickListener {
    public final MultiWindowActivity activity;
    public final int mode;

    public MultiWindowClickListener(MultiWindowActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        MultiWindowActivity a = activity;
        switch (mode) {
            case 0:
                a.finish();
                return;
            case 1:
            case 2: {
                // Stored in the "xp_multiwindow" preferences under "mode" as 2 or 3.
                a.windowCount = mode == 1 ? 2 : 3;
                a.getSharedPreferences("xp_multiwindow", Context.MODE_PRIVATE).edit()
                        .putInt("mode", a.windowCount).apply();
                a.refreshUi();
                return;
            }
            case 3: {
                // 只带当前窗数内选了应用的窗位；不足两个由 UiTask 5 拒绝并提示
                ArrayList<String> pkgs = new ArrayList<>();
                // Only the first windowCount slots are read, and null or empty ones are skipped,
                // e.g. two windows with only pkg[0] set give one package.
                for (int i = 0; i < a.windowCount; i++) {
                    if (a.pkg[i] != null && a.pkg[i].length() > 0) pkgs.add(a.pkg[i]);
                }
                new Thread(new UiTask(a, pkgs, 5), "xp-mw-open").start();
                return;
            }
            default:
                // Any mode other than 0–3 lands here.
                if (FreeformSessions.isActive()) FreeformSessions.stopSessions(a, true);
                a.refreshUi();
        }
    }
}
