/*
 * Drives the ambient lamp color from music. start schedules the tick task on a single-thread
 * scheduler every 200 ms. The static tick method reads user preferences, theme, playback state and
 * spectrum or lyric data, turns them into an energy score and a color position, and passes that to
 * applyColorIdx, which writes strCar8867. One shared instance holds the smoothing state (avg,
 * pulse, bpm), the throttle timestamps and the last written color. Preferences kept by AmbientLamp
 * (user_off, enabled, mode, manual_on, manual_color) override the music-driven color.
 */
package ambient;

import albumart.MediaRepository;
import albumart.TrackInfo;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import app.launcher.LogUtil;
import app.launcher.PolicyTask;
import app.launcher.ThemeColors;

import audio.AudioEffectsManager;

import com.welrerio.launcher.lyrics.DesktopLyricView;
import com.welrerio.launcher.ui.SpectrumView;

import radio.AdbDisplayHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class AmbientSync {

    private static final String TAG = "XpAmbient";


    public static volatile AmbientSync instance;
    public final Context appContext;
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * PolicyTask built from this instance and 10 is the Runnable that start schedules.
     */
    public final PolicyTask tick = new PolicyTask(this, 10);
    public ScheduledFuture<?> tickFuture;
    /**
     * Last value successfully written to strCar8867; this is a colorIndices value, not a position.
     * -1 matches no value, so the next apply always writes.
     */
    public int lastColorIdx = -1;
    public long lastApplyElapsedMs = 0L;
    public boolean lastIsDarkTheme = true;
    /**
     * lampPrimed records that strCar1800=1 was written during the current playback stretch.
     * offSent limits the follow-theme light-mode shutdown to one setLamp call until the condition
     * clears.
     */
    public boolean lampPrimed = false;
    public boolean offSent = false;
    public long lastOffSettingMs = 0L;

    public int lastLyricIndex;
    public long lastLyricAt = 0L;
    public double pulse = 0.0;
    /**
     * avg is an exponential mean of band levels, reset to 1.2 whenever music following stops.
     * pulse jumps to 1.0 on a beat and decays between ticks.
     */
    public double avg = 1.2;
    public long lastTickMs = 0;

    /**
     * 0 means no tempo estimate yet; logging and SpectrumView use 120 instead.
     */
    public float bpm = 0f;
    public boolean beatPending = false;
    public long lastSpecBeatId = 0L;
    public long lastLog = 0L;

    public AmbientSync(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    /**
     * The singleton is created under the class lock and keeps the application context. Once
     * tickFuture is set, later calls return early, so the task is scheduled once. The first run
     * comes 200 ms after start, then each run 200 ms after the previous one ends.
     */
    public static void start(Context ctx) {
        AmbientSync s = instance;
        if (s == null) {
            synchronized (AmbientSync.class) {
                if (instance == null) instance = new AmbientSync(ctx);
                s = instance;
            }
        }
        if (s.tickFuture != null) return;
        s.tickFuture = s.scheduler.scheduleWithFixedDelay(s.tick, 200, 200, TimeUnit.MILLISECONDS);
        Log.i(TAG, "氛围灯音乐流光已启动（enabled=" + isEnabled(s.appContext) + "，通道=strCar1800/strCar8867）");
    }

    /**
     * Defaults to true when the key is unset or the read throws.
     */
    public static boolean isEnabled(Context ctx) {
        boolean enabled = true;
        try {
            enabled = AmbientLamp.getPrefs(ctx).getBoolean("enabled", true);
        } catch (Throwable ignored) {}
        return enabled;
    }

    /**
     * Disabling goes through applyUserSwitch(false), which sets user_off and turns the lamp off,
     * so tick then holds it off. Enabling clears user_off and starts the scheduler.
     */
    public static void setEnabled(Context ctx, boolean enable) {
        try {
            AmbientLamp.getPrefs(ctx).edit().putBoolean("enabled", enable).apply();
        } catch (Throwable ignored) {}
        if (enable) {
            AmbientLamp.saveUserOff(ctx, false);
            start(ctx);
        } else {
            AmbientLamp.applyUserSwitch(ctx, false);
        }
    }

    /**
     * Logs and returns false on any exception. Callers use the result to decide whether to
     * remember the value as written.
     */
    public static boolean writeGlobalSetting(Context ctx, String key, String value) {
        try {
            Settings.Global.putString(ctx.getContentResolver(), key, value);
            return true;
        } catch (Throwable t) {
            LogUtil.logWithPrefix(t, LogUtil.concat("写 ", key, " 失败: "), TAG);
            return false;
        }
    }

    /**
     * Checks run in priority order: user_off, then enabled, then the follow-theme light mode, then
     * playback, and only then the music analysis. Each earlier case returns before the later ones.
     */
    public static void tick(AmbientSync sync) {
        boolean userOff = false;
        try {
            userOff = AmbientLamp.getPrefs(sync.appContext).getBoolean("user_off", false);
        } catch (Throwable ignored) {}
        if (userOff) {
            // Keep the lamp forced off, re-asserted at most every 5 s
            long now = SystemClock.elapsedRealtime();
            if (now - sync.lastOffSettingMs >= 5000L) {
                sync.lastOffSettingMs = now;
                Context ctx = sync.appContext;
                if (ctx != null) {
                    try {
                        String cur = Settings.Global.getString(
                                ctx.getContentResolver(), "strCar1800");
                        // strCar1800 is rewritten only when it is not already "2", but the off
                        // broadcast goes out on every 5 s pass.
                        if (cur == null || !"2".equals(cur.trim()))
                            Settings.Global.putInt(ctx.getContentResolver(), "strCar1800", 2);
                    } catch (Throwable ignored) {}
                    try {
                        Intent setLamp = new Intent("com.leapmotor.carcontrol.setlamp");
                        setLamp.putExtra("type", 1);
                        setLamp.putExtra("value", 0);
                        ctx.sendBroadcast(setLamp);
                    } catch (Throwable e) {
                        LogUtil.logError("setlamp 广播失败: ", e, TAG);
                    }
                }
            }
            return;
        }

        if (!isEnabled(sync.appContext)) {
            return;
        }

        boolean currentDark = true;
        try {
            currentDark = ThemeColors.isDark();
        } catch (Throwable ignored) {}
        boolean themeChanged = (currentDark != sync.lastIsDarkTheme);
        sync.lastIsDarkTheme = currentDark;
        // A manual color is ignored on the tick where the theme changed
        boolean manualOn = false;
        if (!themeChanged) {
            try { manualOn = sync.appContext.getSharedPreferences("xp_ambient", Context.MODE_PRIVATE).getBoolean("manual_on", false); } catch (Throwable t) {}
        }
        boolean followTheme = false;
        try {
            // Mode 1 follows the theme. In a light theme without a manual color, the lamp is
            // switched off once and music state is reset, so coloring restarts from scratch when
            // the condition ends.
            followTheme = AmbientLamp.getPrefs(sync.appContext).getInt("mode", 0) == 1;
        } catch (Throwable ignored) {}
        if (followTheme && !currentDark && !manualOn) {
            if (!sync.offSent) {
                Context ctx = sync.appContext;
                if (ctx != null) {
                    AmbientLamp.setLamp(ctx, false);
                }
                sync.offSent = true;
                Log.i(TAG, "系统浅色 + 跟随主题：氛围灯已关灯并停止流光");
            }
            sync.lampPrimed = false;
            sync.lastColorIdx = -1;
            sync.avg = 1.2; sync.pulse = 0;
            return;
        }
        sync.offSent = false;

        long nowMs = SystemClock.elapsedRealtime();
        // The first tick assumes 200 ms. elapsedRealtime is monotonic and the max keeps dt from
        // going negative.
        long dtMs = sync.lastTickMs == 0 ? 200 : Math.max(0, nowMs - sync.lastTickMs);
        sync.lastTickMs = nowMs;

        boolean playing = false;
        try {
            // An active AdbDisplayHelper counts as playing whatever the media state; any exception
            // leaves playing false.
            if (AdbDisplayHelper.isActive()) {
                playing = true;
            } else {
                TrackInfo track = MediaRepository.getInstance(sync.appContext).track;
                playing = track != null && track.isPlaying;
            }
        } catch (Throwable ignored) {}
        // With nothing playing, a manual color leaves the lamp alone. Otherwise music state is
        // reset and position 6 (value 16) is applied.
        if (!playing) {
            if (manualOn) return;
            if (sync.lampPrimed) {
                sync.lampPrimed = false;
                sync.avg = 1.2;
                sync.pulse = 0.0;
            }
            sync.applyColorIdx(6, nowMs);
            return;
        }

        if (!sync.lampPrimed) {
            // strCar1800 is set to 1 once per playback stretch, not on every tick.
            writeGlobalSetting(sync.appContext, "strCar1800", String.valueOf(1));
            sync.lampPrimed = true;
        }

        float[] src;
        AudioEffectsManager aem = AudioEffectsManager.getInstance();
        // AudioEffectsManager bands are preferred, and a new positive timestamp counts as one
        // beat. Otherwise SpectrumView levels are used, and with no view the tick ends.
        if (aem.isAvailable()) {
            src = aem.bands;
            long bid = aem.timestamp;
            if (bid > 0 && bid != sync.lastSpecBeatId) {
                sync.lastSpecBeatId = bid;
                sync.beatPending = true;
            }
        } else {
            SpectrumView v = SpectrumView.instance;
            if (v == null) return;
            long now = SystemClock.elapsedRealtime();
            // Here the view gets intensity 0 and 120 bpm, constants the clamps leave unchanged.
            // Any beat the view has pending is taken over and cleared.
            if (AdbDisplayHelper.isActive()) {
                v.beatSync = false;
                v.intensity = Math.max(0f, Math.min(1f, 0f));
                v.bpm = Math.max(40f, Math.min(220f, 120f));
                sync.beatPending = v.beatPending;
                v.beatPending = false;
                src = v.drawLevels;
            } else {
                // A new lyric line counts as a beat; line length gives a tempo estimate
                int lyricIdx = DesktopLyricView.lineIndex;
                if (lyricIdx != sync.lastLyricIndex) {
                    sync.lastLyricIndex = lyricIdx;
                    v.pulse = 1.0;
                    v.beatPending = true;
                    sync.lastLyricAt = now;
                    long span = DesktopLyricView.lineDuration;
                    // Only line durations between 700 and 12000 ms count, and 240000/span treats a
                    // line as four beats. For example, a 2000 ms span gives 120. With a previous
                    // estimate of 100, the blend gives 0.7*100+0.3*120=106.
                    if (span > 700 && span < 12000) {
                        float est = Math.max(60f, Math.min(180f, 240000f / span));
                        sync.bpm = (sync.bpm <= 0) ? est : (0.7f * sync.bpm + 0.3F * est);
                    }
                }
                // Intensity decays with a 2600 ms time constant after the last new line: about
                // 0.37 after 2.6 s, reaching the 0.12 floor after about 5.5 s.
                float exp = (float) Math.max(0.12, Math.exp(-(double) Math.max(0L, now - sync.lastLyricAt) / 2600.0));
                v.beatSync = true;
                v.intensity = Math.max(0f, Math.min(1f, exp));
                float bb = sync.bpm <= 0 ? 120 : sync.bpm;
                v.bpm = Math.max(40f, Math.min(220f, bb));
                sync.beatPending = v.beatPending;
                v.beatPending = false;
                src = v.drawLevels;
            }
        }
        final int n = src.length;
        if (n <= 0) return;

        // a and b cover the whole array, so s is the mean of all levels.
        int a = Math.max(0, 0);
        int b = Math.min(src.length, n);
        double s = 0;
        if (a < b) {
            for (int i = a; i < b; i++) s += src[i];
            s /= (b - a);
        }
        // avg moves 18% toward the new mean each tick. colorE saturates once avg reaches 0.72; for
        // example, avg 0.36 gives 0.5.
        sync.avg = 0.82 * sync.avg + 0.18 * s;
        double colorE = Math.min(1.0, sync.avg / 0.72);

        boolean spike = sync.beatPending;
        sync.beatPending = false;
        // pow(0.86, dt/16) applies a decay of 0.86 per 16 ms, so a 200 ms tick multiplies pulse by
        // about 0.15.
        if (spike) sync.pulse = 1.0;
        else sync.pulse *= Math.pow(0.86, dtMs / 16.0);

        // A mean below 0.1 forces 0 and thus position 6. For example, pulse 1.0 with colorE 0.5
        // gives 0.55+0.31=0.86, which is position 0.
        double colors = Math.min(1.0, Math.max(0.0, s < 0.1 ? 0.0 : sync.pulse * 0.55 + colorE * 0.62));

        // Higher energy maps to warmer colors
        int idx;
        // Thresholds step by 0.14 from 0.16 to 0.86. idx is a position in colorIndices, not the
        // value written.
        if (colors >= 0.86) idx = 0;
        else if (colors >= 0.72) idx = 1;
        else if (colors >= 0.58) idx = 2;
        else if (colors >= 0.44) idx = 3;
        else if (colors >= 0.30) idx = 4;
        else if (colors >= 0.16) idx = 5;
        else idx = 6;

        // Throttled to one diagnostic line per second; it logs the value that position maps to.
        if (nowMs - sync.lastLog >= 1000) {
            sync.lastLog = nowMs;
            Log.i(TAG, String.format(
                "spec mean=%.2f base=%.2f avg=%.2f bpm=%.0f beat=%d pulse=%.2f s=%.2f c=%d",
                s, colorE, sync.avg, sync.bpm <= 0 ? 120f : sync.bpm, spike ? 1 : 0, sync.pulse, colors, AmbientLamp.colorIndices[idx]));
        }

        sync.applyColorIdx(idx, nowMs);
    }

    /**
     * Returns early within 200 ms of the last write attempt, or while manual_on is true and
     * manual_color is >= 0. An unchanged value also returns before the timestamp is touched, so
     * only ticks that try to write restart the throttle. lastColorIdx changes only on success, so
     * a failed write is retried after 200 ms.
     */
    public final void applyColorIdx(int idx, long now) {
        if (now - lastApplyElapsedMs < 200) return;
        Context ctx = appContext;
        boolean manualColor = false;
        boolean manualOn = false;
        try { manualOn = ctx.getSharedPreferences("xp_ambient", Context.MODE_PRIVATE).getBoolean("manual_on", false); } catch (Throwable ignored) {}
        if (manualOn) {
            int color = -1;
            try { color = ctx.getSharedPreferences("xp_ambient", Context.MODE_PRIVATE).getInt("manual_color", -1); } catch (Throwable ignored) {}
            if (color >= 0) manualColor = true;
        }
        if (manualColor) return;
        int target = AmbientLamp.colorIndices[idx];
        if (target == lastColorIdx) return;
        if (writeGlobalSetting(ctx, "strCar8867", String.valueOf(target))) {
            lastColorIdx = target;
        }
        lastApplyElapsedMs = now;
    }
}
