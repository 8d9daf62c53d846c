/*
 * Fallback that reads steering-wheel music keys out of logcat: scanLogcat dumps recent log lines
 * filtered to wheelService and feeds each one to handleLogLine. A line becomes prev, next or
 * play_pause only if its timestamp, parsed by parseLogTime, is recent and newer than any line
 * already taken. It must also not lie within 700 ms of an emit in MediaKeyReceiver.EMITS, since
 * such a press counts as already handled by the broadcast path. Accepted commands go to
 * MediaKeyReceiver.dispatchFromLogcat, and lastWheelTime, guarded by lock, keeps repeated dumps
 * from replaying a press.
 */
package app.pritavo;

import android.content.Context;
import android.util.Log;

import app.launcher.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 方控 logcat 兜底：扫 logcat 里的 wheelService 日志，解析出按键。
 */
public abstract class WheelLogcatScanner {
    public static final Object lock = new Object();
    /**
     * Timestamp of the newest accepted line; handleLogLine reads and writes it only under lock.
     */
    public static long lastWheelTime = 0;
    public static volatile boolean started = false;
    /** 兜底线程启动时刻（在 lock 下写入） */
    public static long startedAt = 0;

    /**
     * Matches the month-day and time prefix that threadtime format puts at the start of each line;
     * it carries no year.
     */
    public static final Pattern logTimePattern = Pattern.compile(
            "^(\\d{2}-\\d{2})\\s+(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})");
    /**
     * Captures the key type word and the numeric value that follow wheelService.
     */
    public static final Pattern wheelPattern = Pattern.compile(
            "wheelService\\s+(\\w+)\\s*:\\s*(\\d+)");

    public static void scanLogcat(Context context) {
        Process proc = null;
        BufferedReader reader = null;
        try {
            // -d dumps and exits instead of following, and -t 6000 limits the dump to the last
            // 6000 lines, so each call reads a finite snapshot and returns.
            proc = Runtime.getRuntime().exec(
                    new String[]{"sh", "-c", "logcat -v threadtime -d -t 6000 | grep wheelService"});
            reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                handleLogLine(context, line);
            }
        } catch (Throwable t) {
            Log.w("PritaVo", "方控 logcat dump 失败: " + t);
        } finally {
            closeQuietly(reader);
            // Destroying the process in finally also ends it when reading fails partway.
            if (proc != null) proc.destroy();
        }
    }

    public static void closeQuietly(BufferedReader r) {
        if (r != null) try { r.close(); } catch (Throwable ignored) {}
    }

    public static void handleLogLine(Context context, String line) {
        try {
            // Quick substring check before running the regex.
            if (line.indexOf("wheelService") < 0) return;

            Matcher m = wheelPattern.matcher(line);
            if (!m.find()) return;

            String type = m.group(1);
            String val = m.group(2);

            if (!"music".equals(type)) return;

            String command;
            if ("1".equals(val)) command = "prev";
            else if ("2".equals(val)) command = "next";
            else if ("3".equals(val)) command = "play_pause";
            else return;

            // 0 means the timestamp could not be parsed.
            long logTime = parseLogTime(line);
            if (logTime <= 0) return;

            // Example: with now at 10:00:10.000, only lines stamped 10:00:02.000 through
            // 10:00:12.000 pass.
            long now = System.currentTimeMillis();
            // 只处理时间落在 [now-8s, now+2s] 内的日志
            if (logTime > now + 2000) return;
            if (logTime < now - 8000) return;

            synchronized (lock) {
                // Each scan re-reads up to 6000 lines, so the same press reappears in later dumps
                // and an equal or older timestamp is rejected; the marker advances even when the
                // enabled check below then drops the command.
                if (logTime <= lastWheelTime) return;
                lastWheelTime = logTime;
            }

            if (!KeyHelper.getPrefs(context).getBoolean("enabled", true)) return;

            long[] snapshot;
            // Cloning under the EMITS lock lets the loop run without holding it.
            synchronized (MediaKeyReceiver.EMITS) {
                snapshot = MediaKeyReceiver.EMITS.clone();
            }
            for (long t : snapshot) {
                // Non-positive entries are skipped; an emit at 10:00:05.300 suppresses a line at
                // 10:00:05.900 (600 ms apart) but not one at 10:00:06.100 (800 ms).
                if (t > 0 && Math.abs(t - logTime) <= 700) {
                    Log.i("PritaVo", "方控 " + command + " 已由 METER.CTRL 广播处理，不重复");
                    return;
                }
            }

            Log.i("PritaVo", "方控兜底 " + command + "（logcat 通道）");
            MediaKeyReceiver.dispatchFromLogcat(context, command);
        } catch (Throwable t) {
            LogUtil.e("方控 logcat 解析失败: ", t, "PritaVo");
        }
    }

    public static long parseLogTime(String line) {
        Matcher m = logTimePattern.matcher(line);
        if (!m.find()) return 0;
        try {
            String md = m.group(1);
            int month = Integer.parseInt(md.substring(0, 2));
            int day = Integer.parseInt(md.substring(3, 5));
            int hour = Integer.parseInt(m.group(2));
            int min = Integer.parseInt(m.group(3));
            int sec = Integer.parseInt(m.group(4));
            int ms = Integer.parseInt(m.group(5));

            // Starts from the current local time so the year comes from the clock; every other
            // field is overwritten.
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.set(java.util.Calendar.MONTH, month - 1);
            cal.set(java.util.Calendar.DAY_OF_MONTH, day);
            cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
            cal.set(java.util.Calendar.MINUTE, min);
            cal.set(java.util.Calendar.SECOND, sec);
            cal.set(java.util.Calendar.MILLISECOND, ms);
            long parsed = cal.getTimeInMillis();

            // The log has no year, so a line from late last year read early this year lands almost
            // a year ahead; anything more than a day in the future moves back one year.
            if (parsed > System.currentTimeMillis() + 86400000L) {
                cal.set(java.util.Calendar.YEAR, cal.get(java.util.Calendar.YEAR) - 1);
                parsed = cal.getTimeInMillis();
            }
            return parsed;
        } catch (Throwable t) {
            // Any parse failure yields 0, which handleLogLine rejects.
            return 0;
        }
    }
}
