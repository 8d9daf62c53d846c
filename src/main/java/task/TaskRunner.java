package task;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** 带超时的后台查询：超时或出错返回 null，调用方接着试下一个来源。 */
public final class TaskRunner {
    /** 单次查询最多等这么久。 */
    public static final long TIMEOUT_MS = 6000L;

    static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "xp-task-timeout");
        t.setDaemon(true);
        return t;
    });

    private TaskRunner() {}

    public static Object runWithTimeout(Callable<?> task) {
        Future<?> f = executor.submit(task);
        try {
            return f.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            f.cancel(true);
            Log.w("XpLyric", "查询超时或失败: " + t);
            return null;
        }
    }
}
