/*
 * Mirrors the main screen onto another display. start turns a screen-capture grant into a
 * MediaProjection and opens a Presentation on the target display that holds a SurfaceView. Once
 * that surface exists, it creates an auto-mirroring virtual display, sized to the main screen,
 * that renders into the surface. The static fields hold a single session, so start first tears
 * down any previous one through stop. The projection's onStop callback and the failure paths also
 * end in stop.
 */
package app.labels;

import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * 同显：把主屏画面镜像到副驾屏（1）或仪表屏（2）。
 * 录屏授权（MediaProjection）把主屏画进目标屏上一个 Presentation 的 Surface。
 */
public abstract class SameScreen {
    static final String TAG = "XpMirror";
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Read from other threads, hence volatile. A successful start sets active and displayId only
     * after the Presentation has shown; a failed one leaves them as stop set them.
     */
    public static volatile boolean active;
    public static volatile int displayId = -1;
    /**
     * The session's parts: at most one of each exists, and stop clears all three.
     */
    static MediaProjection projection;
    static VirtualDisplay virtualDisplay;
    static Presentation presentation;

    /** 拿到录屏授权后开始同显；目标屏不在或授权无效时返回 false。必须在主线程调用。 */
    public static boolean start(Context ctx, int resultCode, Intent data, int target) {
        // Tears down any earlier session first, so its virtual display and projection are not left
        // running.
        stop();
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        // target is a system display id passed straight to DisplayManager. An unknown id aborts
        // before the capture grant is used.
        Display display = dm == null ? null : dm.getDisplay(target);
        if (display == null) {
            Log.w(TAG, "同显失败：display=" + target + " 不存在");
            return false;
        }
        MediaProjectionManager mpm = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection mp = null;
        try {
            // A missing manager, a missing intent and an exception from getMediaProjection all end
            // in null and a false return.
            mp = mpm == null || data == null ? null : mpm.getMediaProjection(resultCode, data);
        } catch (Throwable t) {
            Log.w(TAG, "同显失败：取录屏授权 " + t);
        }
        if (mp == null) return false;
        projection = mp;
        final MediaProjection own = mp;
        // 系统收回授权时一起收掉
        mp.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Posted to the main thread and checked against own, so a stop from an older
                // projection cannot tear down a newer session. stop() nulls projection before
                // calling mp.stop(), so the callback that call triggers finds no match.
                MAIN.post(() -> { if (projection == own) stop(); });
            }
        }, MAIN);

        DisplayMetrics main = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(main);
        Presentation p = new Presentation(app, display);
        // From API 26 on, the Presentation window is switched to the overlay type, because it is
        // built from an application context rather than an Activity.
        if (Build.VERSION.SDK_INT >= 26) p.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        // The view is created with the Presentation's context, so it belongs to the target
        // display.
        SurfaceView surface = new SurfaceView(p.getContext());
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (projection == null) return;
                // When the surface is recreated, the existing virtual display is pointed at the
                // new surface rather than creating a second one.
                if (virtualDisplay != null) { virtualDisplay.setSurface(holder.getSurface()); return; }
                try {
                    virtualDisplay = projection.createVirtualDisplay("xp-same-screen", main.widthPixels, main.heightPixels,
                            main.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, holder.getSurface(), null, null);
                } catch (Throwable t) {
                    // 系统不让录屏（如缺前台服务）：同显作罢
                    Log.w(TAG, "同显失败：建不了镜像 " + t);
                    stop();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Detaches the virtual display from the dying surface but keeps it, so
                // surfaceCreated can reattach it.
                if (virtualDisplay != null) virtualDisplay.setSurface(null);
            }
        });
        p.setContentView(surface);
        try {
            // Attaching the window to the target display happens here and can fail. The projection
            // is already live by then, so stop releases it.
            p.show();
        } catch (Throwable t) {
            Log.w(TAG, "同显失败：目标屏挂不上窗口 " + t);
            stop();
            return false;
        }
        presentation = p;
        displayId = target;
        active = true;
        Log.i(TAG, "同显开始 display=" + target + " " + main.widthPixels + "x" + main.heightPixels);
        return true;
    }

    /** 收掉同显：镜像、投影授权和目标屏上的窗口。 */
    public static void stop() {
        // Each field is copied out and nulled before it is released, so a re-entrant call finds
        // nothing left to free. The was flag limits the log to stops of an active session.
        boolean was = active;
        active = false;
        displayId = -1;
        VirtualDisplay vd = virtualDisplay;
        virtualDisplay = null;
        if (vd != null) vd.release();
        MediaProjection mp = projection;
        projection = null;
        if (mp != null) {
            try { mp.stop(); } catch (Throwable ignored) {}
        }
        Presentation p = presentation;
        presentation = null;
        if (p != null) {
            try { p.dismiss(); } catch (Throwable ignored) {}
        }
        if (was) Log.i(TAG, "同显已停止");
    }
}
