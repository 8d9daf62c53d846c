/*
 * Singleton that receives FFT frames from an Android Visualizer and turns them into 56 band levels
 * and a beat time. attachSession releases any previous Visualizer before creating one on the new
 * session. Each capture then fills bands in place, updates a running low-band energy average, may
 * mark a beat timestamp, and records lastCapture so isAvailable can tell whether data is still
 * arriving. Readers share these fields without locking.
 */
package audio;

import android.media.audiofx.Visualizer;
import android.os.SystemClock;
import android.util.Log;

/**
 * 频谱与节拍源：挂到播放器的音频会话（Visualizer FFT），算出 56 段频谱（0..1）与节拍时间戳，
 * 供 dock 频谱条与氛围灯读取。没挂上会话或系统不给 Visualizer 时 isAvailable() 为假。
 */
public final class AudioEffectsManager implements Visualizer.OnDataCaptureListener {

    public static final int BANDS = 56;
    private static final AudioEffectsManager INSTANCE = new AudioEffectsManager();

    /**
     * Filled in place on each capture; every value lies between 0 and 1.
     */
    public final float[] bands = new float[BANDS];
    /** 最近一次节拍的时刻（uptimeMillis），0 = 还没有 */
    public volatile long timestamp;
    public volatile long lastCapture;
    public Visualizer visualizer;
    private float energyAvg;

    public static AudioEffectsManager getInstance() { return INSTANCE; }

    /** 交给频谱视图的数据源（同一个实例） */
    public static AudioEffectsManager sharedSource() { return INSTANCE; }

    /** 最近 1 秒内收到过频谱数据 */
    public boolean isAvailable() {
        // Both conditions are needed: a Visualizer that has delivered no data for 1000 ms counts
        // as unavailable.
        return visualizer != null && SystemClock.uptimeMillis() - lastCapture < 1000L;
    }

    public synchronized void attachSession(int audioSessionId) {
        // The old Visualizer is disabled and released first; failures there are ignored so the new
        // attach still proceeds.
        if (visualizer != null) {
            try { visualizer.setEnabled(false); visualizer.release(); } catch (Throwable ignored) {}
            visualizer = null;
        }
        try {
            Visualizer v = new Visualizer(audioSessionId);
            // 512 点 FFT、每秒 20 帧都在各机型允许的范围内
            v.setCaptureSize(512);
            // The rate is in milliHertz, so 20000 means 20 captures per second; only FFT data is
            // requested (waveform false, fft true).
            v.setDataCaptureListener(this, 20000, false, true);
            v.setEnabled(true);
            visualizer = v;
            Log.i("XpSpectrum", "频谱已挂到音频会话 " + audioSessionId);
        } catch (Throwable t) {
            Log.w("XpSpectrum", "频谱挂载失败（会话 " + audioSessionId + "）: " + t);
        }
    }

    @Override public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {}

    /** FFT 字节对（实部、虚部）→ 56 段对数幅度；低频能量突增 1.6 倍即记一次节拍 */
    @Override public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
        int bins = fft.length / 2;
        // At least 57 bins are needed for the band ranges; smaller captures leave the previous
        // bands unchanged.
        if (bins < BANDS + 1) return;
        float low = 0f;
        for (int b = 0; b < BANDS; b++) {
            // 频段按指数分布，低频细、高频粗
            int from = 1 + (int) Math.floor(Math.pow(bins - 1, (double) b / BANDS));
            // max forces at least one bin per band where the exponential steps are narrower than
            // one bin.
            int to = Math.max(from + 1, 1 + (int) Math.floor(Math.pow(bins - 1, (double) (b + 1) / BANDS)));
            float peak = 0f;
            // The second condition keeps both the real and the imaginary byte inside the array.
            for (int k = from; k < to && 2 * k + 1 < fft.length; k++) {
                float re = fft[2 * k], im = fft[2 * k + 1];
                peak = Math.max(peak, (float) Math.hypot(re, im));
            }
            // Log scale of the peak magnitude; the next line clamps it to 0..1.
            float level = (float) (Math.log10(1 + peak) / Math.log10(1 + 181.02));
            bands[b] = Math.max(0f, Math.min(1f, level));
            // low sums the first 8 bands, so it ranges from 0 to 8.
            if (b < 8) low += bands[b];
        }
        long now = SystemClock.uptimeMillis();
        // A beat needs an average above 0.05, low above 1.6 times that average, and more than 250
        // ms since the last beat. For example, average 1.0 and low 1.7 trigger one. The average
        // used is the one from before this frame.
        if (energyAvg > 0.05f && low > energyAvg * 1.6f && now - timestamp > 250L) timestamp = now;
        // Moving average with weight 0.1. The first frame seeds it directly, and while low stays 0
        // it stays 0 and reseeds on the next frame.
        energyAvg = energyAvg == 0f ? low : energyAvg * 0.9f + low * 0.1f;
        lastCapture = now;
    }
}
