/*
 * Stand-in for the launcher's update server (download.launcher.example). It serves the version
 * manifest /d/misc/ota/xp_version.json for a small APK it builds itself (a zip holding one text
 * entry), with sizeBytes and sha256 computed from that APK, and the APK at /d/misc/ota/<name>.
 * /d/misc/ota/bad/xp_version.json lists the same APK's size and hash but points at a second APK
 * of the same size whose hash differs, which the launcher must refuse. The offered versionCode
 * is the system property standin.update.version (default 2).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer implements HttpHandler {
    private final byte[] good = apk("good");
    private final byte[] bad = apk("badd");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int version = Integer.getInteger("standin.update.version", 2);
        if (path.endsWith("/bad/xp_version.json")) {
            StandInHttps.send(ex, 200, "application/json", manifest(version, "xp_launcher_bad.apk"));
        } else if (path.endsWith("/xp_version.json")) {
            StandInHttps.send(ex, 200, "application/json", manifest(version, "xp_launcher.apk"));
        } else if (path.endsWith("/xp_launcher.apk") || path.endsWith("/xp_launcher_bad.apk")) {
            byte[] b = path.endsWith("_bad.apk") ? bad : good;
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        } else {
            StandInHttps.send(ex, 404, "text/plain", "not found " + path);
        }
    }

    private String manifest(int version, String url) {
        return "{\"versionCode\":" + version + ",\"versionName\":\"1." + version + "\",\"url\":\"" + url
                + "\",\"sizeBytes\":" + good.length + ",\"sha256\":\"" + sha256(good) + "\"}";
    }

    private static byte[] apk(String tag) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                ZipEntry e = new ZipEntry("assets/standin.txt");
                e.setTime(0L);
                z.putNextEntry(e);
                z.write(("stand-in update " + tag).getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x & 255));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
