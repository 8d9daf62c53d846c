/*
 * Exercises LinkTimings, which keeps name-to-millisecond timings in its TIMINGS map and appends
 * "name=value" lines to link_timings.txt on its writer executor. drain submits an empty task and
 * blocks on it, so writes queued before that task are taken as done, then returns the file text or
 * "" when no file exists. appContext is set first in both tests, and TimingWriter entries whose
 * generation differs from the current one are expected to be dropped.
 */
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
        LinkTimings.record("net:lyric", 123L);
        LinkTimings.record("voice:asr", 45L);
        // The booted app's own boot:appReady may land in between.
        String text = drain(c);
        // Both lines must be present, with voice:asr after net:lyric, matching the order of the
        // record calls.
        assertTrue(text.contains("net:lyric=123\n") && text.indexOf("voice:asr=45\n") > text.indexOf("net:lyric=123"));
        assertEquals(Long.valueOf(45L), LinkTimings.TIMINGS.get("voice:asr"));
        // toJsonArray turns entries into JSON objects that carry a "name" field.
        assertTrue(LinkTimings.toJsonArray().toString().contains("\"name\":\"net:lyric\""));
        // Read back at boot (XpApp runs DiagTask 1): keys already in memory are kept.
        LinkTimings.TIMINGS.remove("voice:asr");
        LinkTimings.TIMINGS.put("net:lyric", 9L);
        // DiagTask 1 reloads the file. voice:asr comes back as 45 from disk, while net:lyric keeps
        // the in-memory 9 rather than the file's 123.
        new DiagTask(c, 1).run();
        assertEquals(Long.valueOf(45L), LinkTimings.TIMINGS.get("voice:asr"));
        assertEquals(Long.valueOf(9L), LinkTimings.TIMINGS.get("net:lyric"));
    }

    @Test
    public void staleGenerationIsDroppedAndOversizedFileStartsOver() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        LinkTimings.appContext = c;
        // The generation is one ahead of the current one, so this writer's "old=1" line must never
        // reach the file.
        new TimingWriter(LinkTimings.generation.get() + 1, c, "old", 1L).run();
        assertFalse(drain(c).contains("old="));

        File f = new File(c.getFilesDir(), "link_timings.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 65 KiB of zero bytes pushes the file over its size limit, so the next record starts
            // the file over and the text stays under 1000 characters.
            out.write(new byte[65 * 1024]);
        }
        LinkTimings.record("net:weather", 7L);
        String text = drain(c);
        // started over (the booted app's own records may stand beside it)
        assertTrue(text.contains("net:weather=7\n") && text.length() < 1000);
        // Starting the file over does not empty the in-memory map.
        assertFalse(LinkTimings.toJsonArray().length() == 0);
    }
}
