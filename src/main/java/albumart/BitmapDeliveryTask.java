/*
 * Carries a cover result onto the main handler and passes it to the callback. AlbumArtTask posts
 * mode 0 for cache hits and 1 otherwise, and both branches make the same onBitmapReady call with a
 * possibly null bitmap.
 */
package albumart;

import android.graphics.Bitmap;

/** 主线程交付封面位图 (Java 7 SAM) */
public final class BitmapDeliveryTask implements Runnable {

	public final int mode;

	public final BitmapCallback callback;

	public final Bitmap bitmap;

	/** 交付位图, 可为 null 表示未找到 */
	public BitmapDeliveryTask(BitmapCallback callback, Bitmap bitmap, int mode) {
		this.mode = mode;
		this.callback = callback;
		this.bitmap = bitmap;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
				callback.onBitmapReady(bitmap);
				return;
			}
			default: {
				callback.onBitmapReady(bitmap);
				return;
			}
		}
	}
}
