/*
 * Shows a full-screen lyric window that cannot be touched or focused, on display 1, with title,
 * artist and album art on the left and the whole song's lyrics on the right. show checks a
 * preference switch and overlay permission, gets a WindowManager for that display, builds the view
 * tree when none is attached, and adds it, stepping through WIN_TYPES with a delayed retry when
 * adding fails. After attaching it subscribes to the media repository and theme colours, then
 * updateLyricUi compares a track key, starts a background lyric load for each new track, fetches
 * cover art and pushes the playback position into the lyric view. State is shared through static
 * fields, and hide removes the window, unsubscribes and clears that state.
 */
package model;

import app.aircon.ui.AlbumArtView;
import app.aircon.ui.LyricScrollView;
import app.aircon.ui.SettingsRowBuilder;

import app.voice.LyricLine;
import app.voice.TaskRunnable2;

import app.launcher.LogUtil;
import app.launcher.ThemeColors;

import app.diag.DiagTask;

import media.AlbumArtLoader;
import albumart.MediaRepository;
import albumart.TrackInfo;

import display.DisplayChangeListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

// 副驾屏（display 1）整首歌词悬浮窗。
public abstract class PassengerLyricOverlay {

    private static final String TAG = "XpPassengerLyric";
    /**
     * Compared with Display.getDisplayId() in findPassengerDisplay; no other display is ever used.
     */
    private static final int DISPLAY_ID = 1; // 副驾独立屏

    // 依次尝试的窗口 TYPE；某个 TYPE 挂载失败时换下一个再试
    public static final int[] WIN_TYPES = {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, // 2038
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,        // 2003
            WindowManager.LayoutParams.TYPE_PHONE,               // 2002
            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR         // 2010
    };
    /**
     * Index into WIN_TYPES for the next attach: taken from the saved "win_type" preference only
     * while it is 0, raised by one per failed addView, and reset to 0 by hide unless the reason is
     * "升档重挂".
     */
    public static int sTypeIdx = 0;
    /**
     * Refresh, retry, verification and display callbacks all go through this handler, so
     * removeCallbacks with the same runnable objects cancels them.
     */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set only after addView succeeds, so hide removes the root only from the WindowManager that
     * accepted it.
     */
    public static WindowManager sWm;
    /**
     * Null means no window; a non-null root whose parent is null is treated as stale by show.
     */
    public static LinearLayout sRoot;
    public static LyricScrollView sLyricView;
    public static TextView sTitle, sArtist;
    public static AlbumArtView sAlbumArt;
    public static Context sAppCtx;
    public static MediaRepository sTracker;
    /**
     * Keeps the display listener registered at most once; reset to false when registration fails
     * so a later show tries again.
     */
    public static boolean sDisplayListenerReg;

    /**
     * Text of the lyric line active at the last updateLyricUi, or "" when no valid index; volatile
     * so reads on other threads see the latest write.
     */
    public static volatile String sCurrentLine = "";


    /**
     * "package|title|artist|duration" of the track on screen; "" means no track is shown.
     */
    public static String sLastTrackKey = "";
    /**
     * Holds "title|artist" for the last cover request, not a lyric key; "" after the cover was
     * cleared.
     */
    public static String sLastLyricKey = "";
    /**
     * Raised on each track change and on hide; the value at load start goes to the lyric loader
     * with the track.
     */
    public static long sTrackSeq;
    public static java.util.List<LyricLine> sLyrics = java.util.Collections.emptyList();
    /**
     * Compared by reference with sLyrics so a list is pushed into the view only once.
     */
    public static java.util.List<LyricLine> sLastUiLyrics = java.util.Collections.emptyList();


    /**
     * Can be called repeatedly: with the window still attached it only resubscribes and refreshes;
     * otherwise it rebuilds and attaches the views.
     */
    public static void show(Context ctx) {
        SharedPreferences p = getPrefs(ctx);
        // Both early exits go through hide so an existing window is removed, not just left up.
        if (!p.getBoolean("lyric_on", false)) { hide("副驾屏歌词开关关闭"); return; }
        if (!Settings.canDrawOverlays(ctx)) { hide("缺少悬浮窗权限"); return; }

        Display display = findPassengerDisplay(ctx);
        WindowManager wm;
        if (display != null) {
            try {
                wm = (WindowManager) ctx.createDisplayContext(display).getSystemService(Context.WINDOW_SERVICE);
            } catch (Throwable t) {
                LogUtil.logError(t, new StringBuilder("取副驾屏 WindowManager 失败: "), TAG);
                wm = null;
            }
        } else {
            wm = null;
        }
        // Reached when display 1 is absent or createDisplayContext threw.
        if (wm == null) {
            hide("副驾屏不可用");
            // 记录当前所有屏幕，便于排查
            try {
                DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
                android.view.Display[] ds = dm == null ? new android.view.Display[0] : dm.getDisplays();
                StringBuilder sb = new StringBuilder("displays=" + ds.length);
                for (android.view.Display d : ds) {
                    android.graphics.Point s = new android.graphics.Point();
                    d.getRealSize(s);
                    sb.append(" [id=").append(d.getDisplayId()).append(" ").append(s.x).append('x').append(s.y)
                            .append(" name=").append(d.getName()).append(" state=").append(d.getState()).append(']');
                }
                Log.i(TAG, sb.toString());
            } catch (Throwable ign) {}
            return;
        }

        // Cleared so a later hide with the same reason writes its skip log again.
        sDetachReason = null;

        // 屏幕变化监听只注册一次
        if (!sDisplayListenerReg) {
            sDisplayListenerReg = true;
            try {
                DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
                if (dm != null) {
                    dm.registerDisplayListener(
                            new DisplayChangeListener(ctx, 1), MAIN);
                } else {
                    sDisplayListenerReg = false;
                }
            } catch (Throwable t) {
                sDisplayListenerReg = false;
                LogUtil.logError(t, new StringBuilder("监听屏变化失败: "), TAG);
            }
        }

        // 视图仍挂在窗口上则不必重建；否则从头挂载
        if (sRoot == null || sRoot.getParent() == null) {
            // Drops the stale root through hide first; that reason is not "升档重挂", so sTypeIdx
            // returns to 0 here.
            if (sRoot != null) hide("旧视图失效");
            // Looked up again; if display 1 has gone in between, show returns without a window or
            // listeners.
            display = findPassengerDisplay(ctx);
            if (display == null) return;
            Context uiCtx = ctx.createDisplayContext(display);
            sAppCtx = ctx;

            // A saved type not found in WIN_TYPES leaves the index at 0; e.g. a saved 2003 sets it
            // to 1.
            if (sTypeIdx == 0) {
                int saved = ctx.getApplicationContext()
                        .getSharedPreferences("xp_passenger_lyric", Context.MODE_PRIVATE)
                        .getInt("win_type", WIN_TYPES[0]);
                for (int k = 0; k < WIN_TYPES.length; k++) {
                    if (WIN_TYPES[k] == saved) { sTypeIdx = k; break; }
                }
            }

            // —— 副驾屏 UI：无标题栏；左侧（专辑封面 + 歌曲信息）| 右侧（整首歌词）——
            LinearLayout root = new LinearLayout(uiCtx);
            root.setOrientation(LinearLayout.VERTICAL);
            // Padding is in dp converted with the passenger display's density, not the caller's.
            root.setPadding(dpToPx(uiCtx, 56), dpToPx(uiCtx, 26), dpToPx(uiCtx, 56), dpToPx(uiCtx, 24));

            sTitle = new TextView(uiCtx);
            sTitle.setTextSize(28);
            sTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            sTitle.setSingleLine(true);
            sTitle.setEllipsize(TextUtils.TruncateAt.END);
            sTitle.setGravity(Gravity.CENTER);

            sArtist = new TextView(uiCtx);
            sArtist.setTextSize(15);
            sArtist.setSingleLine(true);
            sArtist.setEllipsize(TextUtils.TruncateAt.END);
            sArtist.setGravity(Gravity.CENTER);

            sAlbumArt = new AlbumArtView(uiCtx);

            // 左侧单列布局（封面 + 文字），与右侧歌词并列
            LinearLayout leftCol = new LinearLayout(uiCtx);
            leftCol.setOrientation(LinearLayout.VERTICAL);
            leftCol.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpTitle.bottomMargin = dpToPx(uiCtx, 6);
            leftCol.addView(sTitle, lpTitle);
            LinearLayout.LayoutParams lpArtist = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpArtist.bottomMargin = dpToPx(uiCtx, 24);
            leftCol.addView(sArtist, lpArtist);
            // Height 0 with weight 1 lets the cover fill whatever height title and artist leave.
            leftCol.addView(sAlbumArt, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            // 右侧：整首歌词
            sLyricView = new LyricScrollView(uiCtx);

            LinearLayout mainRow = new LinearLayout(uiCtx);
            mainRow.setOrientation(LinearLayout.HORIZONTAL);
            // Weights 1 and 1.05 give the lyrics slightly more width: with 1000 px left after the
            // margin, about 488 px go left and 512 px to lyrics.
            mainRow.addView(leftCol, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            LinearLayout.LayoutParams lpLyric = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1.05f);
            lpLyric.setMarginStart(dpToPx(uiCtx, 24));
            mainRow.addView(sLyricView, lpLyric);

            LinearLayout.LayoutParams lpMain = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            lpMain.topMargin = dpToPx(uiCtx, 16);
            root.addView(mainRow, lpMain);

            // applyTheme runs before sRoot is set; it uses its argument and sTitle and sLyricView,
            // which are already built.
            applyTheme(root);
            sRoot = root;

            // 不可聚焦、不可触摸，只显示；挂载失败则换下一个窗口 TYPE 稍后重试
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    WIN_TYPES[sTypeIdx],
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                  | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                  | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            try {
                wm.addView(sRoot, lp);
                sWm = wm;
                // A pending retry is cancelled once an attach has succeeded.
                MAIN.removeCallbacks(sAttachRetry);
                android.graphics.Point dp = new android.graphics.Point();
                display.getRealSize(dp);
                Log.i(TAG, "attach display=" + display.getDisplayId()
                        + " " + dp.x + "x" + dp.y
                        + " density=" + uiCtx.getResources().getDisplayMetrics().density
                        + " type=" + lp.type);
                // 1.2s 后校验
                MAIN.removeCallbacks(sVerifyLyric);
                // Any earlier verification is removed first so only one is pending.
                MAIN.postDelayed(sVerifyLyric, 1200);
            } catch (Throwable e) {
                Log.w(TAG, "attach 失败 type=" + lp.type + ": " + e.getMessage());
                // After the last type (index 3) fails no retry is posted, and the window stays
                // absent until show runs again.
                if (sTypeIdx + 1 < WIN_TYPES.length) {
                    sTypeIdx++;
                    MAIN.removeCallbacks(sAttachRetry);
                    MAIN.postDelayed(sAttachRetry, 3000);
                }
                // Returns before subscribing, so a failed attach leaves no tracker or theme
                // listener added here.
                sRoot = null; sWm = null; return;
            }
        }

        // Runs on every successful show, including when the existing window was reused.
        sTracker = MediaRepository.getInstance(ctx);
        sTracker.start();
        sTracker.addListener(sPlayListener);
        // 跟随主题配色变化
        ThemeColors.addListener(sThemeListener);
        // Removed before the direct update and repost, so this call leaves one queued copy.
        MAIN.removeCallbacks(sRefresh);
        updateLyricUi();
        MAIN.post(sRefresh);
    }

    public static final TaskRunnable2 sRefresh =
            new TaskRunnable2(28);

    // attach 失败后延时重挂
    public static final TaskRunnable2 sAttachRetry =
            new TaskRunnable2(29);

    // attach 成功后延时校验
    public static final OverlayCallback sVerifyLyric =
            new OverlayCallback(1);

    // 按 ThemeColors 当前配色刷新背景、标题、歌手与歌词视图
    public static void applyTheme(LinearLayout root) {
        // sArtist is not checked, but show sets it together with sTitle and hide clears them
        // together.
        if (root == null || sTitle == null || sLyricView == null) return;
        // OR with 0xFF000000 forces full opacity; e.g. 0x00202020 paints as 0xFF202020.
        root.setBackgroundColor(0xFF000000 | ThemeColors.backgroundColor());
        sTitle.setTextColor(ThemeColors.textPrimary());
        sArtist.setTextColor(ThemeColors.textSecondary());
        sLyricView.invalidate();
    }

    public static final PlaybackListener sPlayListener = new PlaybackListener();
    public static final OverlayCallback sThemeListener = new OverlayCallback(0);


    /**
     * Checks permission and display only; the "lyric_on" switch is not consulted.
     */
    public static boolean canShowLyric(Context ctx) {
        Context a = ctx.getApplicationContext();
        return Settings.canDrawOverlays(a) && findPassengerDisplay(a) != null;
    }

    /**
     * Returns null when DisplayManager is missing, no display has id 1, or the lookup throws.
     */
    public static Display findPassengerDisplay(Context ctx) {
        try {
            DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            if (dm == null) return null;
            for (Display d : dm.getDisplays()) {
                if (d.getDisplayId() == DISPLAY_ID) return d;
            }
        } catch (Throwable t) {
            LogUtil.logError(t, new StringBuilder("取副驾屏失败: "), TAG);
        }
        return null;
    }

    public static int dpToPx(Context ctx, float dp) {
        // Rounds to the nearest pixel: 56 dp at density 1.5 gives 84 px, 6 dp at 1.25 gives 8 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    // 按当前曲目刷新标题、歌词、封面与当前歌词行
    public static void updateLyricUi() {
        // Does nothing before show has attached and subscribed, or after hide.
        if (sRoot == null || sTracker == null) return;
        TrackInfo track = sTracker.track;
        // A track without a non-empty title is treated as no track.
        boolean hasTrack = track != null && track.title != null && !track.title.isEmpty();
        // e.g. "pkg|Song|Singer|215000"; a change in duration alone also counts as a new track.
        String key = hasTrack
                ? ((track.packageName != null ? track.packageName : "") + "|"
                  + (track.title != null ? track.title : "") + "|"
                  + (track.artist != null ? track.artist : "") + "|"
                  + track.duration)
                : "";
        if (!key.equals(sLastTrackKey)) {
            sLastTrackKey = key;
            sTrackSeq++;
            sLyrics = java.util.Collections.emptyList();
            sLastUiLyrics = java.util.Collections.emptyList();
            if (hasTrack) {
                sTitle.setText(track.title);
                sArtist.setText(track.artist != null ? track.artist : "");
                sLyricView.setLines(sLyrics);
                sLyricView.setHint("正在加载歌词…");
                // Values are copied into finals for the loader thread; seq lets a result be
                // matched to the track it was started for.
                final long seq = sTrackSeq;
                final String kk = key, tt = track.title, aa = track.artist != null ? track.artist : "";
                final long durMs = track.duration;
                final android.content.Context app = sRoot.getContext().getApplicationContext();
                // Milliseconds to whole seconds: 215000 gives 215, zero or negative gives 0.
                int durSec = durMs > 0 ? (int) (durMs / 1000) : 0;
                // 后台线程加载整首歌词
                new Thread(new LyricLoadTask(app, tt, aa, durSec, kk, seq), "xp-passenger-lyric").start();
            } else {
                sTitle.setText("未播放音乐");
                sArtist.setText("");
                sLyricView.setLines(sLyrics);
                sLyricView.setHint("播放音乐后显示整首歌词");
            }
        }

        // Empty lists keep the loading hint; a new non-empty list replaces lines and clears the
        // hint once.
        if (sLyrics != null && !sLyrics.isEmpty() && sLyrics != sLastUiLyrics) {
            sLastUiLyrics = sLyrics;
            sLyricView.setLines(sLyrics);
            sLyricView.setHint("");
        }
        sAlbumArt.setPlaying(track != null && track.isPlaying);

        // 歌名|歌手变化时重新取封面
        if (hasTrack) {
            // Package and duration are left out, so the same song from another player does not
            // request the cover again.
            String akey = (track.title != null ? track.title : "") + "|"
                    + (track.artist != null ? track.artist : "");
            if (!akey.equals(sLastLyricKey)) {
                sLastLyricKey = akey;
                String title = track.title != null ? track.title : "";
                String artist = track.artist != null ? track.artist : "";
                int durSec = track.duration > 0 ? (int) (track.duration / 1000) : 0;
                AlbumArtLoader.load(sRoot.getContext(), artist, title, durSec,
                        track.albumArtUrl, track.albumArt,
                        new SettingsRowBuilder(title, artist, 9));
            }
        // 无歌曲时只清一次封面
        } else if (!sLastLyricKey.isEmpty()) {
            // Reset so the next track with a title requests its cover again.
            sLastLyricKey = "";
            sAlbumArt.setAlbumArt(null);
        }

        // Position is pushed on every call, even when track and lyrics are unchanged.
        sLyricView.setPosition(MediaRepository.computePosition(track));
        int li = sLyricView.getActiveIndex();
        // Guards an active index of -1 or one beyond a list that was just emptied.
        sCurrentLine = (li >= 0 && li < sLyrics.size()
                && sLyrics.get(li) != null) ? sLyrics.get(li).text : "";

    }

    /**
     * Same preferences file that show reads "win_type" from.
     */
    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(
                "xp_passenger_lyric", Context.MODE_PRIVATE);
    }

    public static void scheduleRefresh(Context ctx) {
        // Falls back to the given context when the application context is null; the task is posted
        // rather than run now.
        Context a = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        MAIN.post(new DiagTask(a, 3));
    }

    public static void setEnabled(Context ctx, boolean on) {
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // posted task reads the new switch.
        getPrefs(ctx).edit().putBoolean("lyric_on", on).apply();
        scheduleRefresh(ctx);
    }

    public static String getStatusText(Context ctx) {
        Context a = ctx.getApplicationContext();
        // Checks in the same order as show, permission before display; the switch is not checked.
        if (!Settings.canDrawOverlays(a)) return "缺少悬浮窗权限，歌词铺不上去";
        Display d = findPassengerDisplay(a);
        if (d == null) return "没检测到副驾屏（display 1）";
        android.graphics.Point p = new android.graphics.Point();
        d.getRealSize(p);
        return "副驾屏 " + p.x + "×" + p.y + " · 播放音乐时自动显示";
    }

    // 摘除副驾歌词窗口并清空状态；原因为“升档重挂”时保留当前窗口 TYPE 序号
    public static void hide(String why) {
        // Decides below whether listeners are removed or a skip log is written.
        boolean wasOn = sRoot != null;
        MAIN.removeCallbacks(sVerifyLyric);
        MAIN.removeCallbacks(sAttachRetry);
        if (!"升档重挂".equals(why)) sTypeIdx = 0;
        if (sRoot != null && sWm != null) {
            try {
                // A failed removeView is ignored; state is still cleared below.
                sWm.removeView(sRoot);
                Log.i(TAG, "detach reason=".concat(why));
            }
            catch (Throwable ignored) {}
        }
        sRoot = null; sLyricView = null; sTitle = null; sArtist = null;
        sAlbumArt = null; sWm = null;
        // Raising sTrackSeq here means a lyric load started earlier no longer matches the current
        // sequence.
        sLastTrackKey = ""; sLastLyricKey = ""; sTrackSeq++; sLyrics = java.util.Collections.emptyList(); sLastUiLyrics = java.util.Collections.emptyList();
        MAIN.removeCallbacks(sRefresh);
        if (wasOn) {
            if (sTracker != null) sTracker.listeners.remove(sPlayListener);
            ThemeColors.listeners.remove(sThemeListener);
        }
        // Logs only when no window was up and the reason differs from the last one logged.
        if (!wasOn && !why.equals(sDetachReason)) {
            sDetachReason = why;
            Log.i(TAG, "skip 未挂副驾歌词 reason=".concat(why));
        }
    }

    // 未挂窗口时重复的 skip 日志去重，原因变化才写一条
    public static String sDetachReason;

}
