package albumart;

import android.graphics.Bitmap;

/** 专辑封面获取完成回调 (需主线程执行、可为 null 表示未找到) */
public interface BitmapCallback {

	/** 封面位图已获取 (主线程入口) */
	void onBitmapReady(Bitmap bitmap);
}
