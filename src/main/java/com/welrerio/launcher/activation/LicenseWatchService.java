/*
 * Keeps a started foreground service running a background thread that redoes the online license
 * check. onCreate publishes the static instance, puts the device code into the shared
 * LicenseState, registers a connectivity receiver built on that state and starts the thread. The
 * thread loops while instance is still this service. Each pass waits on state.lock for up to 30
 * minutes unless refreshPending is set, then checks the license, reports the device, refreshes the
 * feature policy and posts a UI task to the main thread. onDestroy clears instance and notifies
 * the lock, so a waiting thread wakes and exits.
 */
package com.welrerio.launcher.activation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.aircon.ui.EventReceiver;
import app.launcher.LogUtil;
import app.license.LicenseState;
import app.license.OnlineLicense;
import app.voice.TaskRunnable2;

import com.welrerio.launcher.license.LicenseManager;

/**
 * 授权守护服务：后台线程每 30 分钟（或网络变化时立即、强制全量）做一次在线授权裁决，
 * 顺带上报设备、刷新签名功能策略，再刷新前台通知（id 1002）上的授权状态。
 */
public class LicenseWatchService extends Service implements Runnable {
    /**
     * Also the worker loop's liveness flag; volatile so the worker thread sees the null written in
     * onDestroy.
     */
    public static volatile LicenseWatchService instance;
    /**
     * Shared with the connectivity receiver; its lock, refreshPending and forceFullRefresh are how
     * a request reaches the worker thread.
     */
    public final LicenseState state = new LicenseState();
    private EventReceiver netReceiver;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void startWatch(Context context) {
        try {
            context.startService(new Intent(context, LicenseWatchService.class));
        } catch (Throwable t) {
            LogUtil.logWarning("授权守护启动失败: ", t, "XpLicense");
        }
    }

    public static void stopWatch(Context context) {
        context.stopService(new Intent(context, LicenseWatchService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        state.licenseKey = OnlineLicense.getDeviceCode(this);
        // Built on the same state object the worker waits on.
        netReceiver = new EventReceiver(state, 6);
        registerReceiver(netReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        new Thread(this, "xp-license-watch").start();
        Log.i("XpLicense", "授权守护已启动 dev=" + state.licenseKey);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Runs on every start command; a failure is only logged, and START_STICKY is still
            // returned so the system restarts the service if it is killed.
            startForeground(1002, buildNotification());
        } catch (Throwable t) {
            LogUtil.logWarning("授权守护前台通知失败: ", t, "XpLicense");
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared before the notify below, so the woken thread's instance check fails and it
        // returns instead of running another check.
        instance = null;
        state.licenseKey = null;
        try {
            unregisterReceiver(netReceiver);
        } catch (Throwable ignored) {
        }
        // notifyAll has to be called while holding the monitor the worker waits on, otherwise it
        // throws IllegalMonitorStateException.
        synchronized (state.lock) {
            state.lock.notifyAll();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** 守护线程：首轮立即裁决，之后等 30 分钟或被网络变化唤醒；服务销毁后退出。 */
    @Override
    public void run() {
        // Set before the first pass, so the first check runs at once without waiting.
        state.refreshPending.set(true);
        while (instance == this) {
            boolean force;
            synchronized (state.lock) {
                // A request made while the previous check was running skips the wait. A timeout
                // (1800000 ms = 30 min) or any wakeup also falls through to a check.
                if (!state.refreshPending.get()) {
                    try {
                        state.lock.wait(1800000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (instance != this) return;
                // The flags are read and reset under the lock, so a request that arrives during
                // the network calls sets them again and causes the next pass to run without
                // waiting.
                force = state.forceFullRefresh;
                state.forceFullRefresh = false;
                state.refreshPending.set(false);
            }
            // The network work runs outside the lock, so the receiver and onDestroy are not
            // blocked while it runs.
            int verdict = OnlineLicense.checkLicense(this, force);
            OnlineLicense.reportDevice(this);
            OnlineLicense.refreshFeaturePolicy(this);
            Log.i("XpLicense", "授权守护裁决 force=" + force + " result=" + verdict + " status=" + LicenseManager.status(this));
            mainHandler.post(new TaskRunnable2(19));
        }
    }

    public Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Runs on every build; creating a channel again with the same id does not add a second
            // channel.
            nm.createNotificationChannel(new NotificationChannel("xp_license", "授权守护", NotificationManager.IMPORTANCE_MIN));
        }
        return new Notification.Builder(this, "xp_license")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("小跑桌面授权守护")
                .setContentText(LicenseManager.getStatusText(this))
                .setOngoing(true)
                .build();
    }
}
