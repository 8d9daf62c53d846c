/*
 * Notification listener service with no overridden callbacks.
 */
package com.welrerio.launcher.system;

import android.service.notification.NotificationListenerService;

public class XpNotificationListener extends NotificationListenerService {
}
