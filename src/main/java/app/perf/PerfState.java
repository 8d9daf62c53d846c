package app.perf;

/**
 * 车顶视图素材的进程级状态。XpApp 在 lock 下检查并置 started，素材线程每个进程只启动一次；
 * instance 不为空时说明素材已由别处接管，不再启动。
 */
public final class PerfState {
    public static final Object lock = new Object();
    public static volatile PerfState instance;
    public static boolean started;
}
