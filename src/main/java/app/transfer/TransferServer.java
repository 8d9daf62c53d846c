/*
 * Runs a small HTTP/1.1 server over raw sockets so a phone browser can upload files into a root
 * directory and list or download files under it. handleClient serves one request per connection.
 * It reads header bytes up to the blank line, parses the request line, Content-Length and
 * Content-Type, then routes the request. GET paths get the HTML page, the JSON listing, the root
 * path, a download or an empty favicon; a POST body goes to multipart parsing and saveFile.
 * resolveDir and the download check compare canonical paths against rootDir, which must be set
 * before requests arrive. The static instance and activityRef are shared: stop tears down the
 * instance, and saveFile notifies the UI through activityRef after each verified write.
 */
package app.transfer;

import app.launcher.ActivityRef;
import app.launcher.UiTask;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 车机端热点文件快传服务
 *
 * 支持：
 * 1. 手机浏览器上传文件（任意文件，不限APK）
 * 2. 手机查看/下载车机上的文件
 */
public final class TransferServer {

    private static final String TAG = "XpTransfer";
    /**
     * First port openServerSocket tries; the next four ports are the fallbacks.
     */
    public static final int DEFAULT_PORT = 9898;

    /**
     * Process-wide current server; stop clears it, and the /api/dir handler reads its rootDir
     * instead of the server passed to handleClient.
     */
    public static TransferServer instance;

    public ServerSocket serverSocket;
    public Thread serverThread;
    /**
     * Volatile so a false written by stop on one thread is seen by other threads without locking.
     */
    public volatile boolean running;
    /**
     * Every path check compares against this directory's canonical form; resolveDir and the GET
     * handlers dereference it, so it must be non-null while requests are handled.
     */
    public volatile File rootDir;
    /**
     * Static and volatile; saveFile copies it into a local once, so a change between its null
     * check and its use cannot cause a null dereference.
     */
    public static volatile ActivityRef activityRef;

    /**
     * Synchronized on the class so two concurrent stops cannot both act on the same instance; a
     * close failure is ignored, and calling it with no instance does nothing.
     */
    public static synchronized void stop() {
        if (instance != null) {
            instance.running = false;
            try { if (instance.serverSocket != null) instance.serverSocket.close(); } catch (Throwable ignored) {}
            instance.serverSocket = null;
            instance.serverThread = null;
            instance = null;
        }
    }

    /**
     * Binds the wildcard address on ports 9898 to 9902 in order and returns the first that
     * succeeds, so with 9898 and 9899 busy it returns 9900 and logs the switch. Reuse-address is
     * set before bind so a port lingering after a recent close can be rebound. If all five fail,
     * the last bind exception is rethrown.
     */
    public static ServerSocket openServerSocket() throws IOException {
        int[] ports = {DEFAULT_PORT, DEFAULT_PORT + 1, DEFAULT_PORT + 2, DEFAULT_PORT + 3, DEFAULT_PORT + 4};
        IOException last = null;
        for (int port : ports) {
            try {
                ServerSocket s = new ServerSocket();
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(port));
                if (port != DEFAULT_PORT) Log.i(TAG, "端口 " + DEFAULT_PORT + " 被占用，快传改用 " + port);
                return s;
            } catch (IOException e) { last = e; }
        }
        throw last == null ? new IOException("no port") : last;
    }

    public static String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; a"b\c becomes a\"b\\c. Line breaks become spaces rather than escapes, and other
        // control characters pass through unchanged.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
    }

    /**
     * Prefers an IPv4 site-local address (10.x, 172.16–31.x, 192.168.x) on an up, non-loopback
     * interface. An address on wlan0 returns at once; otherwise the first match seen is kept. Any
     * exception ends the search with whatever was found. With no match it returns a fixed Chinese
     * label, not an address.
     */
    public static String getLocalIp() {
        String fallback = null;
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf == null || !intf.isUp() || intf.isLoopback()) continue;
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && addr.isSiteLocalAddress()) {
                        String ip = addr.getHostAddress();
                        if ("wlan0".equals(intf.getName())) return ip;
                        if (fallback == null) fallback = ip;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return fallback != null ? fallback : "车机热点IP";
    }

    /**
     * 取查询串里的参数值（URL 解码）
     */
    public static String getQueryParam(String query, String key) {
        // A null query yields an empty string, as does a missing key or a decode failure caught
        // below.
        if (query == null) return "";
        try {
            // Pairs without '=' or with an empty key are skipped, and the first matching key wins.
            // The value is URL-decoded, so "path=%2Fsdcard%2Fa&x=1" with key "path" gives
            // "/sdcard/a", and '+' becomes a space.
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                String p = pairs[i];
                int eq = p.indexOf('=');
                if (eq <= 0) continue;
                String k = p.substring(0, eq);
                if (key.equals(k)) {
                    return URLDecoder.decode(p.substring(eq + 1), "UTF-8");
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    public static void sendText(Socket s, int code, String text) throws IOException {
        // The body is encoded before the header is built, so Content-Length counts UTF-8 bytes,
        // not characters; the reason phrase is "OK" only for 200.
        byte[] body = text.getBytes("UTF-8");
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body); out.flush();
    }

    /**
     * Writes a small HTML page with a link back to "/"; the reason phrase is always "OK" whatever
     * the status, and Content-Length is the encoded byte count.
     */
    public static void sendMessagePage(Socket s, int status, String msg) throws IOException {
        byte[] body = ("<html><meta charset=utf-8><body style=\"background:#14171c;color:#e6e6e6;font:20px sans-serif;padding:40px\">"
                + "<p>" + msg + "</p><p><a style=\"color:#25d9d0\" href=\"/\">返回</a></p></body></html>").getBytes("UTF-8");
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + status + " OK\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    /**
     * Null or empty means the root. Both paths are canonicalized, which resolves ".." and symbolic
     * links, before the prefix test. Appending the separator keeps /sdcard/Download2 from matching
     * a root of /sdcard/Download. Example: /sdcard/Download/../Android becomes /sdcard/Android,
     * fails the test, and falls back to the root instead of raising an error. Canonicalization can
     * throw IOException, which callers catch.
     */
    public final File resolveDir(String path) throws IOException {
        File root = rootDir.getCanonicalFile();
        File want = (path == null || path.length() == 0) ? root : new File(path);
        File canon = want.getCanonicalFile();
        String rootPath = root.getPath();
        String canonPath = canon.getPath();
        // 只允许在根目录内，防目录穿越
        if (!canonPath.equals(rootPath) && !canonPath.startsWith(rootPath + File.separator)) {
            canon = root;
        }
        // A missing directory is created on demand; the mkdirs result is not checked here.
        if (!canon.exists()) canon.mkdirs();
        return canon;
    }

    /**
     * Writes data[off, off+len) into the resolved directory under a name not yet taken and returns
     * that final name, or null on any failure.
     */
    public final String saveFile(String dirParam, String name, byte[] data, int off, int len) {
        File out = null;
        try {
            File dir = resolveDir(dirParam);
            out = new File(dir, name);
            int i = 1;
            // Each candidate is built from the original name, with the counter inserted before the
            // last dot: report.pdf → report_1.pdf → report_2.pdf. A name whose only dot is at
            // index 0, such as .profile, gets the suffix at the end: .profile_1.
            while (out.exists()) {
                int p = name.lastIndexOf('.');
                String base = p > 0 ? name.substring(0, p) : name;
                String ext = p > 0 ? name.substring(p) : "";
                out = new File(dir, base + "_" + i + ext);
                i++;
            }
            FileOutputStream fos = new FileOutputStream(out);
            // The finally block closes the stream even when write throws; the exception then
            // reaches the outer catch and the method returns null.
            try { fos.write(data, off, len); fos.flush(); } finally { fos.close(); }
            // Success requires the file on disk to have exactly len bytes; only then is the UI
            // task posted and the name returned.
            if (out.exists() && out.length() == len) {
                ActivityRef ref = activityRef;
                // Any failure posting to the UI thread is swallowed so it cannot turn a completed
                // write into a failed upload.
                if (ref != null) try { ref.activity.runOnUiThread(new UiTask(ref, out, 2)); } catch (Throwable ignored) {}
                return out.getName();
            }
            Log.w(TAG, "写入后校验不符 " + out.getAbsolutePath() + " 期望 " + len + " 实际 " + out.length());
            return null;
        } catch (Throwable e) {
            // out is still null only when resolveDir threw, so the requested name is logged
            // instead.
            Log.w(TAG, "write fail " + (out == null ? name : out.getAbsolutePath()) + ": " + e);
            return null;
        }
    }

    /** needle 在 data[from, to) 里第一次出现的位置，没有为 -1。 */
    static int indexOf(byte[] data, byte[] needle, int from, int to) {
        // Plain scan: the last start tried is to - needle.length, so a match never runs past to.
        // Example: data "ab--xy", needle "--", from 0, to 6 returns 2.
        outer:
        for (int i = from; i <= to - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static void handleClient(TransferServer server, Socket client) throws IOException {
        // The 30-second timeout covers every later blocking read, including the body loop, so a
        // stalled upload throws SocketTimeoutException to the caller.
        client.setSoTimeout(30000);
        // Buffered because the header is read one byte at a time; the body is then read from this
        // same stream, so bytes already buffered past the header are not lost.
        InputStream in = new BufferedInputStream(client.getInputStream());

        ByteArrayOutputStream headerBuf = new ByteArrayOutputStream();
        String headerStr = null;
        int inspect = 0, b;
        while ((b = in.read()) >= 0) {
            headerBuf.write(b);
            // inspect holds the last four bytes read, older bytes shifting off the top of the int;
            // it equals 0x0d0a0d0a exactly when "\r\n\r\n" has just arrived, which ends the header
            // block.
            inspect = (inspect << 8) | b;
            if (inspect == 0x0d0a0d0a) { headerStr = headerBuf.toString("UTF-8"); break; }
            // Past 64 KB the loop stops with headerStr still null, so the connection is dropped
            // without a response.
            if (headerBuf.size() > 65536) break;
        }
        // 连接提前结束时用已读到的部分作为请求头
        if (b < 0 && headerBuf.size() != 0) headerStr = headerBuf.toString("UTF-8");
        if (headerStr == null) return;

        // The header block is decoded as UTF-8 here, whereas multipart part headers below are
        // decoded as ISO-8859-1.
        String[] lines = headerStr.split("\r\n");
        String requestLine = lines.length > 0 ? lines[0] : "";

        int contentLength = 0;
        String contentType = "";
        // Header names are trimmed and lowercased, so matching ignores case, and a repeated header
        // overrides an earlier one. An unparseable Content-Length stays 0, which keeps the request
        // out of the POST branch.
        for (String h : lines) {
            int c = h.indexOf(':');
            if (c <= 0) continue;
            String k = h.substring(0, c).trim().toLowerCase();
            String v = h.substring(c + 1).trim();
            if (k.equals("content-length")) {
                try { contentLength = Integer.parseInt(v); } catch (Throwable ignored) {}
            } else if (k.equals("content-type")) contentType = v;
        }

        // 解析请求行：{METHOD} {PATH}?{QUERY} HTTP/1.1
        int q0 = requestLine.indexOf('?');
        // Example: "GET /api/list?path=%2Fa HTTP/1.1" gives query "path=%2Fa", method "GET" and
        // relPath "/api/list". Without '?', splitting "GET / HTTP/1.1" on spaces gives relPath
        // "/". The path itself is not URL-decoded, so routes match literally.
        String query = q0 >= 0 ? requestLine.substring(q0 + 1) : "";
        int sp0 = query.indexOf(' ');
        if (sp0 >= 0) query = query.substring(0, sp0);
        String reqPathQuery = q0 >= 0 ? requestLine.substring(0, q0) : requestLine;
        String[] rq = reqPathQuery.split(" ");
        String method = rq.length > 0 ? rq[0] : "";
        String relPath = rq.length > 1 ? rq[1] : "";

        // ===== GET 请求 =====
        if ("GET".equals(method)) {
            if ("/".equals(relPath) || "/index.html".equals(relPath)) {
                // The absolute, not canonical, root path is shown on the page and embedded as the
                // script's starting directory.
                String uploadDir = server.rootDir.getAbsolutePath();
                OutputStream out = client.getOutputStream();

                // 目录路径的 HTML 转义
                String dirHtml = "";
                if (uploadDir != null) {
                    // The five HTML-special characters are escaped so the path renders as text
                    // inside the code element.
                    StringBuilder eb = new StringBuilder(uploadDir.length() + 16);
                    for (int i = 0; i < uploadDir.length(); i++) {
                        char c = uploadDir.charAt(i);
                        switch (c) {
                            case '&': eb.append("&amp;"); break;
                            case '<': eb.append("&lt;"); break;
                            case '>': eb.append("&gt;"); break;
                            case '"': eb.append("&quot;"); break;
                            case '\'': eb.append("&#39;"); break;
                            default: eb.append(c); break;
                        }
                    }
                    dirHtml = eb.toString();
                }

                // 目录路径写成 JS 字符串字面量
                String dirJs;
                if (uploadDir == null) {
                    dirJs = "\"\"";
                } else {
                    // Quotes and backslashes get a backslash so the path stays one JS string:
                    // /a/"b" becomes "/a/\"b\"". Inside a JS string "\<" still means "<", but the
                    // backslash stops the text "</script>" from appearing in the page source.
                    StringBuilder jb = new StringBuilder(uploadDir.length() + 8);
                    jb.append('"');
                    for (int i = 0; i < uploadDir.length(); i++) {
                        char c = uploadDir.charAt(i);
                        if (c == '"' || c == '\\' || c == '<' || c == '>') jb.append('\\');
                        jb.append(c);
                    }
                    jb.append('"');
                    dirJs = jb.toString();
                }

                // Script flow: DIR starts as the root, syncDir replaces it with /api/dir's answer,
                // and load lists DIR through /api/list. Uploads send one file per POST to
                // /upload?dir=DIR, one at a time.
                StringBuilder html = new StringBuilder();
                html.append("<!doctype html><html lang=zh><head><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1,viewport-fit=cover'>");
                html.append("<title>小跑桌面 · 文件快传</title>");
                html.append("<style>");
                html.append(":root{--bg:#0d0d1a;--surface:#1b1d22;--line:#2a2d36;--t1:#e6e9f0;--t2:#99a3b5;--accent:#6c63ff;--accent2:#3ecfcf;--ok:#4cd97b;--err:#ff6b6b}");
                html.append("*{box-sizing:border-box}");
                html.append("body{margin:0;background:radial-gradient(1200px 600px at 10% -10%,#1d1b3a 0%,var(--bg) 55%);color:var(--t1);font-family:-apple-system,'Segoe UI',Manrope,sans-serif;min-height:100vh;padding:24px}");
                html.append(".wrap{max-width:760px;margin:0 auto}");
                html.append(".eyebrow{letter-spacing:.18em;font-size:11px;color:var(--accent2);text-transform:uppercase}");
                html.append("h1{font-size:clamp(28px,4vw,40px);margin:8px 0 4px;font-weight:700;letter-spacing:-.02em}");
                html.append(".sub{color:var(--t2);font-size:14px;margin:0 0 20px}");
                html.append("code{color:var(--t1);background:#ffffff10;padding:2px 6px;border-radius:6px}");
                html.append(".card{background:linear-gradient(160deg,#ffffff0a,#ffffff03);border:1px solid var(--line);border-radius:20px;padding:20px;backdrop-filter:blur(12px)}");
                html.append(".drop{border:1.5px dashed #4a4f63;border-radius:16px;padding:34px 18px;text-align:center;transition:.2s;cursor:pointer}");
                html.append(".drop.hot{border-color:var(--accent);background:#6c63ff14;transform:translateY(-1px)}");
                html.append(".drop b{display:block;font-size:17px;margin-bottom:6px}");
                html.append(".drop span{color:var(--t2);font-size:13px}");
                html.append(".row{display:flex;gap:10px;align-items:center;margin-top:14px;flex-wrap:wrap}");
                html.append("button{border:0;border-radius:12px;padding:12px 18px;font-size:14px;font-weight:600;cursor:pointer;transition:.15s}");
                html.append("button:active{transform:scale(.97)}");
                html.append(".primary{background:linear-gradient(135deg,var(--accent),#8b7bff);color:#fff;box-shadow:0 6px 24px #6c63ff44}");
                html.append(".ghost{background:#ffffff0d;color:var(--t1);border:1px solid var(--line)}");
                html.append(".bar{height:6px;background:#ffffff10;border-radius:99px;overflow:hidden;margin-top:14px;display:none}");
                html.append(".bar>i{display:block;height:100%;width:0;background:linear-gradient(90deg,var(--accent),var(--accent2));transition:width .2s}");
                html.append(".status{color:var(--t2);font-size:13px;margin-top:10px;min-height:18px}");
                html.append("h2{font-size:15px;margin:24px 0 10px;color:var(--t2);font-weight:600;letter-spacing:.02em}");
                html.append("ul{list-style:none;margin:0;padding:0}");
                html.append("li{display:flex;justify-content:space-between;gap:12px;padding:12px 4px;border-bottom:1px solid #ffffff0a;font-size:14px}");
                html.append("li a{color:#b9b2ff;text-decoration:none;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}");
                html.append("li small{color:var(--t2);flex:0 0 auto}");
                html.append(".empty{color:var(--t2);font-size:13px;padding:14px 4px}");
                html.append("@media(max-width:520px){body{padding:16px}.card{padding:16px}}");
                html.append("</style></head><body><div class=wrap>");
                html.append("<div class=eyebrow>Welrerio Launcher</div><h1>文件快传</h1>");
                html.append("<p class=sub>目标目录 <code>").append(dirHtml).append("</code> · 手机与车机保持同一 Wi-Fi</p>");
                html.append("<div class=card>");
                html.append("<div class=drop id=drop><b>拖拽文件到这里</b><span>或点击选择 · 支持多文件与 APK</span><input id=file type=file multiple hidden></div>");
                html.append("<div class=bar id=bar><i id=fill></i></div>");
                html.append("<div class=status id=status></div>");
                html.append("<div class=row><button class=primary onclick=document.getElementById('file').click()>选择文件</button><button class=ghost onclick=load()>刷新列表</button></div>");
                html.append("</div>");
                html.append("<h2>车机上的文件</h2><ul id=list><li class=empty>加载中…</li></ul></div><script>");
                html.append("var DIR=").append(dirJs).append(";");
                html.append("var busy=false;");
                html.append("var drop=document.getElementById('drop'),input=document.getElementById('file'),bar=document.getElementById('bar'),fill=document.getElementById('fill'),status=document.getElementById('status');");
                html.append("drop.onclick=function(){input.click()};");
                html.append("drop.ondragover=function(e){e.preventDefault();drop.classList.add('hot')};");
                html.append("drop.ondragleave=function(){drop.classList.remove('hot')};");
                html.append("drop.ondrop=function(e){e.preventDefault();drop.classList.remove('hot');up(e.dataTransfer.files)};");
                html.append("input.onchange=function(){up(input.files);input.value=''};");
                html.append("function fmt(n){if(n<1024)return n+' B';if(n<1048576)return (n/1024).toFixed(1)+' KB';return (n/1048576).toFixed(1)+' MB'}");
                html.append("function up(fs){if(!fs||!fs.length||busy)return;busy=true;bar.style.display='block';var i=0;");
                // Files go strictly one after another: each XHR's success starts the next, and a
                // non-2xx status stops the batch and shows the server's text. The busy flag
                // rejects a new batch while one runs. When all finish, syncDir resets DIR to the
                // root before reloading the list.
                html.append("function next(){if(i>=fs.length){status.textContent='全部完成，已保存在车机：'+DIR;busy=false;setTimeout(function(){bar.style.display='none';fill.style.width='0'},900);syncDir().then(load);return}var f=fs[i++];status.textContent='正在上传 '+f.name+' ('+i+'/'+fs.length+')';var fd=new FormData();fd.append('files-'+i,f,f.name);var xhr=new XMLHttpRequest();xhr.open('POST','/upload?dir='+encodeURIComponent(DIR));xhr.upload.onprogress=function(e){if(e.lengthComputable){fill.style.width=(e.loaded/e.total*100)+'%'}};xhr.onload=function(){var body=(xhr.responseText||'').trim();if(xhr.status>=200&&xhr.status<300){status.textContent='已上传：'+(body||f.name);next()}else{status.textContent='上传失败：'+(body||('HTTP '+xhr.status));busy=false;bar.style.display='none'}};xhr.onerror=function(){status.textContent='网络错误，检查车机是否还在快传';busy=false};xhr.send(fd)}next()}");
                html.append("function syncDir(){return fetch('/api/dir').then(function(r){return r.text()}).then(function(t){if(t&&t.trim()){DIR=t.trim()}}).catch(function(){})}");
                // Directories sort first, since b.dir-a.dir coerces booleans to 1 or 0, then by
                // name. Clicking a directory sets DIR to its absolute path and reloads; files link
                // to /api/dl. Names are set through textContent, so they are never parsed as HTML.
                html.append("function load(){fetch('/api/list?path='+encodeURIComponent(DIR)).then(function(r){return r.json()}).then(function(js){var l=document.getElementById('list');l.innerHTML='';if(!js.length){l.innerHTML='<li class=empty>当前目录为空</li>';return}js.sort(function(a,b){return (b.dir-a.dir)||a.name.localeCompare(b.name)});js.forEach(function(o){var li=document.createElement('li');var a=document.createElement('a');a.textContent=(o.dir?'▸ ':'· ')+o.name;if(o.dir){a.href='#';a.onclick=(function(p){return function(ev){ev.preventDefault();DIR=p;load()}})(o.path)}else{a.href='/api/dl?path='+encodeURIComponent(o.path)}var s=document.createElement('small');s.textContent=o.dir?'目录':fmt(o.size);li.appendChild(a);li.appendChild(s);l.appendChild(li)})}).catch(function(){document.getElementById('list').innerHTML='<li class=empty>列表读取失败</li>'})}");
                html.append("syncDir().then(load);</script></body></html>");

                // Content-Length is taken from the encoded bytes because the page holds multi-byte
                // Chinese text.
                byte[] body = html.toString().getBytes("UTF-8");
                out.write(("HTTP/1.1 200 OK\r\n"
                        + "Content-Type: text/html; charset=utf-8\r\n"
                        + "Content-Length: " + body.length + "\r\n"
                        + "Connection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(body); out.flush();
                return;
            }

            if ("/api/list".equals(relPath)) {
                // The path goes through resolveDir, so an empty or out-of-root path lists the
                // root. Any failure, or an unreadable directory where listFiles returns null,
                // still answers 200 with "[]". Entries keep listFiles order, and directories
                // report size 0.
                String p = getQueryParam(query, "path");
                String json = "[]";
                try {
                    File dir = server.resolveDir(p);
                    File[] files = dir.listFiles();
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    if (files != null) {
                        boolean first = true;
                        for (File f : files) {
                            if (!first) sb.append(',');
                            first = false;
                            sb.append("{\"name\":\"").append(escapeJson(f.getName()))
                              .append("\",\"path\":\"").append(escapeJson(f.getAbsolutePath()))
                              .append("\",\"size\":").append(f.isDirectory() ? 0L : f.length())
                              .append(",\"dir\":").append(f.isDirectory()).append('}');
                        }
                    }
                    sb.append(']');
                    json = sb.toString();
                } catch (Throwable ignored) {}
                byte[] jb = json.getBytes("UTF-8");
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\n"
                        + "Content-Type: application/json; charset=utf-8\r\n"
                        + "Content-Length: " + jb.length + "\r\n"
                        + "Connection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(jb); out.flush();
                return;
            }

            if ("/api/dir".equals(relPath)) {
                // Reads the static instance rather than the server argument; once the server is
                // stopped it returns an empty body, which the page's syncDir ignores, keeping its
                // current DIR.
                TransferServer i = instance;
                sendText(client, 200, i == null || i.rootDir == null ? "" : i.rootDir.getAbsolutePath());
                return;
            }

            if ("/api/dl".equals(relPath)) {
                // The file must lie strictly below the canonical root, since the separator suffix
                // excludes the root itself, and must be a regular file. Content-Length is
                // f.length() taken before streaming, and the filename in the header goes through
                // escapeJson.
                String p = getQueryParam(query, "path");
                try {
                    File root = server.rootDir.getCanonicalFile();
                    File f = new File(p).getCanonicalFile();
                    if (f.getPath().startsWith(root.getPath() + File.separator) && f.isFile()) {
                        OutputStream out = client.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\n"
                                + "Content-Type: application/octet-stream\r\n"
                                + "Content-Disposition: attachment; filename=\"" + escapeJson(f.getName()) + "\"\r\n"
                                + "Content-Length: " + f.length() + "\r\n"
                                + "Connection: close\r\n\r\n").getBytes("UTF-8"));
                        FileInputStream fis = new FileInputStream(f);
                        // Copies in 64 KB chunks until read returns 0 or -1; the finally block
                        // closes the file even if the socket write throws.
                        byte[] buf = new byte[65536]; int n;
                        try {
                            while ((n = fis.read(buf)) > 0) out.write(buf, 0, n);
                        } finally { fis.close(); }
                        out.flush();
                        return;
                    }
                    sendMessagePage(client, 404, "文件不存在");
                } catch (Throwable e) { sendMessagePage(client, 404, "文件不存在"); }
                return;
            }

            if ("/favicon.ico".equals(relPath)) {
                OutputStream out = client.getOutputStream();
                // Empty 204 answer to the browser's automatic icon request, with no body and no
                // Content-Length.
                out.write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                out.flush();
                return;
            }

            sendMessagePage(client, 404, "Not Found");
            return;
        }

        // ===== POST：上传文件（任意类型，目录取自 dir 参数）=====
        if ("POST".equals(method) && contentLength > 0) {
            // The whole body is held in one array, so this 536,870,912-byte cap bounds the
            // allocation below.
            if (contentLength > 512 * 1024 * 1024) {
                sendMessagePage(client, 413, "文件过大（上限 512MB）");
                return;
            }

            byte[] allData = new byte[contentLength];
            int offset = 0;
            // read may return fewer bytes than asked, so the loop keeps going until the array is
            // full or the stream ends.
            while (offset < contentLength) {
                int n = in.read(allData, offset, contentLength - offset);
                if (n < 0) break;
                offset += n;
            }
            // A truncated body is only logged; no response is sent and nothing is saved.
            if (offset < contentLength) {
                Log.w(TAG, "上传中断 " + offset + "/" + contentLength);
                return;
            }

            // 解析多文件上传（multipart），无分隔符时整体存为 upload.bin
            String boundary = null;
            String errMsg = null;
            ArrayList<String> saved = new ArrayList<String>();
            String uploadDirParam = getQueryParam(query, "dir");
            try {
                // Takes the boundary parameter from Content-Type and strips surrounding quotes;
                // "multipart/form-data; boundary=----XYZ" gives "----XYZ". If the parameter
                // repeats, the last one wins.
                String[] segs = contentType.split(";");
                for (String seg : segs) {
                    seg = seg.trim();
                    if (seg.startsWith("boundary=")) {
                        boundary = seg.substring(9);
                        if (boundary.startsWith("\"") && boundary.endsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
                    }
                }
                // Without a boundary the raw body is stored whole as upload.bin, with a numbered
                // name if that exists.
                if (boundary == null || boundary.length() == 0) {
                    String written = server.saveFile(uploadDirParam, "upload.bin", allData, 0, contentLength);
                    if (written != null) saved.add(written);
                    else errMsg = "写入 upload.bin 失败（目录不可写或空间不足）";
                } else {
                    // 按字节找分隔符，各文件内容直接从 allData 写出，不另复制
                    byte[] dlt = ("--" + boundary).getBytes("ISO-8859-1");
                    int pos = indexOf(allData, dlt, 0, contentLength);
                    if (pos < 0) errMsg = "上传内容格式不对（没找到分隔符）";
                    else {
                        // Each part runs from just after one delimiter to the start of the next,
                        // or to the end of the body when no further delimiter exists, in which
                        // case this is the last pass.
                        pos += dlt.length;
                        while (pos < contentLength) {
                            int np = indexOf(allData, dlt, pos, contentLength);
                            int partStart = pos, partEnd;
                            if (np < 0) { partEnd = contentLength; pos = contentLength; }
                            else { partEnd = np; pos = np + dlt.length; }
                            // he marks the end of the part's header lines; a part without a blank
                            // line is skipped, or ends parsing when it is the last part.
                            int he = indexOf(allData, "\r\n\r\n".getBytes("ISO-8859-1"), partStart, partEnd);
                            if (he < 0) { if (np < 0) break; continue; }
                            String ph = new String(allData, partStart, he - partStart, "ISO-8859-1");
                            // Content starts after the four-byte blank line, and the CRLF before
                            // the next delimiter is trimmed. Example:
                            // "…filename=\"a.txt\"\r\n\r\nhi\r\n--XYZ" gives cs at 'h' and a
                            // length of 2.
                            int cs = he + 4, ce2 = partEnd;
                            if (ce2 - cs >= 2 && allData[ce2 - 2] == '\r' && allData[ce2 - 1] == '\n') ce2 -= 2;
                            String filename = "upload.bin";
                            // 10 is the length of `filename="`; the name ends at the next quote. A
                            // part with no filename, such as a plain form field, is still saved,
                            // as upload.bin.
                            int fi = ph.indexOf("filename=\"");
                            if (fi >= 0) {
                                int fs = fi + 10, fe = ph.indexOf('\"', fs);
                                // 请求按 ISO-8859-1 逐字节读入，文件名是浏览器发来的 UTF-8 字节，要还原成中文
                                if (fe > fi) filename = new String(ph.substring(fs, fe).getBytes("ISO-8859-1"), "UTF-8");
                            }
                            // Path separators and ".." are replaced so the name is one entry
                            // inside the chosen directory: "../x/y.apk" becomes "__x_y.apk". An
                            // empty name such as filename="" falls back to upload.bin.
                            String safe = filename.replace('\\', '_').replace('/', '_').replace("..", "_");
                            if (safe.length() == 0) safe = "upload.bin";
                            // Every part goes to the same dir parameter and is written straight
                            // from allData by offset. The first failed save stops the loop,
                            // leaving files already written on disk.
                            String one = server.saveFile(uploadDirParam, safe, allData, cs, ce2 - cs);
                            if (one == null) { errMsg = "保存失败：" + filename + "（目录不可写或空间不足）"; break; }
                            saved.add(one);
                            // After a delimiter, CRLF means another part follows and "--" marks
                            // the closing delimiter; anything else just rescans from pos.
                            if (np >= 0) {
                                if (pos + 1 < contentLength && allData[pos] == '\r' && allData[pos + 1] == '\n') pos += 2;
                                else if (pos + 1 < contentLength && allData[pos] == '-' && allData[pos + 1] == '-') break;
                                else continue;
                            } else break;
                        }
                        // A delimiter was found but no part yielded a saved file, so the request
                        // is reported as empty.
                        if (errMsg == null && saved.isEmpty()) errMsg = "上传内容里没有文件";
                    }
                }
            } catch (Throwable t) { Log.w(TAG, "save fail: " + t); errMsg = "解析失败：" + t.getMessage(); }

            // Any error answers 500 with only the reason, even if some files were saved; otherwise
            // it answers 200 with the saved names joined by '、', which the page shows as the
            // status.
            if (errMsg != null) {
                Log.w(TAG, "上传失败 dir=" + getQueryParam(query, "dir") + " → " + errMsg);
                sendText(client, 500, "上传失败：" + errMsg);
            } else {
                Log.i(TAG, "上传成功 " + saved);
                StringBuilder allNames = new StringBuilder();
                for (int si = 0; si < saved.size(); si++) {
                    if (si > 0) allNames.append('、');
                    allNames.append(saved.get(si));
                }
                sendText(client, 200, "已保存：" + allNames.toString());
            }
            return;
        }

        // Reached by methods other than GET and POST, and by POSTs whose Content-Length is
        // missing, zero, negative or unparseable.
        sendMessagePage(client, 404, "Not Found");
    }
}
