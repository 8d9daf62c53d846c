/*
 * Logs a cover lookup result: the bitmap's width and height when one is found, or a not-found
 * message when the callback receives null.
 */
package adbwifi;

import albumart.BitmapCallback;

import android.graphics.Bitmap;
import android.util.Log;

/** CAR_CONTROL what=albumart 探针：只记录封面查找结果。 */
public final class AlbumArtCallback implements BitmapCallback {
    @Override public void onBitmapReady(Bitmap bitmap) {
        Log.i("XpControl", bitmap == null ? "albumart probe: 未找到封面"
                : "albumart probe: 封面 " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
