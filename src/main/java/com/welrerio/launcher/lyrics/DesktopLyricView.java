/*
 * Draws one centered lyric line for the current track. updateTrack resets state on a new
 * title|artist|duration key, schedules the searching hint after 600 ms and fetches lyrics on a
 * background thread that posts them back tagged with sessionId. relayout splits the tagged lines
 * into times and texts. refreshPosition picks the last line whose time is at or before the
 * playback position, publishes it in static fields, refreshes IslandManager and runs a 280 ms
 * animator. onDraw reads that animator's progress for fade and slide. Attaching starts the poll
 * task; detaching removes both callbacks and cancels the animator.
 */
package com.welrerio.launcher.lyrics;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import albumart.MediaRepository;
import albumart.TrackInfo;
import app.aircon.ui.ValueUpdateListener;
import app.island.IslandRequest;
import app.launcher.UiTask;
import app.voice.LyricLine;
import app.voice.LyricsFetcher;
import desktop.DesktopLyricTask;
import island.IslandManager;
import lyrics.LyricUtils;

import java.util.ArrayList;

/**
 * 桌面歌词条（dock 上方一行）：跟随 MediaRepository 的当前曲目，换歌时后台取词，
 * 每 250ms（DesktopLyricTask）按播放进度切到当前行，换行时淡入上移。
 * lines 为带时间标签的行 "[mm:ss.xx]歌词"，relayout 把它拆成 times/texts。
 */
public class DesktopLyricView extends View {

    /** 当前行文字、行号与本行时长，供氛围灯与调试广播读取 */
    public static volatile String centerLabel = "";
    /**
     * Static, so all instances share one value and the last writer wins.
     */
    public static volatile int lineIndex = -1;
    public static volatile long lineDuration;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MediaRepository repository;
    public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final DesktopLyricTask pollTask = new DesktopLyricTask(this, 1);
    /** 取词等待中的“查找中”提示，歌词到达时撤掉 */
    public final Runnable scrollRunnable = new DesktopLyricTask(this, 0);

    public String songKey = "";
    public ArrayList<String> lines = new ArrayList<>();
    public long[] times = new long[0];
    public String[] texts = new String[0];
    public String hintText = "";
    public String subtitle = "";
    public int iconRes;
    /**
     * Incremented on every track change; each fetch captures its value and sends it back with the
     * result.
     */
    public int sessionId;
    public int currentLine = -1;
    public float scrollOffset;
    /**
     * 1 means fully shown; each line change restarts it from 0.
     */
    public float progress = 1f;
    public ValueAnimator lineAnimator;

    public DesktopLyricView(Context context) {
        this(context, null);
    }

    public DesktopLyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        repository = MediaRepository.getInstance(context);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        repository.start();
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    @Override protected void onDetachedFromWindow() {
        handler.removeCallbacks(pollTask);
        handler.removeCallbacks(scrollRunnable);
        if (lineAnimator != null) lineAnimator.cancel();
        super.onDetachedFromWindow();
    }

    /** 回到桌面时立即按当前曲目与进度重画 */
    public void refresh() {
        updateTrack(repository.track);
        refreshPosition(this);
        invalidate();
    }

    /** 换歌（歌名|歌手|时长变化）时清空并在后台取词，结果经 UiTask 28 回到本视图 */
    public void updateTrack(TrackInfo t) {
        boolean has = t != null && t.title != null && !t.title.isEmpty();
        String key = has ? t.title + "|" + t.artist + "|" + t.duration : "";
        // An unchanged key returns at once, so repeated refresh calls for the same song do nothing
        // here.
        if (key.equals(songKey)) return;
        songKey = key;
        final int sid = ++sessionId;
        handler.removeCallbacks(scrollRunnable);
        lines = new ArrayList<>();
        hintText = "";
        // The static fields are reset as well, so readers do not keep the previous song's line.
        currentLine = -1; lineIndex = -1; centerLabel = ""; lineDuration = 0;
        // With an empty list this gives zero-length arrays, so drawing falls back to subtitle or
        // hint.
        relayout(this);
        if (IslandManager.instance != null) IslandManager.instance.refresh();
        if (!has) { invalidate(); return; }
        // The 600 ms delay keeps a fast fetch from flashing the hint; the removeCallbacks above
        // drops a hint still pending from the previous song.
        handler.postDelayed(scrollRunnable, 600L);
        final Context app = getContext().getApplicationContext();
        final String title = t.title, artist = t.artist == null ? "" : t.artist;
        final int durSec = t.duration > 0 ? (int) (t.duration / 1000) : 0;
        new Thread(() -> {
            ArrayList<String> out = new ArrayList<>();
            for (Object o : LyricsFetcher.fetchLyricsSafely(durSec, app, title, artist)) {
                LyricLine l = (LyricLine) o;
                // Rebuilds "[time]text" strings that relayout later parses back.
                out.add(LyricUtils.formatTime(l.startTime) + l.text);
            }
            // Carries the sid taken when this fetch began, not the current sessionId.
            handler.post(new UiTask(new IslandRequest(this, sid, iconRes), out, 28));
        }, "xp-desktop-lyric").start();
    }

    /** lines → times/texts */
    public static void relayout(DesktopLyricView v) {
        // A null list is treated as empty.
        int n = v.lines == null ? 0 : v.lines.size();
        v.times = new long[n];
        v.texts = new String[n];
        for (int i = 0; i < n; i++) {
            String s = v.lines.get(i);
            // E.g. "[01:23.45]Hi" gives end 9 and tag "01:23.45", so ms = 1×60000 +
            // round(23.45×1000) = 83450 and the text is "Hi". Without ']' the substring throws, so
            // ms stays 0 and the whole string is the text.
            int end = s.indexOf(']');
            long ms = 0;
            try {
                String tag = s.substring(1, end);
                int colon = tag.indexOf(':');
                ms = Long.parseLong(tag.substring(0, colon)) * 60000L
                        + Math.round(Double.parseDouble(tag.substring(colon + 1)) * 1000d);
            } catch (Throwable ignored) {}
            v.times[i] = ms;
            v.texts[i] = end >= 0 ? s.substring(end + 1) : s;
        }
    }

    /** 按播放进度定位当前行（灵动岛跟着刷新）；换行时从下方淡入 */
    public static void refreshPosition(DesktopLyricView v) {
        if (v.times.length == 0) {
            if (v.currentLine != -1) {
                v.currentLine = -1; lineIndex = -1; centerLabel = ""; lineDuration = 0;
                if (IslandManager.instance != null) IslandManager.instance.refresh();
            }
            return;
        }
        long pos = MediaRepository.computePosition(v.repository.track);
        int idx = -1;
        // Expects ascending times and stops at the first later one; a position before the first
        // line leaves idx at -1.
        for (int i = 0; i < v.times.length && v.times[i] <= pos; i++) idx = i;
        // The same line as before skips the island refresh and the animation.
        if (idx == v.currentLine) return;
        v.currentLine = idx;
        lineIndex = idx;
        centerLabel = idx >= 0 ? v.texts[idx] : "";
        if (IslandManager.instance != null) IslandManager.instance.refresh();
        // The gap to the next line, e.g. 87000 − 83450 = 3550 ms; the last line gets 0.
        lineDuration = idx >= 0 && idx + 1 < v.times.length ? v.times[idx + 1] - v.times[idx] : 0;
        if (v.lineAnimator != null) v.lineAnimator.cancel();
        v.lineAnimator = ValueAnimator.ofFloat(0f, 1f);
        v.lineAnimator.setDuration(280);
        v.lineAnimator.setInterpolator(new DecelerateInterpolator());
        v.lineAnimator.addUpdateListener(new ValueUpdateListener(v, 4));
        v.lineAnimator.start();
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Falls back from the current line to subtitle, then to hintText.
        String text = currentLine >= 0 && currentLine < texts.length ? texts[currentLine]
                : (subtitle.length() > 0 ? subtitle : hintText);
        if (text == null || text.isEmpty()) return;
        paint.setTextSize(h * 0.42f);
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, progress))));
        // At progress 0 the text is fully transparent and 0.4×h below center; it rises and fades
        // in as progress reaches 1.
        scrollOffset = (1f - progress) * h * 0.4f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent centers the glyphs
        // vertically.
        float y = h / 2f - (fm.ascent + fm.descent) / 2f + scrollOffset;
        // Width w − h leaves h/2 on each side, e.g. w 600 and h 40 give 560 px before ellipsizing.
        CharSequence t = TextUtils.ellipsize(text, paint, w - h, TextUtils.TruncateAt.END);
        canvas.drawText(t.toString(), w / 2f, y, paint);
    }
}
