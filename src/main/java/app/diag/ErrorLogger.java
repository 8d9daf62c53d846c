/*
 * Writes error lines to the Android log and appends them to size-capped files. Every file append
 * goes through one class-synchronized method, which halves a file past 256 KB before writing. The
 * three log methods reach the app log through toAppLog, which needs a context captured by an
 * earlier appendLog or the current application. saveCrash writes the same text to the internal
 * copy and, when an external directory exists, to the external copy as well.
 */
package app.diag;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 错误记录：打到 android.util.Log，并落两份文件——应用运行日志 app_log.txt（工作日志/诊断读它）
 * 和崩溃文件 crash_log.txt（内部目录与外部目录各一份，诊断取较长的一份）。
 */
public final class ErrorLogger {
    public static final String APP_LOG = "app_log.txt";
    public static final String CRASH_LOG = "crash_log.txt";
    /** 单个文件超过这个大小时只留后一半。 */
    static final int MAX_BYTES = 256 * 1024;

    /** 第一次写文件时记下的应用上下文，供不带 Context 的记录方法落盘。 */
    static volatile Context appContext;

    private ErrorLogger() {}

    /** 追加一段到应用运行日志（带时间戳）。 */
    public static void appendLog(Context ctx, String text) {
        if (ctx == null || text == null) return;
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        appContext = app;
        String stamp = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        // A newline is added only when the text lacks one, so each entry ends with a line break.
        append(new File(app.getFilesDir(), APP_LOG), stamp + " " + text + (text.endsWith("\n") ? "" : "\n"));
    }

    /** 崩溃文字写进内部与外部目录的 crash_log.txt。 */
    public static void saveCrash(Context ctx, String text) {
        if (ctx == null || text == null) return;
        append(new File(ctx.getFilesDir(), CRASH_LOG), text);
        try {
            File ext = ctx.getExternalFilesDir(null);
            if (ext != null) append(new File(ext, CRASH_LOG), text);
        } catch (Throwable t) {
            Log.w("XpCrash", "外部崩溃文件写入失败: " + t);
        }
    }

    /** (异常, 前缀, 标签)：错误级，同时进运行日志。 */
    public static void log(Throwable t, StringBuilder prefix, String tag) {
        // append changes the caller's builder, so the prefix passed in also ends up holding the
        // whole line.
        String line = prefix.append(t).toString();
        Log.e(tag, line, t);
        toAppLog(tag, line);
    }

    /** (文字, 异常, 标签)：错误级，同时进运行日志。 */
    public static void logError(String msg, Throwable t, String tag) {
        Log.e(tag, msg + t, t);
        toAppLog(tag, msg + t);
    }

    /** (前缀, 原因, 标签)：把原因接在前缀后记一行，同时进运行日志。 */
    public static void logWithReason(StringBuilder prefix, String reason, String tag) {
        String line = prefix.append(reason).toString();
        Log.w(tag, line);
        toAppLog(tag, line);
    }

    static void toAppLog(String tag, String line) {
        Context app = appContext;
        // Falls back to the current application when appendLog has not run yet. If neither is
        // available, the line goes only to the Android log.
        if (app == null) app = android.app.ActivityThread.currentApplication();
        if (app != null) appendLog(app, "[" + tag + "] " + line);
    }

    static synchronized void append(File f, String text) {
        try {
            File dir = f.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            // Trimming happens before the write, so a file can exceed 256 KB by one entry until
            // the next append.
            if (f.length() > MAX_BYTES) trim(f);
            FileOutputStream out = new FileOutputStream(f, true);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Throwable t) {
            // Errors are only logged here, so callers never see a failed write.
            Log.w("XpCrash", "写 " + f.getName() + " 失败: " + t);
        }
    }

    /** 只留文件后一半，从下一行起。 */
    static void trim(File f) throws java.io.IOException {
        byte[] tail;
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            // Keeps length/2 bytes from the end. A 300000-byte file keeps its last 150000 bytes
            // before the cut to the next line.
            long keep = raf.length() / 2;
            raf.seek(raf.length() - keep);
            tail = new byte[(int) keep];
            raf.readFully(tail);
        } finally {
            raf.close();
        }
        int start = 0;
        while (start < tail.length && tail[start] != '\n') start++;
        FileOutputStream out = new FileOutputStream(f, false);
        try {
            // If the tail holds no newline, start equals its length and the file is left empty.
            out.write(tail, Math.min(start + 1, tail.length), tail.length - Math.min(start + 1, tail.length));
        } finally {
            out.close();
        }
    }
}
