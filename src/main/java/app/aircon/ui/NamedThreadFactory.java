/*
 * Thread factory that makes daemon threads named from kind and a per-factory counter. The first
 * thread of kind 2 ends in "2-1", because incrementAndGet runs before the name is built.
 */
package app.aircon.ui;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台单线程池的线程工厂：守护线程，名字带用途编号，便于在日志里认出。
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "xp-pool" + kind + "-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
