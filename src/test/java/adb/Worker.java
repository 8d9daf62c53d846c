package adb;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Runs a call on a worker thread, as the program runs its ADB jobs (the main thread never blocks on ADB). */
public final class Worker {
    private Worker() {}

    public static <T> T call(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        new Thread(f, "test-worker").start();
        return f.get(60, TimeUnit.SECONDS);
    }
}
