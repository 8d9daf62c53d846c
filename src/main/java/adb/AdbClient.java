package adb;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import app.adbwifi.AdbWifiBootstrap;
import app.launcher.LogUtil;
import app.update.ColdStartTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * 本机 ADB 客户端：TCP 连车机自己的 adbd（127.0.0.1:5555），走 ADB 线协议
 * CNXN → AUTH（RSA 密钥，首次生成后存在 files/adbkey、files/adbkey.pub）→ OPEN shell: → WRTE/OKAY/CLSE。
 * 连不上时按次数退避；车机弹「允许 / 一律允许」时，公钥送过去后等一小会儿。
 */
public final class AdbClient implements AdbProvider {
    static final int A_CNXN = 0x4e584e43;
    static final int A_AUTH = 0x48545541;
    static final int A_OPEN = 0x4e45504f;
    static final int A_OKAY = 0x59414b4f;
    static final int A_CLSE = 0x45534c43;
    static final int A_WRTE = 0x45545257;
    static final int A_VERSION = 0x01000000;
    static final int MAX_PAYLOAD = 256 * 1024;
    static final int AUTH_TOKEN = 1;
    static final int AUTH_SIGNATURE = 2;
    static final int AUTH_RSAPUBLICKEY = 3;
    /** SHA-1 的 DigestInfo 前缀：adbd 把 20 字节 token 当作 SHA-1 摘要来验签。 */
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03,
            0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final String TAG = "XpAdb";

    public static final String HOST = "127.0.0.1";
    /** 车机 adbd 的端口；测试和启动把它指向自己起的替身。 */
    public static volatile int port = 5555;
    /** 公钥送出后等车机上点「允许」的时间，超时这次算失败，下一轮再连。 */
    static int authWaitMs = 4000;

    private final Object lock = new Object();
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private volatile boolean connected;
    private volatile boolean connecting;
    private int attempts;
    private long nextRetryAt;
    private int nextLocalId = 1;
    private volatile Context appContext;
    private KeyPair keyPair;

    public AdbClient() {
    }

    /** 通道是否已连通：车机 adbd 已关掉的连接不算。主线程上不碰网络，交给后台线程看一眼（最多等 300 ms）。 */
    public boolean isConnected() {
        if (!connected || Looper.myLooper() != Looper.getMainLooper()) return linkAlive();
        FutureTask<Boolean> check = new FutureTask<>(this::linkAlive);
        new Thread(check, "xp-adb-check").start();
        try {
            return check.get(300, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return connected;
        }
    }

    @Override
    public boolean isConnected(Context context) {
        remember(context);
        return isConnected();
    }

    /** 看一眼连接：1 ms 内没有来报文算还连着；读到 EOF 或出错说明对端已断，关掉连接。 */
    private boolean linkAlive() {
        synchronized (lock) {
            if (!connected) return false;
            try {
                socket.setSoTimeout(1);
                in.mark(1);
                if (in.read() >= 0) {
                    in.reset();
                    return true;
                }
            } catch (SocketTimeoutException e) {
                return true;
            } catch (IOException ignored) {
            }
            Log.i(TAG, "ADB 通道已被车机断开");
            closeLocked();
            return false;
        }
    }

    /** 后台线程连一次，不阻塞调用方；已有一次在连时不再开。 */
    public void connectAsync(Context context) {
        remember(context);
        if (connecting) return;
        connecting = true;
        new Thread(new ConnectTask(this, context), "xp-adb-connect").start();
    }

    /** 开机预热（后台）：先连本机 ADB；连不上且 5555 没在监听时走无线 ADB 自举（retry 为自举重试那一轮）。 */
    public static void warmUp(Context context, boolean retry) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new WarmUpTask(app, retry), "xp-adb-warmup").start();
    }

    /** 无线 ADB 自举（打开原车工程页拨无线 ADB 开关，再连）放到后台线程。 */
    public static void startBootstrap(Context context, boolean retry) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new ColdStartTask(1, app, retry), "xp-adb-boot").start();
    }

    /** 取消退避等待，下一次使用时立即重连。 */
    public void clearRetry() {
        synchronized (lock) {
            nextRetryAt = 0L;
        }
    }

    /** 失败计数归零，退避从头算。 */
    public void resetAttempts() {
        synchronized (lock) {
            attempts = 0;
        }
    }

    /**
     * 确保连通。主线程上不连网（桌面 onResume 也会问）：只报当前状态，没连上就转后台去连。
     */
    @Override
    public boolean isAutoBootstrap(Context context) {
        remember(context);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!isConnected()) connectAsync(context);
            return connected;
        }
        synchronized (lock) {
            if (linkAlive()) return true;
            if (System.currentTimeMillis() < nextRetryAt) return false;
            return connectLocked(appContext);
        }
    }

    @Override
    public String getStoredValue(Context context, String shellCommand) {
        remember(context);
        synchronized (lock) {
            // 旧连接可能已被对端关掉：第一次失败后重连再跑一次。
            for (int round = 0; round < 2; round++) {
                if (!connected) {
                    if (System.currentTimeMillis() < nextRetryAt || !connectLocked(appContext)) return null;
                }
                try {
                    return shellLocked(shellCommand);
                } catch (IOException e) {
                    Log.w(TAG, "shell 失败，断开重连: " + e);
                    closeLocked();
                }
            }
            return null;
        }
    }

    @Override
    public Object resolve(String shellCommand) {
        Context c = appContext;
        return c == null ? null : getStoredValue(c, shellCommand);
    }

    private void remember(Context context) {
        if (context != null && appContext == null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    private boolean connectLocked(Context context) {
        closeLocked();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(HOST, port), 1500);
            s.setTcpNoDelay(true);
            s.setSoTimeout(5000);
            socket = s;
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = s.getOutputStream();
            send(A_CNXN, A_VERSION, MAX_PAYLOAD, "host::\0".getBytes(StandardCharsets.UTF_8));
            boolean signed = false;
            boolean keySent = false;
            while (true) {
                Message m = readMessage();
                if (m.command == A_CNXN) {
                    connected = true;
                    attempts = 0;
                    nextRetryAt = 0L;
                    Log.i(TAG, "ADB 通道已连通 " + HOST + ":" + port + " " + new String(m.data, StandardCharsets.UTF_8).trim());
                    return true;
                }
                if (m.command != A_AUTH || m.arg0 != AUTH_TOKEN) {
                    throw new IOException("握手收到意外报文 0x" + Integer.toHexString(m.command));
                }
                KeyPair kp = loadKeys(context);
                if (!signed) {
                    signed = true;
                    send(A_AUTH, AUTH_SIGNATURE, 0, sign(kp.getPrivate(), m.data));
                } else if (!keySent) {
                    keySent = true;
                    Log.i(TAG, "车机不认这把钥匙，送公钥，请在车机上点「允许 / 一律允许」");
                    send(A_AUTH, AUTH_RSAPUBLICKEY, 0, publicKeyText(context, (RSAPublicKey) kp.getPublic()));
                    s.setSoTimeout(authWaitMs);
                } else {
                    throw new IOException("车机拒绝了授权");
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            closeLocked();
            attempts++;
            // 1 s、2 s、4 s … 最长 30 s
            nextRetryAt = System.currentTimeMillis() + Math.min(30_000L, 1000L << Math.min(attempts - 1, 5));
            if (e instanceof ConnectException) {
                Log.i(TAG, "127.0.0.1:" + port + " 没有监听，第 " + attempts + " 次");
            } else {
                LogUtil.logWarn("ADB 连接失败: ", e, TAG);
            }
            return false;
        }
    }

    private String shellLocked(String command) throws IOException {
        int localId = nextLocalId++;
        send(A_OPEN, localId, 0, ("shell:" + command + "\0").getBytes(StandardCharsets.UTF_8));
        socket.setSoTimeout(30_000);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int remoteId = 0;
        while (true) {
            Message m = readMessage();
            if (m.arg1 != localId) continue; // 别的流的残留报文
            if (m.command == A_OKAY) {
                remoteId = m.arg0;
            } else if (m.command == A_WRTE) {
                remoteId = m.arg0;
                output.write(m.data);
                send(A_OKAY, localId, remoteId, new byte[0]);
            } else if (m.command == A_CLSE) {
                if (remoteId == 0) throw new IOException("adbd 拒绝打开 shell");
                send(A_CLSE, localId, remoteId, new byte[0]);
                return output.toString("UTF-8");
            }
        }
    }

    private void closeLocked() {
        connected = false;
        Socket s = socket;
        socket = null;
        in = null;
        out = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
        out.write(b.array());
        out.flush();
    }

    private Message readMessage() throws IOException {
        byte[] head = new byte[24];
        in.readFully(head);
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        Message m = new Message();
        m.command = b.getInt();
        m.arg0 = b.getInt();
        m.arg1 = b.getInt();
        int length = b.getInt();
        b.getInt();
        if (b.getInt() != ~m.command || length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("ADB 报文头损坏");
        }
        m.data = new byte[length];
        in.readFully(m.data);
        return m;
    }

    private static byte[] sign(PrivateKey key, byte[] token) throws GeneralSecurityException {
        Signature s = Signature.getInstance("NONEwithRSA");
        s.initSign(key);
        s.update(SHA1_DIGEST_INFO);
        s.update(token);
        return s.sign();
    }

    /** 钥匙只生成一次，存在应用 files 目录：adbkey（PKCS#8 私钥）、adbkey.pub（adb 公钥格式）。 */
    private KeyPair loadKeys(Context context) throws IOException, GeneralSecurityException {
        if (keyPair != null) return keyPair;
        File priv = new File(context.getFilesDir(), "adbkey");
        File pub = new File(context.getFilesDir(), "adbkey.pub");
        KeyFactory kf = KeyFactory.getInstance("RSA");
        if (priv.isFile()) {
            RSAPrivateCrtKey pk = (RSAPrivateCrtKey) kf.generatePrivate(
                    new PKCS8EncodedKeySpec(Files.readAllBytes(priv.toPath())));
            keyPair = new KeyPair(kf.generatePublic(new RSAPublicKeySpec(pk.getModulus(), pk.getPublicExponent())), pk);
            return keyPair;
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        Files.write(priv.toPath(), kp.getPrivate().getEncoded());
        Files.write(pub.toPath(), publicKeyText(context, (RSAPublicKey) kp.getPublic()));
        Log.i(TAG, "生成了本机 ADB 钥匙 " + pub.getAbsolutePath());
        keyPair = kp;
        return kp;
    }

    /** 车机的 USB 调试授权窗口上有本机公钥（adbkey.pub）的指纹：同系统一样，Base64 解开后取 MD5，大写十六进制以冒号隔开。 */
    public static boolean showsOwnKey(Context context, AccessibilityNodeInfo root) {
        try {
            String pub = new String(Files.readAllBytes(new File(context.getFilesDir(), "adbkey.pub").toPath()), StandardCharsets.UTF_8);
            StringBuilder fingerprint = new StringBuilder();
            for (byte d : MessageDigest.getInstance("MD5").digest(Base64.decode(pub.split("\\s+")[0], Base64.DEFAULT))) {
                fingerprint.append(fingerprint.length() > 0 ? ":" : "").append(String.format("%02X", d));
            }
            return !root.findAccessibilityNodeInfosByText(fingerprint.toString()).isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * adb 的公钥格式：小端 u32 的 {字数, n0inv, n[64], rr[64], e}，Base64 后跟 " 用户@主机" 和 \0。
     */
    static byte[] publicKeyText(Context context, RSAPublicKey key) {
        int words = 64;
        BigInteger n = key.getModulus();
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        BigInteger n0inv = n.mod(r32).modInverse(r32).negate().mod(r32);
        BigInteger rr = BigInteger.ONE.shiftLeft(words * 64).mod(n);
        ByteBuffer b = ByteBuffer.allocate(8 + words * 8 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(words).putInt(n0inv.intValue());
        putWords(b, n, words);
        putWords(b, rr, words);
        b.putInt(key.getPublicExponent().intValue());
        String text = Base64.encodeToString(b.array(), Base64.NO_WRAP) + " xp@" + context.getPackageName() + "\0";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void putWords(ByteBuffer b, BigInteger v, int words) {
        BigInteger mask = BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE);
        for (int i = 0; i < words; i++) {
            b.putInt(v.shiftRight(32 * i).and(mask).intValue());
        }
    }

    static final class Message {
        int command;
        int arg0;
        int arg1;
        byte[] data;
    }

    static final class ConnectTask implements Runnable {
        final AdbClient client;
        final Context context;

        ConnectTask(AdbClient client, Context context) {
            this.client = client;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                Log.i(TAG, "后台重连结果: " + client.isAutoBootstrap(context));
            } finally {
                client.connecting = false;
            }
        }
    }

    static final class WarmUpTask implements Runnable {
        final Context context;
        final boolean retry;

        WarmUpTask(Context context, boolean retry) {
            this.context = context;
            this.retry = retry;
        }

        @Override
        public void run() {
            AdbProvider p = AdbHelper.provider;
            boolean ok = p != null && p.isAutoBootstrap(context);
            Log.i(TAG, "开机预热：本机 ADB " + (ok ? "已连通" : "未连通") + (retry ? "（重试）" : ""));
            if (!ok && !AdbWifiBootstrap.isAdbPortOpen()) startBootstrap(context, retry);
        }
    }
}
