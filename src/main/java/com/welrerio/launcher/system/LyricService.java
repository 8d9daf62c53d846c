/*
 * A notification listener whose connection state decides how media sessions are reached. start
 * records the application context, starts the MediaRepository and calls keepAlive. While
 * sessionActive is false, keepAlive asks the system to rebind the listener; once it is true,
 * keepAlive refreshes the repository's active session on a short-lived thread. The connect and
 * disconnect callbacks flip sessionActive, and media notifications trigger an immediate refresh;
 * appContext and sessionActive are static volatile fields shared by the static entry points and
 * the service instance.
 */
package com.welrerio.launcher.system;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import albumart.MediaRepository;

/**
 * 通知监听服务：桌面以它的身份读取其他应用的媒体会话（MediaSessionManager.getActiveSessions
 * 要求它是已启用的通知监听器）。连上后 sessionActive 为真；断开后请求系统重绑。
 */
public class LyricService extends NotificationListenerService {

    private static final String TAG = "XpLyricService";

    public static volatile Context appContext;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 监听已连接，媒体会话可读 */
    public static volatile boolean sessionActive;

    /** 桌面启动时调用：记下应用上下文，启动媒体仓库，并请系统（重新）绑定本监听器。 */
    public static void start(Context ctx) {
        appContext = ctx.getApplicationContext();
        MediaRepository.getInstance(appContext).start();
        keepAlive("start");
    }

    /** 监听未连上时请求重绑；已连上时立即刷新一次当前会话。 */
    public static void keepAlive(String reason) {
        // Nothing happens until start or onListenerConnected has set appContext.
        Context c = appContext;
        if (c == null) return;
        if (!sessionActive) {
            try {
                // requestRebind is static and only needs the component name; any failure is logged
                // and swallowed.
                requestRebind(new ComponentName(c, LyricService.class));
            } catch (Throwable t) {
                Log.w(TAG, "requestRebind(" + reason + ") 失败: " + t);
            }
            return;
        }
        final MediaRepository repo = MediaRepository.getInstance(c);
        // The refresh runs off the calling thread, with one new thread per call.
        new Thread(() -> {
            try {
                repo.refreshActiveSession();
            } catch (Throwable t) {
                Log.w(TAG, "keepAlive(" + reason + ") 刷新失败: " + t);
            }
        }, "xp-lyric-keepalive").start();
    }

    @Override
    public void onListenerConnected() {
        // Set again here so keepAlive works even when start was never called in this process.
        appContext = getApplicationContext();
        sessionActive = true;
        Log.i(TAG, "通知监听已连接（歌词/媒体卡数据源就绪）");
        MediaRepository.getInstance(appContext).start();
        keepAlive("connected");
    }

    @Override
    public void onListenerDisconnected() {
        sessionActive = false;
        Log.w(TAG, "通知监听断开，请求重绑");
        // sessionActive is now false, so this call takes the rebind branch.
        keepAlive("disconnected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // 媒体通知更新往往意味着换歌：立即刷新一次，不等轮询
        if (sbn != null && sbn.getNotification() != null
                && sbn.getNotification().extras != null
                && sbn.getNotification().extras.containsKey("android.mediaSession")) {
            keepAlive("media-notification");
        }
    }
}
