/*
 * Keeps the steering-key target pinned and holds the car's media route at 13 while that pin lasts.
 * getActiveController picks a session and pins it. isActive needs both a pin and LyricService's
 * session flag. enforce writes 13 back only when the guard is active and the route reads anything
 * else. repin drops the pin, picks again and enforces; disarm only drops the pin. All state lives
 * in static volatile fields shared by every caller.
 */
package app.pritavo;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;
import android.util.Log;

import com.welrerio.launcher.system.LyricService;

import java.util.List;

/**
 * 防抢占守护：方控找到的目标会话被“钉住”（pinnedSession），钉住期间车机媒体路由
 * （Settings.Global LAST_PLAY_MEDIA_TYPE）保持 13 = 桌面转发；车机把路由切到别的音源时撤下。
 */
public final class AntiOverrideGuard {

    private static final String TAG = "XpMediaKey";
    public static final String KEY_MEDIA_TYPE = "LAST_PLAY_MEDIA_TYPE";

    /** 方控当前钉住的会话；null = 未钉住 */
    public static volatile MediaController pinnedSession;
    /** 方控 800ms 去重窗口（MediaKeyReceiver 与 SteeringBroadcastReceiver 共用，uptimeMillis） */
    public static volatile String lastCommand;
    public static volatile long lastCommandTime;

    private AntiOverrideGuard() {}

    public static boolean isActive(Context ctx) {
        // The context is not consulted; the result depends only on the pin and LyricService's
        // flag.
        return pinnedSession != null && LyricService.sessionActive;
    }

    public static void disarm(Context ctx) {
        MediaController c = pinnedSession;
        // Clearing the pin makes isActive false, so enforce stops rewriting the route until
        // something pins again.
        pinnedSession = null;
        Log.w(TAG, "守护撤下: " + (c == null ? "null" : c.getPackageName()));
    }

    public static void onMediaTypeChanged(Context ctx, String reason) {
        Log.i(TAG, "媒体路由变化(" + reason + ") type=" + mediaType(ctx));
    }

    /** 路由不是 13 即被抢占 */
    public static boolean isOverridden(Context ctx) {
        // A missing or unreadable setting reads as -1, so it also counts as overridden.
        return mediaType(ctx) != 13;
    }

    /** 重新钉住：按当前活跃会话重选目标，并把路由写回 13 */
    public static void repin(Context ctx) {
        // The pin is cleared first so getActiveController cannot return the old pinned session and
        // has to choose afresh.
        pinnedSession = null;
        MediaController c = getActiveController(ctx);
        Log.i(TAG, "重新钉住 -> " + (c == null ? "null" : c.getPackageName()));
        enforce(ctx, "repin");
    }

    /** 守护激活且路由被改走时写回 13（需 WRITE_SECURE_SETTINGS，失败只记日志） */
    public static void enforce(Context ctx, String reason) {
        if (ctx == null || !isActive(ctx) || !isOverridden(ctx)) return;
        try {
            Settings.Global.putInt(ctx.getContentResolver(), KEY_MEDIA_TYPE, 13);
            Log.i(TAG, "路由已钉回 13 (" + reason + ")");
        } catch (Throwable t) {
            Log.w(TAG, "钉回 13 失败 (" + reason + "): " + t.getMessage());
        }
    }

    /**
     * 方控目标：仍活跃的钉住会话优先；否则在活跃会话里选（跳过自身），正在播放的优先，选中即钉住。
     */
    public static MediaController getActiveController(Context ctx) {
        List<MediaController> list;
        try {
            MediaSessionManager msm = (MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (msm == null) return null;
            // LyricService is passed as the notification listener the system checks before listing
            // sessions; any failure returns null and leaves the pin unchanged.
            list = msm.getActiveSessions(new ComponentName(ctx.getPackageName(), LyricService.class.getName()));
        } catch (Throwable t) {
            Log.w(TAG, "取活跃会话失败: " + t.getMessage());
            return null;
        }
        if (list == null || list.isEmpty()) return null;
        MediaController pinned = pinnedSession;
        MediaController best = null;
        boolean bestPlaying = false;
        for (MediaController c : list) {
            if (c == null || ctx.getPackageName().equals(c.getPackageName())) continue;
            // A pinned session that is still listed wins at once, even if an earlier entry is
            // playing.
            if (pinned != null && pinned.getSessionToken().equals(c.getSessionToken())) return c;
            PlaybackState st = c.getPlaybackState();
            boolean playing = st != null && st.getState() == PlaybackState.STATE_PLAYING;
            // The first session seeds best, and a later one replaces it only if it plays while
            // best does not; for example [A paused, B playing, C playing] picks B.
            if (best == null || playing && !bestPlaying) {
                best = c;
                bestPlaying = playing;
            }
        }
        // If every entry was skipped, best is null and the pin is cleared.
        pinnedSession = best;
        return best;
    }

    public static int mediaType(Context ctx) {
        try {
            return Settings.Global.getInt(ctx.getContentResolver(), KEY_MEDIA_TYPE, -1);
        } catch (Throwable t) {
            return -1;
        }
    }
}
