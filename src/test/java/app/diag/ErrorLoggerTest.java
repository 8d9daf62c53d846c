/*
 * Checks ErrorLogger's file output through the Robolectric application. Crash text goes to a file
 * of the same name in both the internal and the external files directories. App-log entries are
 * appended behind a timestamp. read decodes a whole file as UTF-8 for these comparisons. The
 * second test fills the app log past MAX_BYTES and checks how the next append trims it.
 */
package app.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** 崩溃文件与运行日志：两处崩溃文件都写、运行日志带时间追加、超长时只留后一半且从整行开始。 */
@RunWith(RobolectricTestRunner.class)
public class ErrorLoggerTest {

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void crashGoesToBothCrashFilesAndErrorsToAppLog() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ErrorLogger.saveCrash(ctx, "FATAL one\n");
        ErrorLogger.saveCrash(ctx, "FATAL two\n");
        // The two saves appear in call order with no separator added, so saveCrash appends rather
        // than overwrites.
        assertEquals("FATAL one\nFATAL two\n", read(new File(ctx.getFilesDir(), ErrorLogger.CRASH_LOG)));
        assertEquals("FATAL one\nFATAL two\n", read(new File(ctx.getExternalFilesDir(null), ErrorLogger.CRASH_LOG)));

        ErrorLogger.appendLog(ctx, "crash recorded");
        ErrorLogger.log(new IllegalStateException("boom"), new StringBuilder("卡片控制失败: "), "XpMediaKey");
        String log = read(new File(ctx.getFilesDir(), ErrorLogger.APP_LOG));
        // The MM-dd HH:mm:ss-shaped prefix must start the file, followed by one space, the message
        // and a newline. (?s) lets the trailing .* cover the later log entry.
        assertTrue(log, log.matches("(?s)\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d crash recorded\n.*"));
        // log writes the tag in brackets, then the StringBuilder's prefix, then the exception's
        // toString.
        assertTrue(log, log.contains("[XpMediaKey] 卡片控制失败: java.lang.IllegalStateException: boom\n"));
    }

    @Test
    public void oversizedLogKeepsItsNewerHalfFromALineStart() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File f = new File(ctx.getFilesDir(), ErrorLogger.APP_LOG);
        StringBuilder big = new StringBuilder();
        // Appends short ASCII lines until the text is just over MAX_BYTES. Since the text is
        // ASCII, its character count equals its byte count on disk.
        for (int i = 0; big.length() <= ErrorLogger.MAX_BYTES; i++) big.append("line ").append(i).append(" xxxxxxxxxxxxxxxx\n");
        FileOutputStream out = new FileOutputStream(f);
        out.write(big.toString().getBytes(StandardCharsets.UTF_8));
        out.close();

        ErrorLogger.appendLog(ctx, "after trim");
        String log = read(f);
        // Less than half the old size plus 64 characters, which leaves room for the new
        // timestamped line. The "line " prefix shows that the cut was moved forward to a line
        // start.
        assertTrue(log.length() < big.length() / 2 + 64);
        assertTrue(log.startsWith("line "));
        assertTrue(log.endsWith(" after trim\n"));
    }
}
