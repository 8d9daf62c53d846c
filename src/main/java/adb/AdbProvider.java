package adb;

import android.content.Context;

/**
 * 本机 ADB 通道：确保连上、跑一条 shell 命令、看通道状态。
 * 约定：返回 null = 没连上或失败；"" 或其它文本 = 命令已执行。
 */
public interface AdbProvider {
    /** 确保通道已连通（必要时当场连一次），连通返回 true。 */
    boolean isAutoBootstrap(Context context);

    /** 跑一条 shell 命令，返回其输出；没连上或失败返回 null。 */
    String getStoredValue(Context context, String shellCommand);

    /** 通道当前是否已连通（不发起连接）。 */
    boolean isConnected(Context context);

    /** 不带 Context 跑一条命令（用最近一次的 Context）。 */
    Object resolve(String shellCommand);
}
