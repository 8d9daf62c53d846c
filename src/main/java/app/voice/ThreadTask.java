/*
 * A Runnable that, by `kind`, either reports a settings result or starts a worker thread. Kind 0
 * calls `showUpdateResult` on a callback taken from a `MainTask` target. Kind 1 starts a
 * `TaskRunnable` with code 17 on a new thread, and any other kind does so with code 24. In both
 * thread kinds this task is handed to the new runnable.
 */
package app.voice;

import app.launcher.SettingsInputCallback;
import app.split.MainTask;
import app.split.TaskRunnable;

import com.welrerio.launcher.OrigSettingsActivity;

/** Runnable that delivers a result or starts a worker thread, by kind. */
public final class ThreadTask implements Runnable {

    public final int kind;
    public final Object target;
    public final boolean flag;
    public final Object payload;

    /**
     * The general constructor takes any kind; the `OrigSettingsActivity` constructor always uses
     * kind 2.
     */
    public ThreadTask(int kind, Object target, Object payload, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.payload = payload;
    }

    public ThreadTask(OrigSettingsActivity target, String payload, boolean flag) {
        kind = 2;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // `target` must be a `MainTask` whose `first` is a `SettingsInputCallback`, or the
                // casts throw.
                SettingsInputCallback callback = (SettingsInputCallback) ((MainTask) target).first;
                callback.showUpdateResult((String) payload, flag);
                break;
            }
            // `run` returns at once; the work runs on the named new thread.
            case 1: new Thread(new TaskRunnable(this, 17), "xp-songwin").start(); break;
            default: new Thread(new TaskRunnable(this, 24), "xp-orig").start(); break;
        }
    }
}
