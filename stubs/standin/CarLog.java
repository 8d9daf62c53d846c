package standin;

import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.util.function.BooleanSupplier;

/**
 * The car's log, as the logcat stand-in (stubs/bin/logcat) serves it: lines appended to the file named by
 * XP_CAR_LOG reach the app's log streams; await waits (up to 10 s) until the app has acted on them.
 */
public final class CarLog {
    private CarLog() {}

    public static void write(String... lines) throws Exception {
        try (FileWriter w = new FileWriter(System.getenv("XP_CAR_LOG"), true)) {
            for (String l : lines) w.write(l + "\n");
        }
    }

    public static void await(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(cond.getAsBoolean());
    }
}
