package app.adbwifi;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import adb.AdbClient;
import adb.AdbHelper;
import adb.AdbProvider;
import app.diag.AdbNotifier;
import app.split.BackgroundTask2;
import app.update.ColdStartTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 无线 ADB 自举：车机 adbd（127.0.0.1:5555）没监听时，打开原车工程页，用无障碍点开无线 ADB 开关，
 * 验收端口后连本机 ADB 网关并补授权。工程页组件在偏好 xp_adb/eng_component（ComponentName 的 flatten 形式）。
 */
public final class AdbWifiBootstrap {
    /** 一轮开关流程进行中；流程结束后到的验收结果丢弃。 */
    public static volatile boolean wirelessLaunching;
    /** 桌面已起来，可以弹工程页（桌面 onResume 置位；用户主动要求时也置位）。 */
    public static volatile boolean adbEnabled;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 工程页的包名，工程页在前台时这个包受保护（流程结束补发 BACK）。 */
    static volatile String engPackage;
    static volatile long readyAt;

    private AdbWifiBootstrap() {}

    /** 127.0.0.1:5555 是否在监听；会做一次本机 TCP 连接，不要在主线程调。 */
    public static boolean isAdbPortOpen() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(AdbClient.HOST, AdbClient.port), 400);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** 中控屏（display 0）前台应用的包名，取自 Settings.Global display_0_resume（"包名/类名"）。 */
    public static String getResumedPackage(Context context) {
        String v = Settings.Global.getString(context.getContentResolver(), "display_0_resume");
        if (v == null || v.length() == 0) return null;
        int slash = v.indexOf('/');
        return slash < 0 ? v : v.substring(0, slash);
    }

    public static boolean isProtectedPackage(String pkg) {
        return pkg != null && pkg.equals(engPackage);
    }

    /** 偏好里配置的工程页；没配置返回 null。 */
    static ComponentName engineeringPage(Context context) {
        String flat = context.getSharedPreferences("xp_adb", Context.MODE_PRIVATE).getString("eng_component", null);
        ComponentName cn = flat == null ? null : ComponentName.unflattenFromString(flat);
        engPackage = cn == null ? null : cn.getPackageName();
        return cn;
    }

    /** adbd 起来了：清掉客户端的退避，让接下来的连接立即去连。 */
    public static void onAdbdReady() {
        readyAt = System.currentTimeMillis();
        AdbProvider p = AdbHelper.provider;
        if (p instanceof AdbClient) {
            ((AdbClient) p).clearRetry();
            ((AdbClient) p).resetAttempts();
        }
        Log.i("XpAdbWifi", "adbd 已就绪，准备连本机 ADB 网关");
    }

    /** 后台连本机 ADB 网关，并补自授权。 */
    public static void connectGateway(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new BackgroundTask2(app, 10), "xp-adb-gateway").start();
        new Thread(new BackgroundTask2(app, 13), "xp-adb-grant").start();
    }

    /**
     * 开机 / 断线的自举（后台线程里调）：端口已开直接连；桌面还没起来就只等 adbd 自己监听；
     * 否则走工程页开关。retry 为 true 时验收不过可再来一轮。
     */
    public static void bootWirelessAdb(Context context, boolean retry) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (isAdbPortOpen()) {
            AdbNotifier.notifyStatus(app, "127.0.0.1:5555 已在监听，直接连本机 ADB");
            onAdbdReady();
            connectGateway(app);
            return;
        }
        if (!adbEnabled) {
            Log.i("XpAdbWifi", "桌面还没起来，先不弹工程页，等 adbd 自己监听");
            new Thread(new BackgroundTask2(app, 9), "xp-adb-wait").start();
            return;
        }
        if (wirelessLaunching) {
            Log.i("XpAdbWifi", "自举已在进行，这次不再开");
            return;
        }
        wirelessLaunching = true;
        AdbWifiToggler toggler = new AdbWifiToggler(app);
        // stepCount 是已用掉的重来轮数：不许重来时直接记满
        toggler.stepCount = retry ? 0 : 1;
        mainHandler.post(toggler);
    }

    /** 用户或分屏要求开无线 ADB 并补授权：不等桌面，立即在后台走自举。 */
    public static void requestAutoGrant(Context context, boolean retry) {
        adbEnabled = true;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new ColdStartTask(1, app, retry), "xp-adb-grant-boot").start();
    }
}
