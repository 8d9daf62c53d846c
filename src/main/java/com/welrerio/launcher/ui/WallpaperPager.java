/*
 * Pages 0–5 come from PrefsProvider.BUILTIN_WALLPAPERS and later pages from custom file paths.
 * bitmaps and timestamps are parallel lists that setup sizes to pageCount with empty slots.
 * showPage shows a cached bitmap or else records pendingPage, registers the page in pendingLoads
 * and starts a DeferredAction decode thread. Horizontal swipes wider than a sixth of the view wrap
 * around the pages. onDraw centre-crops the current or default bitmap, with an optional slow drift
 * that redraws every 100 ms.
 */
package com.welrerio.launcher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.floatwindow.PrefsProvider;
import app.toast.DeferredAction;

/**
 * 桌面壁纸翻页：第 0–5 页是内置壁纸，后面是自定义图片。页图在工作线程上解码（app.toast.DeferredAction 1），
 * 由 MainTask 3 回到主线程放进 bitmaps；左右划动换页（卡片带所在区域除外），换页后通知 onPageChanged。
 */
public class WallpaperPager extends View {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HashSet<Integer> pendingLoads = new HashSet<>();
    public final ArrayList<Bitmap> bitmaps = new ArrayList<>();
    public final ArrayList<Long> timestamps = new ArrayList<>();
    public Bitmap mainBitmap;
    public Bitmap sideBitmap;
    public Bitmap defaultBitmap;
    public int pendingPage = -1;
    public int currentPage;
    public Runnable onPageReady;
    public boolean loadingCustom;
    private final ArrayList<String> customPaths = new ArrayList<>();
    private Runnable onPageChanged;
    private boolean interactionEnabled = true;
    private List<Rect> excluded = new ArrayList<>();
    private float downX;
    private boolean tracking;

    public WallpaperPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 换一组自定义壁纸：页数为 6 + 自定义张数，旧的页图作废。 */
    public void setup(ArrayList<String> custom) {
        customPaths.clear();
        if (custom != null) customPaths.addAll(custom);
        bitmaps.clear();
        timestamps.clear();
        for (int i = 0; i < pageCount(); i++) {
            bitmaps.add(null);
            timestamps.add(-1L);
        }
        // Keeps currentPage valid when the list shrinks, e.g. page 8 with only 7 pages left
        // becomes 0.
        if (currentPage >= pageCount()) currentPage = 0;
    }

    public int pageCount() {
        return 6 + customPaths.size();
    }

    /** 第 i 页的文件路径；内置壁纸没有路径。 */
    public String pathAt(int i) {
        // Example with two custom paths: pages 6 and 7 map to entries 0 and 1, page 8 gives null.
        return i >= 6 && i - 6 < customPaths.size() ? customPaths.get(i - 6) : null;
    }

    /** 翻到第 i 页：页图已在就直接显示，否则在工作线程上解码，到了再显示。 */
    public void showPage(int i) {
        // Lazily sets up if setup was never called; it passes a copy because setup clears
        // customPaths before adding, and passing the list itself would empty it.
        if (bitmaps.isEmpty()) setup(new ArrayList<>(customPaths));
        // Clamps the request, e.g. −3 becomes 0 and 100 with 8 pages becomes 7.
        currentPage = Math.max(0, Math.min(pageCount() - 1, i));
        Bitmap b = bitmaps.get(currentPage);
        if (b != null) {
            showBitmap(b);
            return;
        }
        pendingPage = currentPage;
        synchronized (pendingLoads) {
            // add returns false if a decode for this page was already requested, so no second
            // thread starts for it.
            if (!pendingLoads.add(currentPage)) return;
        }
        new Thread(new DeferredAction(this, pathAt(currentPage), currentPage, 1), "xp-wall-decode").start();
    }

    public void showBitmap(Bitmap b) {
        mainBitmap = b;
        invalidate();
    }

    /** 解码第 i 页的内置壁纸或自定义图片；越界或文件不在时为 null。 */
    public static Bitmap pageByIndex(WallpaperPager p, int i) {
        // Built-in pages decode from resources on every call, with no cache here.
        if (i >= 0 && i < 6) return BitmapFactory.decodeResource(p.getResources(), PrefsProvider.BUILTIN_WALLPAPERS[i]);
        String path = p.pathAt(i);
        return path == null ? null : pageByName(p, path);
    }

    public static Bitmap pageByName(WallpaperPager p, String path) {
        // A missing file or a path that is not a regular file yields null instead of an exception.
        return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }

    public void setOnPageChanged(Runnable r) {
        onPageChanged = r;
    }

    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
    }

    public void setTouchExcludeRegions(List<Rect> regions) {
        excluded = regions;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!interactionEnabled) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                // Exclusion rects are compared with raw screen coordinates; a hit makes
                // ACTION_DOWN return false, so the view gets no further events for that gesture.
                for (Rect r : excluded) if (r.contains((int) e.getRawX(), (int) e.getRawY())) tracking = false;
                downX = e.getX();
                return tracking;
            case MotionEvent.ACTION_UP:
                if (!tracking) return false;
                tracking = false;
                float dx = e.getX() - downX;
                // Example: width 1200 needs a swipe longer than 200 px; a single page never
                // changes.
                if (Math.abs(dx) > getWidth() / 6f && pageCount() > 1) {
                    // A left swipe adds 1; a right swipe adds pageCount − 1, which is −1 modulo
                    // pageCount without going negative, e.g. page 0 of 8 goes to 7.
                    showPage((currentPage + (dx < 0 ? 1 : pageCount() - 1)) % pageCount());
                    // Runs right after showPage, even when the new page is still decoding.
                    if (onPageChanged != null) onPageChanged.run();
                }
                return true;
            default:
                return tracking;
        }
    }

    /** 居中裁切铺满；开着“静态壁纸视差呼吸效果”（launcher_prefs/dynamic_wallpaper）时放大 4%，取景框在这 4% 里一分钟一圈缓慢漂移。 */
    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b = mainBitmap != null ? mainBitmap : defaultBitmap;
        if (b == null || b.isRecycled()) return;
        // Read on every draw; the preference defaults to true.
        boolean drift = PrefsProvider.getPrefs(getContext()).getBoolean("dynamic_wallpaper", true);
        // Example: view 1920×720, bitmap 1280×720 gives max(1.5, 1.0) = 1.5, times 1.04 = 1.56
        // with drift.
        float scale = Math.max(getWidth() / (float) b.getWidth(), getHeight() / (float) b.getHeight()) * (drift ? 1.04f : 1f);
        float w = b.getWidth() * scale, h = b.getHeight() * scale;
        // t advances 2π for each 60,000 ms of uptime, one full circle a minute.
        double t = SystemClock.uptimeMillis() * 2 * Math.PI / 60_000;
        // The offset reaches 1/50 of the view size, e.g. ±38.4 px on 1920; the 4% over-scale
        // leaves at least 2% margin per side, so edges never show.
        float dx = drift ? (float) Math.sin(t) * getWidth() / 50f : 0f, dy = drift ? (float) Math.cos(t) * getHeight() / 50f : 0f;
        canvas.drawBitmap(b, null, new RectF((getWidth() - w) / 2f + dx, (getHeight() - h) / 2f + dy, (getWidth() + w) / 2f + dx, (getHeight() + h) / 2f + dy), null);
        // Keeps the drift animating at about 10 frames a second, and only while drift is on.
        if (drift) postInvalidateDelayed(100);
    }
}
