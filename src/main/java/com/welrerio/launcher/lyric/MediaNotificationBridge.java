/*
 * Logs an info entry when the system binds this notification listener and a warning when it
 * unbinds; posted notifications reach the service but are ignored, and no state is kept between
 * callbacks.
 */
package com.welrerio.launcher.lyric;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Collections;

/**
 * 通知监听 Service：只在连接 / 断开时记录日志，不处理任何通知。
 */
public class MediaNotificationBridge extends NotificationListenerService {

    private static final String TAG = "XpMediaBridge";

    static {
        Collections.emptyMap();
    }

    @Override
    public final void onListenerConnected() {
        Log.i(TAG, "通知监听已连接（歌词/媒体卡数据源就绪）");
    }

    @Override
    public final void onListenerDisconnected() {
        Log.w(TAG, "通知监听断开（系统可能回收，需 requestRebind）");
    }

    @Override
    public final void onNotificationPosted(StatusBarNotification sbn) {
        // 不处理通知
    }
}
