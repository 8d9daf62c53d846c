/*
 * Static entry point that queues album-art lookups on a single-thread executor; each call takes a
 * new token from AlbumArtCache.currentToken, so a running task can tell that a newer request has
 * replaced it.
 */
package media;

import albumart.AlbumArtCache;
import albumart.AlbumArtTask;
import albumart.AlbumArtThreadFactory;
import albumart.BitmapCallback;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 封面查找入口：新请求作废旧请求（currentToken），在 xp-albumart 线程里依次查缓存与各来源。 */
public final class AlbumArtLoader {

    /**
     * One thread, so tasks run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new AlbumArtThreadFactory());

    private AlbumArtLoader() {}

    /** 结果（可为 null）在主线程交给 cb */
    public static void load(Context ctx, String artist, String title, int durSec, String artUri, Bitmap art,
                            BitmapCallback cb) {
        long token;
        // Incremented under the AlbumArtCache class lock, so concurrent calls get distinct tokens.
        synchronized (AlbumArtCache.class) {
            token = ++AlbumArtCache.currentToken;
        }
        // Null title and artist become empty strings; the task constructor takes title before
        // artist.
        executor.execute(new AlbumArtTask(ctx.getApplicationContext(), title == null ? "" : title,
                artist == null ? "" : artist, durSec, cb, artUri, token, art));
    }
}
