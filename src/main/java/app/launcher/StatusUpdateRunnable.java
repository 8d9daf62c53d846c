/*
 * Reports a status message to AppStoreActivity and touches its views, so it must run on the UI
 * thread, as ApkDownloadTask ensures by posting it there. Every mode clears the installing flag,
 * sets the status text and shows a toast. Modes 0 and 1 also call render(); other modes such as 2,
 * used by the download failure path, skip it.
 */
package app.launcher;

import android.widget.TextView;

import com.welrerio.launcher.AppStoreActivity;

public final class StatusUpdateRunnable implements Runnable {
    private final AppStoreActivity activity;
    private final String message;
    private final int mode;
    public StatusUpdateRunnable(AppStoreActivity a, String m, int mode) {
        this.activity = a;
        this.message = m;
        this.mode = mode;
    }
    @Override
public final void run() {
switch (mode) {
    case 1: {
AppStoreActivity a = this.activity;
        // Clearing installing here releases the one-at-a-time guard that InstallRunnable checks
        // before it starts an install.
        a.installing = false;
        a.statusView.setText(this.message);
        a.toast(this.message);
        a.render();
        break;
    }
    case 0: {
AppStoreActivity a = this.activity;
        a.installing = false;
        a.statusView.setText(this.message);
        a.toast(this.message);
        a.render();
        break;
    }
    default: {
AppStoreActivity a = this.activity;
        a.installing = false;
        a.statusView.setText(this.message);
        a.toast(this.message);
        break;
    }
}
    }
}
