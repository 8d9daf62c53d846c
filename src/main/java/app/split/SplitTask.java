/*
 * Runnable with two modes chosen by its constructor: state 0 rearranges split windows off the main
 * thread, and state 1 applies one Rect to a list of freeform windows. In state 0 it may close
 * freeform stacks for data, prepares the stack parser with the split packages, opens a floating
 * window for target, computes bounds for the split packages and hands them to
 * SplitManager.applyBounds, then always posts TaskRunnable code 1 to the main handler, even after
 * an error.
 */
package app.split;

import app.launcher.LogUtil;
import app.launcher.PolicyTask;

import app.freeform.FreeformSessions;
import app.freeform.FreeformWindowInfo;

import adb.provider.AmStackParser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;

    public final class SplitTask implements Runnable {

        public final int state;
        public final boolean enabled;
        public final Context context;
        /**
         * Fields are typed Object or Serializable and run() casts them by state, so each
         * constructor fixes which casts are valid.
         */
        public final Object target;
        public final Object owner;
        public final Serializable data;

        public SplitTask(boolean enabled, String data, String target, Context context, String owner) {
            this.state = 0;
            this.enabled = enabled;
            this.data = data;
            this.target = target;
            this.context = context;
            this.owner = owner;
        }

        public SplitTask(ArrayList data, Context context, Rect target, boolean enabled, Activity owner) {
            this.state = 1;
            this.data = data;
            this.context = context;
            this.target = target;
            this.enabled = enabled;
            this.owner = owner;
        }

    @Override
        public final void run() {
        switch (this.state) {
            case 0:
                // 后台切换分屏窗口，结束后回到主线程。
                try {
                    String launcher = (String) target;
                    // Stacks for data are closed only when enabled is false and data is non-empty
                    // and differs from target.
                    if (!enabled && data != null && ((String) data).length() > 0 && !data.equals(launcher)) {
                        FreeformSplitter.closeFreeformStacks(context, (String) data);
                    }
                    AmStackParser.prepare(context, SplitManager.getSplitPackages());
                    FreeformSplitter.openFloatingWindow(context, launcher);
                    int[][] arr = FreeformSplitter.computeTaskBounds(context, SplitManager.getSplitPackageArray());
                    // A null bounds array skips applyBounds but still reaches the post below.
                    if (arr != null) {
                        SplitManager.applyBounds(context, arr);
                    }
                } catch (Throwable t) {
                    LogUtil.logError(t, new StringBuilder("换窗失败: "), "XpSplit");
                }
                SplitManager.mainHandler.post(new TaskRunnable(this, 1));
                return;
            default:
                // Each FreeformWindowInfo in data gets the same target Rect; PolicyTask 18 follows
                // only when enabled.
                for (int i = 0; i < ((ArrayList) this.data).size(); i++) FreeformSessions.applyBounds(context, (FreeformWindowInfo) ((ArrayList) this.data).get(i), (Rect) target);
            if (enabled) FreeformSessions.handler.post(new PolicyTask(this, 18));
            return;
        }
    }
}
