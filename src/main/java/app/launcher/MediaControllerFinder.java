/*
 * Finds an active media session controller for a given package. It asks MediaSessionManager for
 * active sessions using the app's LyricService component as the listener identity that
 * getActiveSessions requires. Any failure, such as a missing service or a refused query, is logged
 * and becomes a null result, the same as no match.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * 按包名查找活跃的 MediaController（以 LyricService 作为通知监听器身份查询）。
 */
public abstract class MediaControllerFinder {

    /**
     * A handler on the main looper, so code on any thread can post work to the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 遍历所有活跃 session，返回首个 {@code packageName} 命中的 MediaController。
     *
     * @param receiver 用于拿 MediaSessionManager 和本 App 包名的 Context
     * @param target   目标 App 包名
     * @return 找到的 MediaController；拿不到或出错都返回 null
     */
    public static MediaController findMediaController(Context receiver, String target) {
        try {
            MediaSessionManager msm = (MediaSessionManager) receiver.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (msm == null) return null;
            ComponentName listener = new ComponentName(receiver.getPackageName(),
                    "com.welrerio.launcher.system.LyricService");
            List<MediaController> active = msm.getActiveSessions(listener);
            if (active == null) return null;
            // Returns the first controller whose package name equals the target exactly, in the
            // order the manager lists them. Null entries are skipped.
            for (MediaController c : active) {
                if (c == null) continue;
                if (target.equals(c.getPackageName())) return c;
            }
        } catch (Throwable t) {
            Log.w("XpResumeBoot", "find controller fail: " + t);
        }
        return null;
    }

    public static boolean active = false;
}
