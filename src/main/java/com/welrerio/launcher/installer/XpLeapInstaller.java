/*
 * Receives the result broadcast of a PackageInstaller session, keeps status, message and package
 * name in static fields, and counts down whatever latch a caller has put in latch. Any wait for a
 * result depends on latch being set before the broadcast arrives.
 */
package com.welrerio.launcher.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/** PackageInstaller 会话安装（FloatWindowUtils.installApk 发起）的结果接收。 */
public final class XpLeapInstaller {

    private XpLeapInstaller() {}

    /**
     * 收 com.welrerio.launcher.LEAP_INSTALL_RESULT：把状态、消息写进静态字段并放行等待中的 latch；
     * 需要用户确认时先拉起系统确认界面。
     */
    public static final class ResultReceiver extends BroadcastReceiver {
        /**
         * Integer.MIN_VALUE means no result has arrived yet.
         */
        public static volatile int status = Integer.MIN_VALUE;
        public static volatile String message;
        public static volatile String details;
        public static volatile CountDownLatch latch;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a status is counted as STATUS_FAILURE.
            int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.i("XpLeapInstall", "安装结果 session=" + intent.getIntExtra("session_id", -1)
                    + " apk=" + intent.getStringExtra("apk_name") + " status=" + st + " msg=" + msg);
            // The latch is still counted down for this status, so a waiter wakes to
            // PENDING_USER_ACTION and not to the final outcome.
            if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // NEW_TASK is required because the activity is started from a receiver
                    // context, not from an Activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(confirm);
                    } catch (Throwable t) {
                        Log.w("XpLeapInstall", "拉起系统确认界面失败: " + t);
                    }
                }
            }
            status = st;
            message = msg;
            // Holds the package name extra, not a text message.
            details = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            // Copied to a local so that replacing the field between the null check and countDown
            // has no effect.
            CountDownLatch l = latch;
            if (l != null) l.countDown();
        }
    }
}
