/*
 * Offers many interchangeable entry points that reduce to three shapes, each logged through
 * android.util.Log: message plus throwable, builder prefix plus throwable, and builder prefix plus
 * tail. Methods in one group behave the same apart from their name and level: error, warning, info
 * or debug. The string helpers only build text and never log.
 */
package app.launcher;

import android.util.Log;

/**
 * 统一日志与拼串小工具：调用方传 (文字, 异常, 标签) 或 (异常, 前缀, 标签) 或 (前缀, 内容, 标签)，
 * 都落到 android.util.Log；拼串方法只拼不记。
 */
public final class LogUtil {
    private LogUtil() {}

    // ---- (文字, 异常, 标签)：错误级 ----

    public static void logError(String msg, Throwable t, String tag) { Log.e(tag, msg + t, t); }

    /**
     * The message is msg followed by t.toString(), for example "save failed: java.io.IOException:
     * disk full". The throwable is also passed, so its stack trace is logged; a null t prints as
     * "null".
     */
    public static void logFailure(String msg, Throwable t, String tag) { Log.e(tag, msg + t, t); }

    public static void logThrowable(String msg, Throwable t, String tag) { Log.e(tag, msg + t, t); }

    public static void error(String msg, Throwable t, String tag) { Log.e(tag, msg + t, t); }

    public static void e(String msg, Throwable t, String tag) { Log.e(tag, msg + t, t); }

    public static void report(String msg, Throwable t, String tag) { Log.e(tag, msg + t, t); }

    // ---- (文字, 异常, 标签)：警告级 ----

    public static void logWarning(String msg, Throwable t, String tag) { Log.w(tag, msg + t, t); }

    /**
     * Same concatenation as the error group, but at warning level.
     */
    public static void logWarn(String msg, Throwable t, String tag) { Log.w(tag, msg + t, t); }

    // ---- (异常, 前缀, 标签)：前缀后接异常文字 ----

    public static void logError(Throwable t, StringBuilder prefix, String tag) { Log.e(tag, prefix.append(t).toString(), t); }

    /**
     * These append to the caller's StringBuilder, so the prefix keeps the exception text
     * afterwards. Reusing the same builder repeats the suffix.
     */
    public static void logThrowable(Throwable t, StringBuilder prefix, String tag) { Log.e(tag, prefix.append(t).toString(), t); }

    public static void logWithPrefix(Throwable t, StringBuilder prefix, String tag) { Log.e(tag, prefix.append(t).toString(), t); }

    public static void logErrorWithPrefix(Throwable t, StringBuilder prefix, String tag) { Log.e(tag, prefix.append(t).toString(), t); }

    public static void reportWithBuilder(Throwable t, StringBuilder prefix, String tag) { Log.e(tag, prefix.append(t).toString(), t); }

    public static void appendError(Throwable t, StringBuilder prefix, String tag) { Log.e(tag, prefix.append(t).toString(), t); }

    public static void appendAndLog(Throwable t, StringBuilder prefix, String tag) { Log.e(tag, prefix.append(t).toString(), t); }

    /**
     * Warning-level counterpart of the prefix-plus-throwable group.
     */
    public static void logWarning(Throwable t, StringBuilder prefix, String tag) { Log.w(tag, prefix.append(t).toString(), t); }

    // ---- (前缀, 内容, 标签)：信息级 ----

    public static void logAppended(StringBuilder sb, Object tail, String tag) { Log.i(tag, sb.append(tail).toString()); }

    /**
     * The tail goes through StringBuilder.append(Object), so null appends "null". The caller's
     * builder is mutated.
     */
    public static void logAppend(StringBuilder sb, Object tail, String tag) { Log.i(tag, sb.append(tail).toString()); }

    public static void appendAndLog(StringBuilder sb, Object tail, String tag) { Log.i(tag, sb.append(tail).toString()); }

    public static void logInfo(StringBuilder sb, Object tail, String tag) { Log.i(tag, sb.append(tail).toString()); }

    public static void info(StringBuilder sb, Object tail, String tag) { Log.i(tag, sb.append(tail).toString()); }

    public static void log(StringBuilder sb, Object tail, String tag) { Log.i(tag, sb.append(tail).toString()); }

    /**
     * The only method that logs at debug level.
     */
    public static void debug(StringBuilder sb, Object tail, String tag) { Log.d(tag, sb.append(tail).toString()); }

    // ---- 拼串 ----

    /** sb + mid + tail 的文字。 */
    public static String concat(StringBuilder sb, Object mid, String tail) { return sb.append(mid).append(tail).toString(); }

    /** head + mid + tail，留作继续 append。 */
    public static StringBuilder concat(String head, Object mid, String tail) { return new StringBuilder(head).append(mid).append(tail); }

    /**
     * Returns a fresh builder so callers can keep appending before they log.
     */
    public static StringBuilder concatBuilder(String head, Object mid, String tail) { return new StringBuilder(head).append(mid).append(tail); }

    public static StringBuilder wrapBuilder(String head, Object mid, String tail) { return new StringBuilder(head).append(mid).append(tail); }

    public static StringBuilder startLine(String head, Object mid, String tail) { return new StringBuilder(head).append(mid).append(tail); }

    /**
     * Plain string concatenation; a null mid shows up as "null" in the text.
     */
    public static String wrap(String head, Object mid, String tail) { return head + mid + tail; }

    public static String buildLog(String head, Object mid, String tail) { return head + mid + tail; }

    /**
     * Same as the first concat overload, including the mutation of sb.
     */
    public static String joinTagged(StringBuilder sb, Object mid, String tail) { return sb.append(mid).append(tail).toString(); }

    /** 颜色分量插值：a * f + b，取整。 */
    public static int mulAdd(int a, float f, float b) { return (int) (a * f + b); }
}
