package app.license;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 授权守护线程的状态：licenseKey 是守护中的本机设备码（守护未启动时为 null）；网络变化时
 * EventReceiver(kind 6) 在 lock 内置位 refreshPending / forceFullRefresh 并 notifyAll 唤醒守护线程。
 */
public final class LicenseState {
    public volatile String licenseKey;
    public final Object lock = new Object();
    public volatile boolean forceFullRefresh;
    public final AtomicBoolean refreshPending = new AtomicBoolean(false);
}
