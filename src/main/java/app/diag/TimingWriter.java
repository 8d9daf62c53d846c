/*
 * Appends one name=milliseconds line to a file in app storage for LinkTimings. The write is
 * skipped when the generation captured at queue time no longer matches the current one.
 */
package app.diag;

import android.content.Context;

import app.launcher.LogUtil;

/**
 * 把一条耗时追加写入 link_timings.txt；代次已变化时丢弃。
 */
public final class TimingWriter implements Runnable {
    public final long generation;
    /**
     * Hold context for timing write
     */
    public final Context context;
    public final long elapsedMs;
    public final String key;
    public TimingWriter(long generation, Context context, String key, long elapsedMs) {
        this.generation = generation;
        this.context = context;
        this.key = key;
        this.elapsedMs = elapsedMs;
    }
    @Override
    public final void run() {
        // If the generation has changed since queueing, this value is dropped without touching the
        // file.
        if (LinkTimings.generation.get() != this.generation) return;
        Context c = this.context;
        String key = this.key;
        long ms = this.elapsedMs;
        try {
            java.io.File f = new java.io.File(c.getFilesDir(), "link_timings.txt");
            // Once the file passes 64 KiB (65536 bytes) it is deleted, so this append starts a new
            // file that holds only this line.
            if (f.exists() && f.length() > 64 * 1024) f.delete();
            java.io.FileOutputStream fos = new java.io.FileOutputStream(f, true);
            try {
                // This key=ms line format is what DiagTask kind 1 parses back by splitting at the
                // last '='.
                fos.write((key + "=" + ms + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } finally {
                fos.close();
            }
        } catch (Throwable e) {
            LogUtil.logError(e, new StringBuilder("\u8017\u65f6\u843d\u76d8\u5931\u8d25: "), "XpTiming");
        }
    }
}
