package app.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LinkTimingsTest {

    private static String drain(Context c) throws Exception {
        LinkTimings.writer.submit(() -> { }).get();
        File f = new File(c.getFilesDir(), "link_timings.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void recordsAppendToTheTimingsFile() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        LinkTimings.appContext = c;
        LinkTimings.record("boot:appReady", 123L);
        LinkTimings.record("voice:asr", 45L);
        // the booted app records its own boot:appReady=0 around these
        assertTrue(drain(c).contains("boot:appReady=123\nvoice:asr=45\n"));
        assertEquals(Long.valueOf(45L), LinkTimings.TIMINGS.get("voice:asr"));
        assertTrue(LinkTimings.toJsonArray().toString().contains("\"name\":\"boot:appReady\""));
    }

    @Test
    public void staleGenerationIsDroppedAndOversizedFileStartsOver() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        LinkTimings.appContext = c;
        String before = drain(c);
        new TimingWriter(LinkTimings.generation.get() + 1, c, "old", 1L).run();
        assertEquals(before, drain(c));

        File f = new File(c.getFilesDir(), "link_timings.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[65 * 1024]);
        }
        LinkTimings.record("net:weather", 7L);
        assertTrue(drain(c).startsWith("net:weather=7\n"));
        assertFalse(LinkTimings.toJsonArray().length() == 0);
    }
}
