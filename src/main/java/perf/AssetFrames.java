package perf;

import android.graphics.Bitmap;

/**
 * 车顶视图的 7 帧素材（assets 里的 PNG，开机由 BackgroundTask2 28 在后台解码）。frames 和
 * frameData 在 lock 下一起发布，loading 变 false 时 notifyAll；缺的帧留 null。
 * frameData 是第 0 帧里车身（不透明像素）的范围，按宽高的比例：左、上、右、下。
 */
public final class AssetFrames {
    public static final String[] framePaths = {
            "cartop/frame_0.png", "cartop/frame_1.png", "cartop/frame_2.png", "cartop/frame_3.png",
            "cartop/frame_4.png", "cartop/frame_5.png", "cartop/frame_6.png"};
    public static final Object lock = new Object();
    public static Bitmap[] frames;
    public static float[] frameData;
    public static boolean loading = true;

    /** 第 0 帧不透明像素的外接框（比例）；没有这一帧或全透明时为 null。 */
    public static float[] computeFrameData(Bitmap frame) {
        if (frame == null) return null;
        int w = frame.getWidth(), h = frame.getHeight();
        int[] px = new int[w * h];
        frame.getPixels(px, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((px[y * w + x] >>> 24) < 16) continue;
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        }
        if (right < 0) return null;
        return new float[]{left / (float) w, top / (float) h, (right + 1) / (float) w, (bottom + 1) / (float) h};
    }
}
