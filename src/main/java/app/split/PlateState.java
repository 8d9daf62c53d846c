/*
 * Holds static state shared by the split underlay: the window manager, its layout params, the
 * attached PlateView, and the wallpaper bitmap with its offset. New bitmaps arrive through
 * setWallpaper, which recycles the previous one and asks the view to redraw.
 */
package app.split;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import app.launcher.LogUtil;

public abstract class PlateState {
    static final String TAG = "XpSplitPlate";
    public static WindowManager.LayoutParams layoutParams;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static PlateView plateView;
    public static Bitmap wallpaper;
    public static int offsetX;
    public static int offsetY;
    public static WindowManager windowManager;
    public static Context appContext;

    /**
     * Draws target into target2 in software, then installs it; if anything throws, the error is
     * logged and the current wallpaper stays.
     */
    public static void captureDesktop(View target, Bitmap target2, int i, int i2) {
        try {
            Canvas canvas = new Canvas(target2);
            target.draw(canvas);
            setWallpaper(target2, i, i2);
        } catch (Throwable t) {
            LogUtil.logError(t, new StringBuilder("桌面快照失败: "), TAG);
        }
    }

    /**
     * Takes ownership of bitmap and recycles the old one, which is why PlateView checks
     * isRecycled. The offsets give the bitmap point shown at screen (0,0).
     */
    public static void setWallpaper(Bitmap bitmap, int i, int i2) {
        if (wallpaper != null) wallpaper.recycle();
        wallpaper = bitmap;
        offsetX = i;
        offsetY = i2;
        Log.i(TAG, "底图 " + bitmap.getWidth() + "x" + bitmap.getHeight() + " @(" + i + "," + i2 + ")");
        if (plateView != null) plateView.invalidate();
    }
}
