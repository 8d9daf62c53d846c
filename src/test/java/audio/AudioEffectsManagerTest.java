/*
 * Attaches AudioEffectsManager to audio session 7 and drives its Visualizer with a synthetic FFT
 * through ShadowVisualizer, to check the band levels and the beat timestamp.
 */
package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVisualizer;

/** Spectrum and beat from the radio's audio session, as the dock spectrum and the ambient lamp read them. */
@RunWith(RobolectricTestRunner.class)
public class AudioEffectsManagerTest {
    /**
     * Amplitude of the low bins; static so the anonymous source reads the value set between
     * captures.
     */
    private static byte amp;

    @Test public void bandsFollowTheFftAndALoudBassFrameIsABeat() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        AudioEffectsManager m = AudioEffectsManager.getInstance();
        assertFalse(m.isAvailable());
        m.attachSession(7);
        ShadowVisualizer v = shadowOf(m.visualizer);
        v.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override public int getFft(byte[] fft) {
                Arrays.fill(fft, (byte) 0);
                // Real parts sit at even indices: bins 1–11 get amp and higher bins get 2, so
                // raising amp changes only the low bands.
                for (int k = 1; 2 * k < fft.length; k++) fft[2 * k] = k < 12 ? amp : 2;
                return 0;
            }
        });
        amp = 2;
        for (int i = 0; i < 5; i++) {
            v.triggerDataCapture();
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        assertTrue(m.isAvailable());
        // Five quiet frames 50 ms apart set no beat, so timestamp stays 0.
        assertEquals(0L, m.timestamp);
        float quiet = m.bands[0];
        amp = 120;
        v.triggerDataCapture();
        // Raising amp from 2 to 120 more than doubles band 0 and records a beat, while the top
        // band, fed by bins held at 2, stays below 0.3.
        assertTrue(m.bands[0] > quiet * 2);
        assertTrue(m.timestamp > 0);
        assertTrue(m.bands[AudioEffectsManager.BANDS - 1] < 0.3f);
    }
}
