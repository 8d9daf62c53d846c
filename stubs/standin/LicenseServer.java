/*
 * Stand-in for the launcher's licence server (https://licensing.example/xp, the default of
 * OnlineLicense.getServerUrl). It ALWAYS refuses: it holds no signing key, so the device list and
 * the feature policy it serves carry a signature that never verifies and never name this device;
 * activation is refused with an error text; the QR login hands out a challenge that is never
 * confirmed, and binding fails. Each answer is computed from the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class LicenseServer implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = StandInHttps.body(ex);
        long now = System.currentTimeMillis();
        if (path.endsWith("/version")) {
            StandInHttps.send(ex, 200, "application/json", "{\"stamp\":\"" + hex("day" + now / 86400000L).substring(0, 12) + "\"}");
        } else if (path.endsWith("/licenses.json")) {
            // A list signed by nobody: its signature is a hash, not an ECDSA signature, and it
            // names no device, so it never verifies for this device.
            String payload = "{\"updatedAt\":" + now + ",\"cert\":\"\",\"devices\":[]}";
            StandInHttps.send(ex, 200, "application/json", signedLike(payload, now));
        } else if (path.endsWith("/features.json")) {
            String payload = "{\"stamp\":\"" + now + "\",\"features\":{\"radio\":false,\"xiaoxiao\":false}}";
            StandInHttps.send(ex, 200, "application/json", signedLike(payload, now));
        } else if (path.endsWith("/report")) {
            StandInHttps.send(ex, 200, "application/json", "{\"ok\":true,\"dev\":\"" + q.getOrDefault("dev", "") + "\"}");
        } else if (path.endsWith("/activate")) {
            StandInHttps.send(ex, 403, "application/json",
                    "{\"ok\":false,\"msg\":\"激活码无效，本机（" + field(body, "deviceCode") + "）未开通\"}");
        } else if (path.endsWith("/account/qr/poll")) {
            StandInHttps.send(ex, 200, "application/json", "{\"status\":\"waiting\",\"challengeId\":\"" + q.getOrDefault("challengeId", "") + "\"}");
        } else if (path.endsWith("/account/qr")) {
            String id = hex(q.getOrDefault("deviceCode", "") + now).substring(0, 20);
            StandInHttps.send(ex, 200, "application/json", "{\"challengeId\":\"" + id
                    + "\",\"qrContent\":\"https://licensing.example/xp/bind?c=" + id + "\",\"expiresIn\":120}");
        } else if (path.endsWith("/account/bind")) {
            StandInHttps.send(ex, 200, "application/json", "{\"ok\":false,\"code\":\"TOKEN_INVALID\",\"msg\":\"challenge not confirmed\"}");
        } else {
            StandInHttps.send(ex, 404, "text/plain", "no such licence endpoint " + path);
        }
    }

    private static String signedLike(String payload, long now) {
        byte[] p = payload.getBytes(StandardCharsets.UTF_8);
        byte[] s = new byte[64];
        byte[] h = sha(payload + now);
        System.arraycopy(h, 0, s, 0, 32);
        System.arraycopy(h, 0, s, 32, 32);
        return "{\"p\":\"" + Base64.getEncoder().encodeToString(p) + "\",\"s\":\"" + Base64.getEncoder().encodeToString(s) + "\"}";
    }

    private static String field(String json, String name) {
        int i = json.indexOf("\"" + name + "\"");
        if (i < 0) return "";
        int a = json.indexOf('"', json.indexOf(':', i) + 1);
        int b = a < 0 ? -1 : json.indexOf('"', a + 1);
        return a < 0 || b < 0 ? "" : json.substring(a + 1, b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] sha(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : sha(s)) sb.append(String.format("%02x", b & 255));
        return sb.toString();
    }
}
