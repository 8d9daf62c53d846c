/*
 * Tracks the media session of another app and publishes a snapshot of its current track to the
 * rest of the process. start runs UpdateTask mode 0 once on a daemon thread. refreshActiveSession
 * picks the best session, builds a new TrackInfo from its metadata and playback state, replaces
 * the volatile track field in one step and posts UpdateTask mode 1 to the main looper. When the
 * player reports no position, a local counter (lastKey, lastTickMs, positionMs) advances between
 * refreshes and is saved to the xp_media_pos preferences so it can resume. computePosition
 * extrapolates a snapshot to now and applies the shared lyric offset, and the transport methods
 * act on the controller chosen last.
 */
package albumart;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.welrerio.launcher.system.LyricService;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRepository {

    // ── 进程级歌词偏移（毫秒）── 全局生效
    public static volatile long offsetMs = 0L;
    
        // ── 上次保存进度快照的时间（毫秒）──
    public long lastSaveMs = 0L;

    /**
     * Sets the in-memory value first so it applies even if the preference write throws. The
     * persisted value matters because every refresh reads offset_ms back, with the current value
     * only as the default.
     */
    public static void saveOffset(android.content.Context ctx, long ms){
        offsetMs = ms;
        try{ ctx.getApplicationContext()
                .getSharedPreferences("xp_media_pos", android.content.Context.MODE_PRIVATE)
                .edit().putLong("offset_ms", ms).apply(); }catch(Throwable ignored){}
        android.util.Log.i("XpMediaRepo","歌词偏移 → "+ms+"ms");
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    public static volatile MediaRepository instance;

    public final Context appContext;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArrayList<MediaListener> listeners = new CopyOnWriteArrayList<>();
    public volatile TrackInfo track = new TrackInfo();
    public volatile MediaController controller;
    public volatile boolean started;
    public boolean active;

    /**
     * Only the first caller's context is used, reduced to its application context; later calls
     * return the same instance whatever context they pass.
     */
    public static MediaRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaRepository.class) {
                if (instance == null) instance = new MediaRepository(context);
            }
        }
        return instance;
    }

    public MediaRepository(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Later calls return at once, so only one xp-media-repo thread is started. It is a daemon, so
     * it does not keep the process alive on its own.
     */
    public final void start() {
        if (started) return;
        started = true;
        Thread thread = new Thread(new UpdateTask(this, 0), "xp-media-repo");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Null and already-registered listeners are ignored. The copy-on-write list lets listeners be
     * iterated while others are added.
     */
    public final void addListener(MediaListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Chooses pause or play from the last published snapshot, not from the controller itself. The
     * controller is read once into a local so a concurrent refresh cannot swap it between the null
     * check and the call. Failures are logged and swallowed.
     */
    public final void togglePlay() {
        try {
            MediaController c = controller;
            android.util.Log.i("XpMediaRepo", "togglePlay controller=" + (c == null ? "null" : c.getPackageName())
                    + " lastPlaying=" + (track != null && track.isPlaying)
                    + " lastTitle=" + (track == null ? "" : track.title));
            if (c == null) return;
            if (track != null && track.isPlaying) c.getTransportControls().pause();
            else c.getTransportControls().play();
        } catch (Throwable t) {
            android.util.Log.e("XpMediaRepo", "togglePlay 失败: " + t);
        }
    }

    /**
     * Does nothing when no session has been selected yet; any exception from the controller is
     * logged and swallowed.
     */
    public final void next() {
        try {
            MediaController c = controller;
            android.util.Log.i("XpMediaRepo", "next controller=" + (c == null ? "null" : c.getPackageName()));
            if (c != null) c.getTransportControls().skipToNext();
        } catch (Throwable t) {
            android.util.Log.e("XpMediaRepo", "next 失败: " + t);
        }
    }

    public final void previous() {
        try {
            MediaController c = controller;
            android.util.Log.i("XpMediaRepo", "prev controller=" + (c == null ? "null" : c.getPackageName()));
            if (c != null) c.getTransportControls().skipToPrevious();
        } catch (Throwable t) {
            android.util.Log.e("XpMediaRepo", "prev 失败: " + t);
        }
    }

    /**
     * getActiveSessions needs the LyricService component to be an enabled notification listener.
     * Without that, the platform throws a SecurityException, which is not caught here.
     */
    public final void refreshActiveSession() {
        MediaSessionManager manager = (MediaSessionManager) appContext.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (manager == null) return;
        ComponentName notificationListener = new ComponentName(appContext.getPackageName(), LyricService.class.getName());
        List<MediaController> controllers = manager.getActiveSessions(notificationListener);
        // With no sessions, controller and track keep their previous values, so the last snapshot
        // stays published.
        if (controllers == null || controllers.isEmpty()) return;

        MediaController selected = null;
        long selectedScore = -1L;
        long selectedTimestamp = -1L;
        PlaybackState selectedState = null;
        String ownPackage = appContext.getPackageName();
        for (MediaController candidate : controllers) {
            if (candidate == null) continue;
            // Skips this app's own session so it never selects itself.
            if (ownPackage != null && ownPackage.equals(candidate.getPackageName())) continue;
            // 跳过同样发布媒体会话的导航类应用
            String candidatePackageName = candidate.getPackageName();
            if (candidatePackageName != null) {
                // Lowercasing with Locale.ROOT keeps the substring checks independent of the
                // device language.
                String lower = candidatePackageName.toLowerCase(Locale.ROOT);
                if (lower.contains("autonavi") || lower.contains("amap") || lower.contains("com.baidu.baidumaps")
                        || lower.contains("com.baidu.baidunavi") || lower.contains("cld.navi") || lower.contains("cldnavi")
                        || lower.contains("com.kld") || lower.contains("com.zeronavi") || lower.contains("navione")) {
                    continue;
                }
            }
            PlaybackState candidateState = candidate.getPlaybackState();
            boolean playing = candidateState != null && candidateState.getState() == PlaybackState.STATE_PLAYING;
            MediaMetadata candidateMetadata = candidate.getMetadata();
            String candidatePackage = candidate.getPackageName();
            // loggedPackages.add returns false for a package already seen, so the metadata dump
            // runs at most once per package in the process lifetime. Because of the && order, a
            // package is recorded only once it has non-empty metadata.
            if (candidateMetadata != null && candidateMetadata.size() > 0 && loggedPackages.add(candidatePackage)) {
                try {
                    StringBuilder metadataLog = new StringBuilder()
                            .append("元数据取证 ").append(candidatePackage).append(" md=");
                    Set<String> keys = candidateMetadata.keySet();
                    if (keys == null || keys.isEmpty()) {
                        metadataLog.append("empty");
                    } else {
                        for (String key : keys) {
                            metadataLog.append('|').append(key).append('=')
                                    .append(metadataValue(candidateMetadata, key));
                        }
                    }
                    metadataLog.append(" extras=");
                    try {
                        Bundle playbackStateExtras = candidateState == null ? null : candidateState.getExtras();
                        if (playbackStateExtras == null || playbackStateExtras.isEmpty()) {
                            metadataLog.append("none");
                        } else {
                            for (String key : playbackStateExtras.keySet()) {
                                metadataLog.append('|').append(key).append('=')
                                        .append(safeString(playbackStateExtras.get(key)));
                            }
                        }
                    } catch (Throwable t) {
                        metadataLog.append("err");
                    }
                    Log.i("XpMediaRepo", metadataLog.toString());
                } catch (Throwable t) {
                    Log.w("XpMediaRepo", "元数据取证失败 " + candidatePackage + " " + t.getClass().getSimpleName());
                }
            }
            boolean candidateHasMetadata = candidateMetadata != null && candidateMetadata.size() > 0;
            // A playing session scores 4 and metadata adds 2. So a playing session without
            // metadata (4) beats a paused one with metadata (2), and a playing one with metadata
            // scores 6.
            long score = (playing ? 4L : 0L) + (candidateHasMetadata ? 2L : 0L);
            long timestamp = candidateState == null ? 0L : candidateState.getLastPositionUpdateTime();
            // On equal scores, the session whose playback state was updated later wins. Sessions
            // without a state count as time 0.
            if (selected == null || score > selectedScore
                    || score == selectedScore && timestamp > selectedTimestamp) {
                selected = candidate;
                selectedScore = score;
                selectedTimestamp = timestamp;
                selectedState = candidateState;
            }
        }
        if (selected == null) return;
        String selectedPackage = selected.getPackageName();
        // Logs only when the chosen package changes, not on every refresh.
        if (controller == null || !selectedPackage.equals(controller.getPackageName())) {
            Log.i("XpMediaRepo", "选中会话 pkg=" + selectedPackage
                    + " state=" + (selectedState == null ? "null" : selectedState.getState()));
        }
        controller = selected;
        MediaMetadata metadata = selected.getMetadata();
        // A fresh object rather than edits to track, so anyone reading the volatile field sees
        // either the old snapshot or the complete new one.
        TrackInfo updated = new TrackInfo();
        updated.packageName = selected.getPackageName();
        if (metadata != null) {
            CharSequence title = metadata.getText(MediaMetadata.METADATA_KEY_TITLE);
            CharSequence artist = metadata.getText(MediaMetadata.METADATA_KEY_ARTIST);
            updated.title = title == null ? "" : title.toString();
            updated.artist = artist == null ? "" : artist.toString();
            updated.album = getTextOrEmpty(metadata, MediaMetadata.METADATA_KEY_ALBUM);
            // Falls back to the general art bitmap when there is no album-art bitmap. Both may be
            // null.
            updated.albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (updated.albumArt == null) {
                updated.albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
            }
            updated.duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
            String artUri = getTextOrEmpty(metadata, MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
            if (artUri.length() == 0) artUri = getTextOrEmpty(metadata, MediaMetadata.METADATA_KEY_ART_URI);
            // Only http and https art URIs are kept; any other scheme leaves albumArtUrl at its
            // default.
            if (artUri.startsWith("http://") || artUri.startsWith("https://")) {
                updated.albumArtUrl = artUri;
            }
            updated.mediaId = getTextOrEmpty(metadata, MediaMetadata.METADATA_KEY_MEDIA_ID);
            // 仅标题为空时按文件名猜"歌手 - 歌名"
            if (updated.title.length() == 0) {
            	String uri = getTextOrEmpty(metadata, MediaMetadata.METADATA_KEY_MEDIA_URI);
            	if (uri.length() == 0) uri = getTextOrEmpty(metadata, MediaMetadata.METADATA_KEY_MEDIA_ID);
            	if (uri != null && uri.length() != 0) {
            		// lastTrackUri only suppresses repeated logging of the same parse; the parsing
            		// itself runs on every refresh.
            		boolean already = uri.equals(lastTrackUri);
            		if (!already) lastTrackUri = uri;
            		int cut = Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\'));
            		// Keeps the text after the last slash or backslash. If the URI ends with a
            		// separator or has none, the whole string is used.
            		String name = (cut >= 0 && cut + 1 < uri.length()) ? uri.substring(cut + 1) : uri;
            		name = name.replace('_', ' ').trim();
            		int dot = name.lastIndexOf('.');
            		// Strips an extension of one to five characters after the dot, e.g. ".mp3" or
            		// ".flac". A dot at index 0 is kept.
            		if (dot > 0 && dot > name.length() - 7) name = name.substring(0, dot);
            		// Removes a leading track number of up to three digits followed by a dash, dot
            		// or space, e.g. "03 - " or "7.".
            		name = name.replaceAll("^\\d{1,3}(?:\\s*[-.]\\s*|\\s+)", "").trim();
            		// Names that are empty or all digits are not used, so the title stays empty.
            		if (name.length() != 0 && !name.matches("\\d+")) {
            			int sep = name.indexOf(" - ");
            			// Example: "03 - Artist_Name - Song.mp3" becomes "Artist Name - Song". " -
            			// " is found at 11, giving artist "Artist Name" and title "Song". Without
            			// a usable " - ", the first hyphen not at either end is used, so
            			// "Artist-Song" splits at 6.
            			if (sep <= 0 || sep >= name.length() - 3) {
            				int h = name.indexOf('-');
            				sep = (h > 0 && h < name.length() - 1) ? h : -1;
            			}
            			if (sep > 0) {
            				String a = name.substring(0, sep).trim();
            				// Skips three characters after a " - " separator and one after a bare
            				// hyphen.
            				String t = name.substring(name.charAt(sep) == ' ' ? sep + 3 : sep + 1).trim();
            				if (a.length() > 0 && t.length() > 0) { updated.artist = a; updated.title = t; }
            				else updated.title = name;
            			} else {
            				updated.title = name;
            			}
            			if (!already) android.util.Log.i("XpMediaRepo", "按文件名解析曲名 " + uri + " → " + updated.artist + " - " + updated.title);
            		}
            	}
            }
        }
        if (selectedState != null) {
            updated.isPlaying = selectedState.getState() == PlaybackState.STATE_PLAYING;
            updated.playbackPositionMs = selectedState.getPosition();
            // 驱动点：PlaybackState 自带锚点就用，否则用"捕获快照时刻"的真实时间（elapsedRealtime）。
            updated.positionUpdateTime = selectedState.getLastPositionUpdateTime();
            // 播放中但没有时长时记 -1 作 '时长未知占位'
            if (updated.duration <= 0L && selectedState.getState() == PlaybackState.STATE_PLAYING) {
                // Without this, a playing track with no duration keeps 0 or less.
                updated.duration = -1L;
            }
            // 未上报 position 时回退到独立进度推算：
            // 同一首歌内按 tick 累加、定期快照；换歌时加载快照恢复；超过 90s 的空档不续算
            if (updated.playbackPositionMs <= 0L) {
                String key = buildKey(updated);
                long nowRt = SystemClock.elapsedRealtime();
                // A new key means a new track. The counter restarts at 0 unless the saved snapshot
                // has the same key, was playing, and was written at most 90 s ago. Example: saved
                // at 60000 ms and reopened 30 s later gives 90000 ms; after 100 s it gives 0.
                if (!key.equals(lastKey)) {
                    lastKey = key;
                    long pos = 0L;
                    try {
                        android.content.SharedPreferences sp = appContext.getSharedPreferences("xp_media_pos", Context.MODE_PRIVATE);
                        if (key.equals(sp.getString("key", ""))) {
                            long ms = sp.getLong("ms", 0L);
                            long wall = System.currentTimeMillis() - sp.getLong("wall", 0L);
                            if (sp.getBoolean("playing", false) && wall >= 0L && wall <= 90000L) {
                                pos = ms + wall;
                                if (pos < 0L) pos = 0L;
                            }
                        }
                    } catch (Throwable ignored) {}
                    positionMs = pos;
                } else if (updated.isPlaying && lastTickMs > 0L) {
                    // Elapsed realtime is used so clock changes do not skew the count. Gaps of 30
                    // s or more, or a paused state, add nothing.
                    long dt = nowRt - lastTickMs;
                    if (dt > 0L && dt < 30000L) positionMs += dt;
                }
                lastTickMs = nowRt;
                long curPos = positionMs;
                boolean curPlaying = updated.isPlaying;
                long nowWall = System.currentTimeMillis();
                // The snapshot stores key, position, playing flag and wall time. The restore path
                // above needs all four to resume across a restart.
                if (nowWall - lastSaveMs >= 5000L) {
                    lastSaveMs = nowWall;
                    try {
                        appContext.getSharedPreferences("xp_media_pos", Context.MODE_PRIVATE).edit()
                                .putString("key", key).putLong("ms", curPos)
                                .putBoolean("playing", curPlaying).putLong("wall", nowWall).apply();
                    } catch (Throwable ignored) {}
                }
                updated.playbackPositionMs = positionMs;
                // Sets the anchor to now so computePosition extrapolates from the moment the
                // counter was read.
                updated.positionUpdateTime = SystemClock.elapsedRealtime(); // ← 本地计时锚点，插值从此走
            } else {
                // 自带有效进度就直接用，同步本地计数器
                lastKey = buildKey(updated);
                positionMs = updated.playbackPositionMs;
                lastTickMs = SystemClock.elapsedRealtime();
            }
        }
            // 从 SharedPreferences 拉取最新的歌词偏移
        try{ offsetMs = appContext
                .getSharedPreferences("xp_media_pos", android.content.Context.MODE_PRIVATE)
                .getLong("offset_ms", offsetMs); }catch(Throwable ignored){}
        // Wall-clock time of the capture; computePosition uses it when positionUpdateTime is not
        // positive.
        updated.captureTime = System.currentTimeMillis(); // 快照捕获时刻
        track = updated;
        if (updated.isPlaying) {
            // 记住当前播放来源与歌名
            appContext.getSharedPreferences("xp_last_playback", Context.MODE_PRIVATE)
                    .edit().putString("pkg", updated.packageName)
                    .putString("song", updated.title).putBoolean("playing", true).apply();
        }
        // Notification happens on the main thread whichever thread called this method.
        handler.post(new UpdateTask(this, 1));
    }

    public String lastTrackUri = "";
    /**
     * Grows by one entry per distinct package that ever reported metadata.
     */
    public final HashSet<String> loggedPackages = new HashSet<String>();
    public long lastTickMs = 0L;        // 上次采样的真实时间（毫秒）
    public long positionMs = 0L;        // 当前推算进度（毫秒）
    public String lastKey = "";         // 当前歌曲标识（包名|歌名|歌手）
    
    /**
     * Example: position 10000 ms, playing, anchor 2500 ms ago and offset 1000 gives 13500 ms,
     * capped at the duration when the duration is positive. A duration of -1 means no cap.
     */
    public static long computePosition(TrackInfo t) {
        if (t == null) return 0L;
        long pos = t.playbackPositionMs;
        if (t.isPlaying) {
            long now = android.os.SystemClock.elapsedRealtime();
            // Prefers the elapsed-realtime anchor. Otherwise it converts the wall-clock age of the
            // capture into elapsed-realtime terms, and with neither it adds nothing.
            long base = t.positionUpdateTime > 0L
                    ? t.positionUpdateTime
                    : (t.captureTime > 0L ? now - (System.currentTimeMillis() - t.captureTime) : now);
            if (now > base) pos += (now - base);
        }
        // 歌词偏移对齐：+1000 = 歌词比歌早 1 秒（整体延后）
        pos += offsetMs;
        if (t.duration > 0L && pos > t.duration) pos = t.duration;
        // A negative offset can push the position below zero, so it is floored at 0.
        if (pos < 0L) pos = 0L;
        return pos;
    }
    /**
     * The key changes whenever package, title or artist changes, which is what restarts the local
     * position counter. Null fields become empty, so the result is never null.
     */
    public static String buildKey(TrackInfo t) {
        return (t.packageName == null ? "" : t.packageName) + "|"
                + (t.title == null ? "" : t.title) + "|"
                + (t.artist == null ? "" : t.artist);
    }

    /**
     * Only for log output. Bitmaps are reduced to their size, text is cut to 160 characters plus
     * "...", and a throwing toString yields "?".
     */
    public static String safeString(Object part) {
        if (part == null) return "null";
        if (part instanceof Bitmap) {
            return "bitmap:" + ((Bitmap) part).getWidth() + "x" + ((Bitmap) part).getHeight();
        }
        try {
            String s = part.toString();
            if (s == null) return "null";
            return s.length() > 160 ? s.substring(0, 160) + "..." : s;
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /**
     * Tries text, then bitmap, then string, then long, and returns the first that yields a value
     * without throwing. This lets one loop print keys of any type.
     */
    public static String metadataValue(MediaMetadata metadata, String key) {
        try {
            CharSequence text = metadata.getText(key);
            if (text != null) return safeString(text);
        } catch (Throwable ignored) {
        }
        try {
            android.graphics.Bitmap bitmap = metadata.getBitmap(key);
            if (bitmap != null) return "bitmap:" + bitmap.getWidth() + "x" + bitmap.getHeight();
        } catch (Throwable ignored) {
        }
        try {
            String value = metadata.getString(key);
            if (value != null) return safeString(value);
        } catch (Throwable ignored) {
        }
        try {
            return String.valueOf(metadata.getLong(key));
        } catch (Throwable ignored) {
            return "null";
        }
    }

    /**
     * Turns a missing key or a thrown exception into an empty string, so callers can test length()
     * without null checks.
     */
    public static String getTextOrEmpty(MediaMetadata metadata, String key) {
        try {
            CharSequence text = metadata.getText(key);
            return text == null ? "" : text.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
