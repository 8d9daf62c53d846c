/*
 * Stand-in for the car's adbd (the ADB daemon of the head unit, 127.0.0.1:5555) and for the little of
 * the car that the launcher's shell commands reach. It is no copy of adbd: it speaks the ADB wire
 * protocol (CNXN, AUTH token/signature/public key, OPEN shell:, OKAY/WRTE/CLSE), keeps the keys it was
 * allowed to trust (requireAuth asks for AUTH first, as a car does on first use; allowNewKeys is the
 * user tapping "一律允许"), and runs the commands the code sends against a small state of its own:
 * Settings.Global-like key/values, stacks and tasks of display 0, installed packages with their granted
 * permissions and running services, key events and a logcat buffer. Output follows input: a task started
 * with "am start --windowingMode 5" shows in "am stack list" with its bounds until it is resized or removed;
 * as on the car, a start raises the app's existing task unless its flags ask for a new one.
 * Tests and the start run it in-process; port 0 picks a free port (AdbClient.port is then set to it).
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdbdStandIn implements Runnable {
    static final int A_CNXN = 0x4e584e43, A_AUTH = 0x48545541, A_OPEN = 0x4e45504f;
    static final int A_OKAY = 0x59414b4f, A_CLSE = 0x45534c43, A_WRTE = 0x45545257;
    static final int MAX_PAYLOAD = 256 * 1024;
    static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a,
            0x05, 0x00, 0x04, 0x14};
    static final String SCREEN = "[0,0][1920,720]";

    public final ServerSocket server;
    /** Ask for AUTH before CNXN, as a car does. */
    public volatile boolean requireAuth = true;
    /** The user answers the prompt with "一律允许": a new public key is trusted. */
    public volatile boolean allowNewKeys = true;
    /** Trusted public keys (the car's adb_keys). */
    public final Set<RSAPublicKey> trustedKeys = Collections.synchronizedSet(new LinkedHashSet<>());

    // The car's state.
    public final Map<String, String> global = Collections.synchronizedMap(new TreeMap<>());
    /** When set (the start does), "settings get/put global" go to this Settings.Global, as on the car. */
    public volatile android.content.ContentResolver settings;
    public final Map<String, Set<String>> packages = Collections.synchronizedMap(new TreeMap<>());
    public final Set<String> runningServices = Collections.synchronizedSet(new LinkedHashSet<>());
    public final List<String> broadcasts = new CopyOnWriteArrayList<>();
    public final List<String> keyEvents = new CopyOnWriteArrayList<>();
    public final List<String> logcat = new CopyOnWriteArrayList<>();
    /** Every shell line received, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** A resized freeform window lands this many px lower than asked (its caption), as on the car; 0 = exact. */
    public volatile int freeformTopShift;
    final Map<String, String> files = Collections.synchronizedMap(new TreeMap<>());
    /** Stacks of display 0, front first. */
    final List<Stack> stacks = new ArrayList<>();
    int nextStackId = 1, nextTaskId = 1;

    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;
    private Thread acceptThread;

    static final class Task {
        int id;
        String component;
        int[] bounds;
    }

    static final class Stack {
        int id;
        boolean freeform;
        int[] bounds;
        final List<Task> tasks = new ArrayList<>();
    }

    private AdbdStandIn(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        // Only these packages exist, each with an empty permission set, so pm list packages, am
        // start and pm grant see just this set, whereas a real head unit lists every installed
        // package.
        for (String p : new String[]{"com.welrerio.launcher", "com.rightware.kanzi.c11smartcontrl",
                "com.leapmotor.mediaclient", "com.leapmotor.castscreen", "com.leapmotor.appcenter",
                "com.leapmotor.cameraaround", "com.leapmotor.autonavi", "com.leapmotor.copilotshowapp"}) {
            packages.put(p, new LinkedHashSet<>());
        }
        global.put("enable_freeform_support", "1");
        startActivity("com.welrerio.launcher/.LauncherActivity", false, false);
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port). */
    public static AdbdStandIn start(int port) throws IOException {
        AdbdStandIn d = new AdbdStandIn(port);
        d.acceptThread = new Thread(d, "standin-adbd");
        d.acceptThread.setDaemon(true);
        d.acceptThread.start();
        return d;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        try {
            // The port is free again only once the accepting thread has let go of it.
            acceptThread.join(2000);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "standin-adbd-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- wire protocol ----

    private static final class Msg {
        int cmd, arg0, arg1;
        byte[] data;
    }

    private static Msg read(DataInputStream in) throws IOException {
        byte[] h = new byte[24];
        in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        Msg m = new Msg();
        m.cmd = b.getInt();
        m.arg0 = b.getInt();
        m.arg1 = b.getInt();
        int len = b.getInt();
        int sum = b.getInt();
        if (b.getInt() != ~m.cmd || len < 0 || len > MAX_PAYLOAD) throw new IOException("bad header");
        m.data = new byte[len];
        in.readFully(m.data);
        int check = 0;
        for (byte x : m.data) check += x & 0xff;
        if (check != sum) throw new IOException("bad checksum");
        return m;
    }

    private static void write(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            SecureRandom random = new SecureRandom();
            byte[] token = new byte[20];
            boolean online = false;
            int nextRemote = 1;
            while (running) {
                Msg m = read(in);
                if (m.cmd == A_CNXN) {
                    if (!requireAuth) {
                        online = sendConnect(out);
                    } else {
                        random.nextBytes(token);
                        write(out, A_AUTH, 1, 0, token.clone());
                    }
                } else if (m.cmd == A_AUTH && m.arg0 == 2) {
                    if (verify(token, m.data)) {
                        online = sendConnect(out);
                    } else {
                        random.nextBytes(token);
                        write(out, A_AUTH, 1, 0, token.clone());
                    }
                } else if (m.cmd == A_AUTH && m.arg0 == 3) {
                    // The prompt on the car: without an answer nothing is sent.
                    if (allowNewKeys) {
                        trustedKeys.add(parseKey(new String(m.data, StandardCharsets.UTF_8)));
                        online = sendConnect(out);
                    }
                } else if (m.cmd == A_OPEN && online) {
                    String service = new String(m.data, StandardCharsets.UTF_8).replace("\0", "");
                    // Only shell: streams are served and any other service, shell,v2: included, is
                    // closed at once even though the banner advertises shell_v2; real adbd also
                    // serves sync, framed shell v2 and other services.
                    if (!service.startsWith("shell:")) {
                        write(out, A_CLSE, 0, m.arg0, new byte[0]);
                        continue;
                    }
                    int remote = nextRemote++;
                    write(out, A_OKAY, remote, m.arg0, new byte[0]);
                    // The command runs to completion before any output is sent and the stream then
                    // closes, so an empty shell: gives no interactive shell as real adbd would,
                    // and nothing the host writes to the stream is taken as input.
                    byte[] output = shell(service.substring(6)).getBytes(StandardCharsets.UTF_8);
                    for (int off = 0; off < output.length; off += 4096) {
                        byte[] chunk = java.util.Arrays.copyOfRange(output, off, Math.min(output.length, off + 4096));
                        write(out, A_WRTE, remote, m.arg0, chunk);
                        Msg ack = read(in);
                        if (ack.cmd != A_OKAY) throw new IOException("expected OKAY");
                    }
                    write(out, A_CLSE, remote, m.arg0, new byte[0]);
                }
                // CLSE / OKAY from the host after a stream: nothing to do.
            }
        } catch (Exception ignored) {
        } finally {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static boolean sendConnect(OutputStream out) throws IOException {
        // The banner is fixed text with a fixed version and product properties whatever the host
        // asked for; real adbd reports the device's own properties.
        write(out, A_CNXN, 0x01000000, MAX_PAYLOAD,
                "device::ro.product.name=car;ro.product.model=standin;features=shell_v2\0".getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private boolean verify(byte[] token, byte[] signature) {
        synchronized (trustedKeys) {
            for (RSAPublicKey k : trustedKeys) {
                try {
                    Signature v = Signature.getInstance("NONEwithRSA");
                    v.initVerify(k);
                    v.update(SHA1_DIGEST_INFO);
                    v.update(token);
                    if (v.verify(signature)) return true;
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /** adb public key text: base64 of little-endian u32 {words, n0inv, n[words], rr[words], e}, then " user@host". */
    static RSAPublicKey parseKey(String text) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(text.trim().split("\\s+")[0]))
                .order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();
        BigInteger n = BigInteger.ZERO;
        for (int i = 0; i < words; i++) {
            n = n.or(BigInteger.valueOf(b.getInt() & 0xffffffffL).shiftLeft(32 * i));
        }
        b.position(b.position() + words * 4);
        BigInteger e = BigInteger.valueOf(b.getInt() & 0xffffffffL);
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
    }

    // ---- the shell ----

    /** Runs "a; b; c" with "|" pipes and "> file" redirection. */
    public synchronized String shell(String line) {
        commands.add(line);
        StringBuilder all = new StringBuilder();
        // Only ;, | and > are understood: &&, ||, variables, globbing and exit status are not, and
        // a > target goes into the in-memory files map rather than onto disk.
        for (String command : split(line, ';')) {
            if (command.trim().isEmpty()) continue;
            String redirect = null;
            List<String> pipe = split(command, '|');
            String last = pipe.get(pipe.size() - 1);
            int gt = indexOutsideQuotes(last, '>');
            if (gt >= 0) {
                redirect = last.substring(gt + 1).trim();
                pipe.set(pipe.size() - 1, last.substring(0, gt));
            }
            String stdin = null;
            for (String part : pipe) {
                stdin = run(words(part.trim()), stdin);
            }
            if (redirect != null) {
                files.put(redirect, stdin);
            } else {
                all.append(stdin);
            }
        }
        return all.toString();
    }

    private String run(List<String> w, String stdin) {
        if (w.isEmpty()) return "";
        String c = w.get(0);
        switch (c) {
            case "id":
                // Always prints the same shell identity line, whatever the caller.
                return "uid=2000(shell) gid=2000(shell) groups=2000(shell),1007(log),1015(sdcard_rw) context=u:r:shell:s0\n";
            case "echo":
                // Options such as -n or -e are printed as plain words, unlike the device's echo,
                // which acts on them.
                return String.join(" ", w.subList(1, w.size())) + "\n";
            case "settings":
                return settings(w);
            case "am":
                return am(w);
            case "pm":
                return pm(w);
            case "appops":
                if (w.size() >= 5 && "set".equals(w.get(1))) {
                    // appops set only records the mode as an appops: key in global, where settings
                    // list global will show it; on a device app ops are kept apart from
                    // Settings.Global.
                    global.put("appops:" + w.get(2) + ":" + w.get(3), w.get(4));
                    return "";
                }
                break;
            case "input":
                if (w.size() >= 3 && "keyevent".equals(w.get(1))) {
                    // The key code is only recorded; no key is delivered and no other state
                    // changes.
                    keyEvents.add(w.get(2));
                    return "";
                }
                break;
            case "logcat":
                return logcat(w);
            case "tail":
                return tail(w, stdin);
            case "grep":
                return grep(w, stdin);
            default:
                break;
        }
        // Every command outside this switch, and the unhandled forms of those in it, get the
        // not-found line, although a device shell has many more commands.
        return "/system/bin/sh: " + c + ": inaccessible or not found\n";
    }

    private String settings(List<String> w) {
        if (w.size() < 3 || !"global".equals(w.get(2))) return "Invalid namespace\n";
        android.content.ContentResolver cr = settings;
        switch (w.get(1)) {
            case "get":
                if (w.size() < 4) return "\n";
                return String.valueOf(cr != null ? android.provider.Settings.Global.getString(cr, w.get(3)) : global.get(w.get(3))) + "\n";
            case "put":
                if (w.size() < 5) return "";
                if (cr != null) android.provider.Settings.Global.putString(cr, w.get(3), w.get(4));
                else global.put(w.get(3), w.get(4));
                return "";
            case "delete":
                if (cr != null) return "Deleted " + (android.provider.Settings.Global.putString(cr, w.get(3), null) ? 1 : 0) + " rows\n";
                return "Deleted " + (global.remove(w.get(3)) == null ? 0 : 1) + " rows\n";
            case "list": {
                StringBuilder sb = new StringBuilder();
                synchronized (global) {
                    for (Map.Entry<String, String> e : global.entrySet()) {
                        sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                    }
                }
                return sb.toString();
            }
            default:
                return "Invalid command: " + w.get(1) + "\n";
        }
    }

    private String am(List<String> w) {
        String sub = w.size() > 1 ? w.get(1) : "";
        String comp = option(w, "-n");
        switch (sub) {
            case "stack":
                if (w.size() > 2 && "list".equals(w.get(2))) return stackList();
                if (w.size() > 3 && "remove".equals(w.get(2))) {
                    Stack st = stack(parse(w.get(3)));
                    if (st == null) return "";
                    stacks.remove(st);
                    updateResumed();
                    return "";
                }
                break;
            case "task": {
                Task t = w.size() > 3 ? task(parse(w.get(3))) : null;
                String op = w.size() > 2 ? w.get(2) : "";
                if (t == null) return "Error: task " + (w.size() > 3 ? w.get(3) : "") + " not found\n";
                Stack st = stackOf(t);
                if ("remove".equals(op)) {
                    st.tasks.remove(t);
                    if (st.tasks.isEmpty()) stacks.remove(st);
                } else if ("focus".equals(op)) {
                    stacks.remove(st);
                    stacks.add(0, st);
                } else if ("resize".equals(op) && w.size() >= 8) {
                    int shift = st.freeform ? freeformTopShift : 0;
                    t.bounds = new int[]{parse(w.get(4)), parse(w.get(5)) + shift, parse(w.get(6)), parse(w.get(7)) + shift};
                    if (st.freeform) st.bounds = t.bounds.clone();
                } else {
                    break;
                }
                updateResumed();
                return "";
            }
            case "start":
                if (comp == null) break;
                if (!packages.containsKey(pkg(comp))) {
                    return "Starting: Intent { cmp=" + comp + " }\nError type 3\nError: Activity class {" + comp + "} does not exist.\n";
                }
                String flags = option(w, "-f");   // FLAG_ACTIVITY_MULTIPLE_TASK 0x08000000, NEW_DOCUMENT 0x00080000
                startActivity(comp, "5".equals(option(w, "--windowingMode")), w.contains("--activity-multiple-task")
                        || w.contains("--activity-new-document") || flags != null && (Long.decode(flags) & 0x08080000) != 0);
                return "Starting: Intent { flg=" + option(w, "-f") + " cmp=" + comp + " }\n";
            case "startservice":
            case "start-service":
                if (comp == null || !packages.containsKey(pkg(comp))) return "Error: Not found; no service started.\n";
                runningServices.add(comp);
                return "Starting service: Intent { cmp=" + comp + " }\n";
            case "stopservice":
            case "stop-service":
                if (comp != null && runningServices.remove(comp)) {
                    return "Stopping service: Intent { cmp=" + comp + " }\nService stopped\n";
                }
                return "Stopping service: Intent { cmp=" + comp + " }\nService not stopped: Unable to stop service Intent { cmp="
                        + comp + " }: not found.\n";
            case "broadcast":
                broadcasts.add(option(w, "-a") + " " + comp);
                return "Broadcasting: Intent { act=" + option(w, "-a") + (comp != null ? " cmp=" + comp : "")
                        + " }\nBroadcast completed: result=0\n";
            case "force-stop":
                if (w.size() > 2) {
                    String p = w.get(2);
                    for (Stack st : new ArrayList<>(stacks)) {
                        st.tasks.removeIf(t -> pkg(t.component).equals(p));
                        if (st.tasks.isEmpty()) stacks.remove(st);
                    }
                    runningServices.removeIf(s -> pkg(s).equals(p));
                    updateResumed();
                    return "";
                }
                break;
            default:
                break;
        }
        return "Error: unknown command '" + String.join(" ", w.subList(1, w.size())) + "'\n";
    }

    private String pm(List<String> w) {
        String sub = w.size() > 1 ? w.get(1) : "";
        if ("list".equals(sub) && w.size() > 2 && "packages".equals(w.get(2))) {
            StringBuilder sb = new StringBuilder();
            synchronized (packages) {
                for (String p : packages.keySet()) sb.append("package:").append(p).append('\n');
            }
            return sb.toString();
        }
        if (("grant".equals(sub) || "revoke".equals(sub)) && w.size() > 3) {
            Set<String> perms = packages.get(w.get(2));
            if (perms == null) {
                return "Exception occurred while executing '" + sub + "':\njava.lang.IllegalArgumentException: Unknown package: "
                        + w.get(2) + "\n";
            }
            if ("grant".equals(sub)) perms.add(w.get(3));
            else perms.remove(w.get(3));
            return "";
        }
        return "Error: unknown command '" + sub + "'\n";
    }

    private String logcat(List<String> w) {
        // Lines come only from the logcat list that callers fill; -s keeps a line when it contains
        // " tag:" or " tag " anywhere rather than by its tag field, and of the other options only
        // -t is read.
        List<String> lines = new ArrayList<>(logcat);
        int tagStart = w.indexOf("-s");
        if (tagStart >= 0) {
            Set<String> tags = new LinkedHashSet<>();
            for (int i = tagStart + 1; i < w.size() && !w.get(i).startsWith("-"); i++) {
                tags.add(w.get(i).split(":")[0]);
            }
            lines.removeIf(l -> {
                for (String t : tags) if (l.contains(" " + t + ":") || l.contains(" " + t + " ")) return false;
                return true;
            });
        }
        String t = option(w, "-t");
        if (t != null && lines.size() > parse(t)) lines = lines.subList(lines.size() - parse(t), lines.size());
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        return sb.toString();
    }

    private static String tail(List<String> w, String stdin) {
        String n = option(w, "-n");
        String[] lines = stdin == null ? new String[0] : stdin.split("\n");
        int count = n == null ? 10 : parse(n);
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, lines.length - count); i < lines.length; i++) {
            if (!lines[i].isEmpty()) sb.append(lines[i]).append('\n');
        }
        return sb.toString();
    }

    private String grep(List<String> w, String stdin) {
        boolean count = false, ignoreCase = false;
        String pattern = null, file = null;
        for (int i = 1; i < w.size(); i++) {
            String a = w.get(i);
            if (a.startsWith("-") && pattern == null) {
                if (a.contains("c")) count = true;
                if (a.contains("i")) ignoreCase = true;
                if ("-e".equals(a) && i + 1 < w.size()) pattern = w.get(++i);
            } else if (pattern == null) {
                pattern = a;
            } else {
                file = a;
            }
        }
        String text = file != null ? files.get(file) : stdin;
        if (text == null) return "grep: " + file + ": No such file or directory\n";
        // The pattern is a Java regular expression and only -c, -i and -e are read, any option
        // word containing c or i setting that flag; the device's grep uses POSIX patterns and has
        // more options.
        Pattern p = Pattern.compile(pattern == null ? "" : pattern, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String l : text.split("\n")) {
            if (!l.isEmpty() && p.matcher(l).find()) {
                n++;
                sb.append(l).append('\n');
            }
        }
        return count ? n + "\n" : sb.toString();
    }

    // ---- stacks and tasks ----

    private void startActivity(String comp, boolean freeform, boolean newTask) {
        if (!newTask) {
            for (Stack st : stacks) {
                for (Task t : st.tasks) {
                    if (t.component.equals(comp)) {
                        stacks.remove(st);
                        stacks.add(0, st);
                        updateResumed();
                        return;
                    }
                }
            }
        }
        Stack st = new Stack();
        st.id = nextStackId++;
        st.freeform = freeform;
        // A new freeform window opens cascaded, a full-screen one over the whole screen.
        int off = 40 * (st.id % 8);
        st.bounds = freeform ? new int[]{100 + off, 80 + off, 900 + off, 560 + off} : new int[]{0, 0, 1920, 720};
        Task t = new Task();
        t.id = nextTaskId++;
        t.component = comp;
        t.bounds = st.bounds.clone();
        st.tasks.add(t);
        stacks.add(0, st);
        updateResumed();
    }

    private void updateResumed() {
        String top = stacks.isEmpty() ? null
                : full(stacks.get(0).tasks.get(stacks.get(0).tasks.size() - 1).component);
        android.content.ContentResolver cr = settings;
        if (cr != null) android.provider.Settings.Global.putString(cr, "display_0_resume", top);
        else if (top == null) global.remove("display_0_resume");
        else global.put("display_0_resume", top);
    }

    private String stackList() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Stack st : stacks) {
            String mode = st.freeform ? "freeform" : "fullscreen";
            sb.append("Stack id=").append(st.id).append(" bounds=").append(rect(st.bounds))
                    .append(" displayId=0 userId=0\n");
            sb.append(" configuration={1.0 ?mcc?mnc [zh_CN] ldltr sw720dp w1920dp h720dp 160dpi land car winConfig={ mBounds=Rect(")
                    .append(st.bounds[0]).append(", ").append(st.bounds[1]).append(" - ").append(st.bounds[2]).append(", ")
                    .append(st.bounds[3]).append(") mWindowingMode=").append(mode).append(" mActivityType=standard}}\n");
            for (Task t : st.tasks) {
                String full = full(t.component);
                sb.append("  taskId=").append(t.id).append(": ").append(t.component).append(" bounds=").append(rect(t.bounds))
                        .append(" userId=0 visible=").append(first || st.freeform)
                        .append(" topActivity=ComponentInfo{").append(full).append("}\n");
            }
            sb.append('\n');
            if (!st.freeform) first = false;
        }
        return sb.toString();
    }

    private Stack stack(int id) {
        for (Stack st : stacks) if (st.id == id) return st;
        return null;
    }

    private Task task(int id) {
        for (Stack st : stacks) for (Task t : st.tasks) if (t.id == id) return t;
        return null;
    }

    private Stack stackOf(Task t) {
        for (Stack st : stacks) if (st.tasks.contains(t)) return st;
        return null;
    }

    /** Bounds of the task with that component, or null. */
    public synchronized int[] boundsOf(String component) {
        for (Stack st : stacks) for (Task t : st.tasks) if (t.component.equals(component)) return t.bounds.clone();
        return null;
    }

    private static String full(String comp) {
        int slash = comp.indexOf('/');
        String cls = comp.substring(slash + 1);
        return cls.startsWith(".") ? comp.substring(0, slash) + "/" + comp.substring(0, slash) + cls : comp;
    }

    private static String pkg(String comp) {
        int slash = comp.indexOf('/');
        return slash < 0 ? comp : comp.substring(0, slash);
    }

    private static String rect(int[] b) {
        return "[" + b[0] + "," + b[1] + "][" + b[2] + "," + b[3] + "]";
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String option(List<String> w, String name) {
        int i = w.indexOf(name);
        return i >= 0 && i + 1 < w.size() ? w.get(i + 1) : null;
    }

    // ---- shell words ----

    private static List<String> split(String s, char sep) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        for (char ch : s.toCharArray()) {
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == sep) {
                out.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        out.add(cur.toString());
        return out;
    }

    private static int indexOutsideQuotes(String s, char target) {
        char quote = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == target) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)").matcher(s);
        while (m.find()) {
            out.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        }
        return out;
    }
}
