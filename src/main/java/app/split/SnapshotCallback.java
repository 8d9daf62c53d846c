/*
 * Receives the PixelCopy result for a snapshot bitmap and installs it as the underlay wallpaper at
 * the given offset.
 */
package app.split;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.View;

public final class SnapshotCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final Bitmap bitmap;
    public final int[] rect;
    public final View view;

    /**
     * offset must hold at least two ints, x then y; appContext is not stored.
     */
    public SnapshotCallback(Context appContext, Bitmap bitmap, int[] offset, View view) {
        this.bitmap = bitmap;
        this.rect = offset;
        this.view = view;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        // 截屏成功直接作底图；失败则用 View.draw 兜底
        Bitmap snap = this.bitmap;
        int[] off = this.rect;
        // 0 is PixelCopy.SUCCESS. On any other code the same bitmap is redrawn from view,
        // overwriting the failed copy.
        if (result == 0) {
            PlateState.setWallpaper(snap, off[0], off[1]);
        } else {
            PlateState.captureDesktop(this.view, snap, off[0], off[1]);
        }
    }
}
