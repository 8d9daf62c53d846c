/*
 * Reacts only to the boot-completed broadcast, ignoring a null intent or any other action. It
 * posts BackgroundTask2 with code 12 onto the main thread through a shared main-looper handler,
 * passing the application context when one is available.
 */
package com.welrerio.launcher.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.split.BackgroundTask2;

/**
 * 开机完成（BOOT_COMPLETED）：在主线程上拉起桌面并启动授权守护
 * （BackgroundTask2 12）。CE 存储还锁着时 12 自己跳过，等解锁后系统拉 HOME。
 */
public final class BootReceiver extends BroadcastReceiver {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
        Log.i("XpBoot", "收到开机广播 " + action);
        // Falls back to the receiver's own context if getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mainHandler.post(new BackgroundTask2(app, 12));
    }
}
