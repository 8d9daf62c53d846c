/*
 * Logs the action of each media-button broadcast it receives, or "null" for a null intent, and
 * does nothing else.
 */
package com.welrerio.launcher.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MediaButtonReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context c, Intent i) {
        Log.w("XpMediaKey", "◈ ACTION_MEDIA_BUTTON 广播到达（惰性占位，不执行）: " + (i == null ? "null" : i.getAction()));
    }
}
