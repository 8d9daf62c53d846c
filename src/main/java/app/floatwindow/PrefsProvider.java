/*
 * Reads the wallpaper settings from launcher_prefs and drives the desktop. apply plays the saved
 * video if that path is an existing file; otherwise it shows the image pager at the saved index,
 * then starts or stops the carousel. Carousel steps go through the main-thread handler as
 * WallpaperTask objects. advanceSlideshow moves to the next page only after the configured
 * interval has passed since lastSwitch, and refresh saves the current page and resets that timer.
 * Page indices 0–5 are the built-ins and 6 onward are custom images; release drops all posted
 * work.
 */
package app.floatwindow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.R;
import com.welrerio.launcher.ui.WallpaperPager;
import com.welrerio.launcher.wallpaper.VideoWallpaperView;

import java.io.File;
import java.util.ArrayList;

import app.launcher.LogUtil;

/**
 * 桌面壁纸：设置都在 launcher_prefs（wallpaper_index、bg_image_uri、video_wallpaper_uri、轮播开关与间隔）。
 * 一个实例驱动桌面的图片翻页与视频壁纸：有视频就放视频，否则按设置翻到那一页；开着轮播时按间隔换下一页。
 */
public final class PrefsProvider {
    /** 轮播间隔：30 秒、1 分钟、5 分钟（与设置页的选项同序）。 */
    public static final long[] carouselIntervals = {30_000L, 60_000L, 300_000L};
    /** 六张内置壁纸（第 0–5 页）。 */
    public static final int[] BUILTIN_WALLPAPERS = {R.drawable.wp_builtin_1, R.drawable.wp_builtin_2, R.drawable.wp_builtin_3,
            R.drawable.wp_builtin_4, R.drawable.wp_builtin_5, R.drawable.wp_builtin_6};

    public final LauncherActivity activity;
    public final WallpaperPager pager;
    public final VideoWallpaperView videoView;
    /**
     * Carousel and brightness tasks are all posted here, so release can cancel every one of them
     * with removeCallbacksAndMessages(null).
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a carousel chain has been started. apply checks it so repeated calls do not post
     * a second chain.
     */
    public volatile boolean rotating;
    public volatile long lastActiveTime;
    /**
     * Path of the video now playing, empty when none. apply compares against it so it does not
     * restart the same file.
     */
    public String videoPath = "";
    public String currentPath = "";
    public boolean isDark;
    public Runnable onBrightnessChanged;
    /** 壁纸铺好前盖在上面的一层（可为空），WallpaperTask 2 把它收起。 */
    public View coverView;
    /**
     * Uptime of the last page change, manual or automatic. advanceSlideshow measures the interval
     * from here.
     */
    private long lastSwitch;

    public PrefsProvider(LauncherActivity activity, WallpaperPager pager, VideoWallpaperView videoView) {
        this.activity = activity;
        this.pager = pager;
        this.videoView = videoView;
    }

    public static SharedPreferences getPrefs(Context ctx) {
        // Goes through the application context, so any Context passed reads the same preferences
        // file.
        return ctx.getApplicationContext().getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE);
    }

    /** 按设置铺壁纸：视频优先，否则图片页；再按轮播开关起停轮播。 */
    public void apply() {
        SharedPreferences sp = getPrefs(activity);
        String video = sp.getString("video_wallpaper_uri", "");
        // The video wins only while the stored path is still an existing file. A deleted video
        // falls through to the image branch.
        if (video.length() > 0 && new File(video).isFile()) {
            if (pager != null) pager.setVisibility(View.GONE);
            if (videoView != null) {
                videoView.setVisibility(View.VISIBLE);
                if (!video.equals(videoPath)) videoView.play(video);
            }
            videoPath = video;
            currentPath = video;
            // The brightness check is scheduled only for video wallpapers, starting at attempt 0.
            scheduleBrightnessCheck(0);
        } else {
            // Stops playback only if a video was playing, which is known from a non-empty
            // videoPath.
            if (videoView != null && videoPath.length() > 0) videoView.stop();
            if (videoView != null) videoView.setVisibility(View.GONE);
            videoPath = "";
            if (pager != null) {
                pager.setVisibility(View.VISIBLE);
                pager.setup(FloatWindowUtils.listExistingWallpapers(activity));
                // A negative stored index is clamped to page 0.
                pager.showPage(Math.max(0, sp.getInt("wallpaper_index", 0)));
                currentPath = sp.getString("bg_image_uri", "");
            }
        }
        // The carousel never runs while a video wallpaper is active.
        boolean carousel = sp.getBoolean("wallpaper_carousel", false) && videoPath.length() == 0;
        // A new chain is posted only when none is marked running. Clearing rotating in the else
        // branch lets a later apply start a fresh one.
        if (carousel && !rotating) {
            rotating = true;
            // Setting lastSwitch before the first step means the first automatic change waits a
            // full interval.
            lastSwitch = SystemClock.uptimeMillis();
            handler.post(new WallpaperTask(this, 0));
        } else if (!carousel) {
            rotating = false;
        }
    }

    /** 翻页后记下当前页；手动翻页后轮播再等一个完整间隔。 */
    public void refresh() {
        if (pager == null) return;
        lastSwitch = SystemClock.uptimeMillis();
        // Only custom pages (index 6 and up) store an image path. Built-in pages save an empty
        // bg_image_uri, which describeWallpaper reads as a built-in.
        getPrefs(activity).edit().putInt("wallpaper_index", pager.currentPage)
                .putString("bg_image_uri", pager.currentPage >= 6 && pager.pathAt(pager.currentPage) != null ? pager.pathAt(pager.currentPage) : "").apply();
    }

    public void release() {
        rotating = false;
        handler.removeCallbacksAndMessages(null);
        if (videoView != null) videoView.stop();
    }

    /** 视频壁纸的明暗：稍后取一帧判断（MultiTaskRunnable 0，取不到帧时最多再试 6 次）。 */
    public void scheduleBrightnessCheck(int attempt) {
        handler.postDelayed(new MultiTaskRunnable(this, attempt, 0), 800L);
    }

    /** 轮播一步：到了间隔就翻到下一页。 */
    public static void advanceSlideshow(PrefsProvider p) {
        long now = SystemClock.uptimeMillis();
        // Returns early with no pager, with one page or fewer, or before the interval is up. For
        // example, with a 60 000 ms interval and 45 000 ms elapsed, nothing changes.
        if (p.pager == null || p.pager.pageCount() <= 1 || now - p.lastSwitch < getCarouselInterval(p.activity)) return;
        p.lastSwitch = now;
        // Wraps around: with 8 pages, page 7 advances to page 0.
        p.pager.showPage((p.pager.currentPage + 1) % p.pager.pageCount());
        // Saves the new page and resets lastSwitch again.
        p.refresh();
    }

    /** 缩略图平均亮度低于一半算暗。 */
    public static boolean isDarkBitmap(Bitmap b) {
        long sum = 0;
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                // Integer luma using 0.299/0.587/0.114 weights. Pure red 0xff0000 gives
                // 299*255/1000 = 76.
                sum += (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
                n++;
            }
        // An empty bitmap (n = 0) counts as not dark. Otherwise it is dark when the mean luma is
        // below 128.
        return n > 0 && sum / n < 128;
    }

    /** 重置壁纸：回到第一张内置壁纸，清空视频壁纸和全部自定义图片壁纸（本机目录里的副本一并删掉）。 */
    public static void clearPrefs(Context ctx) {
        File dir = ctx.getFilesDir();
        for (String path : FloatWindowUtils.loadCustomWallpaperList(ctx)) {
            File f = new File(path);
            // Deletes only copies that sit directly in the app's files directory. Paths elsewhere
            // are only dropped from the list.
            if (dir.equals(f.getParentFile())) f.delete();
        }
        new File(dir, "video_wallpaper.mp4").delete();
        FloatWindowUtils.saveCustomWallpaperList(ctx, new ArrayList<>());
        // With these keys removed, getInt defaults the index to 0, the first built-in wallpaper.
        getPrefs(ctx).edit().remove("wallpaper_index").remove("bg_image_uri").remove("video_wallpaper_uri").apply();
    }

    public static long getCarouselInterval(Context ctx) {
        // Falls back to carouselIntervals[1], 60 s, when nothing is stored.
        return getPrefs(ctx).getLong("wallpaper_carousel_interval", carouselIntervals[1]);
    }

    /** 设置页显示的当前壁纸。 */
    public static String describeWallpaper(Context ctx) {
        SharedPreferences sp = getPrefs(ctx);
        String video = sp.getString("video_wallpaper_uri", "");
        if (video.length() > 0) return "视频壁纸：" + new File(video).getName();
        String image = sp.getString("bg_image_uri", "");
        if (image.length() > 0) return "本地图片：" + new File(image).getName();
        // The built-in index is clamped to 0–5 and shown 1-based, so a stored 0 reads as 内置壁纸 1.
        return "内置壁纸 " + (Math.max(0, Math.min(5, sp.getInt("wallpaper_index", 0))) + 1);
    }

    /** 把一张自定义壁纸设为当前（登记进列表，翻到它那一页）。 */
    public static void setCurrentWallpaper(Context ctx, String path) {
        int index = FloatWindowUtils.registerWallpaperIndex(ctx, path);
        getPrefs(ctx).edit().putString("bg_image_uri", path).putString("video_wallpaper_uri", "")
                .putInt("wallpaper_index", 6 + Math.max(0, index)).apply();
        LogUtil.info(new StringBuilder("当前壁纸 → "), path, "XpWall");
    }
}
