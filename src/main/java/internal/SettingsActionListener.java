/*
 * Handles the Subsonic settings buttons. Every click first saves the form fields to prefs. Mode 0
 * stops there; mode 1 then runs test on the activity's executor and posts its text back to the UI
 * thread. test builds authenticated URLs with subsonicUrl, fetches them with get, and reads the
 * "subsonic-response" JSON object. subsonicUrl and get are public so other callers can build and
 * fetch requests the same way.
 */
package internal;

import android.content.SharedPreferences;
import android.view.View;

import com.welrerio.launcher.lyric.SubsonicSettingsActivity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Subsonic 设置页按钮：mode 0 保存，mode 1 保存后在 executor 上逐个地址 ping 服务器，
 * 结果写到 txt_result。
 */
public final class SettingsActionListener implements View.OnClickListener {
    public final SubsonicSettingsActivity activity;
    public final int mode;

    public SettingsActionListener(SubsonicSettingsActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override public void onClick(View v) {
        final SubsonicSettingsActivity a = activity;
        // Saving comes first in both modes, so the connection test reads exactly what was typed;
        // the password is not trimmed, unlike the other fields.
        a.prefs.edit()
                .putBoolean("enabled", a.enableSwitch.isChecked())
                .putString("base_url", a.baseUrlInput.getText().toString().trim())
                .putString("base_url_lan", a.baseUrlLanInput.getText().toString().trim())
                .putString("user", a.userInput.getText().toString().trim())
                .putString(PasswordPrefs.KEY, a.passwordInput.getText().toString())
                .apply();
        if (mode == 0) {
            a.resultText.setText("已保存");
            return;
        }
        a.resultText.setText("连接中…");
        // Network work runs on the executor, off the UI thread; only the final text update returns
        // to the UI thread.
        a.executor.submit(() -> {
            String r = test(a.prefs);
            a.runOnUiThread(() -> a.resultText.setText(r));
        });
    }

    /** 内网、外网地址各 ping 一次 */
    public static String test(SharedPreferences prefs) {
        StringBuilder sb = new StringBuilder();
        // The LAN address is tried before the public one, each with its own result line.
        String[][] bases = {{"内网", prefs.getString("base_url_lan", "")}, {"外网", prefs.getString("base_url", "")}};
        for (String[] b : bases) {
            // A blank address is skipped; if both are blank, the prompt to fill in an address is
            // returned.
            if (b[1].trim().length() == 0) continue;
            String line;
            try {
                String body = get(subsonicUrl(prefs, b[1], "ping", null));
                // A non-200 response or a failed request gives a null body, and JSON without a
                // subsonic-response object also ends as "连不上".
                JSONObject resp = body == null ? null : new JSONObject(body).optJSONObject("subsonic-response");
                if (resp == null) line = "连不上";
                else if ("ok".equals(resp.optString("status"))) line = "连接成功（API " + resp.optString("version") + "）";
                else line = "被拒绝：" + (resp.optJSONObject("error") == null ? "?" : resp.optJSONObject("error").optString("message"));
            } catch (Throwable t) {
                // A JSON parse error or a failure to build the URL lands here with its message.
                line = "出错：" + t.getMessage();
            }
            if (sb.length() > 0) sb.append('\n');
            sb.append(b[0]).append(' ').append(line);
        }
        return sb.length() == 0 ? "请先填写服务器地址" : sb.toString();
    }

    /** Subsonic 接口地址，带 token 认证（md5(密码+盐)）；歌词查询（LyricCache）也用它。 */
    public static String subsonicUrl(SharedPreferences prefs, String base, String method, String query) throws Exception {
        // A fresh salt per call means each request carries a different token.
        String salt = Long.toHexString(System.nanoTime());
        // The token is MD5 of the password followed by the salt, encoded as UTF-8 bytes.
        byte[] d = MessageDigest.getInstance("MD5").digest((PasswordPrefs.getPassword(prefs) + salt).getBytes("UTF-8"));
        StringBuilder token = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the token is 32 characters.
        for (byte x : d) token.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        String b = base.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        // A base with no scheme defaults to plain http.
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "http://" + b;
        // query is appended as given, so it must start with "&" and already be URL-encoded.
        return b + "/rest/" + method + ".view?u=" + URLEncoder.encode(prefs.getString("user", ""), "UTF-8")
                + "&t=" + token + "&s=" + salt + "&v=1.16.1&c=xplauncher&f=json" + (query == null ? "" : query);
    }

    /** 5 秒连接、7 秒读取；非 200 返回 null */
    public static String get(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(7000);
            // Any non-200 status gives null without reading the body.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            in.transferTo(bos);
            in.close();
            return bos.toString("UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            // Disconnects on every path, including early returns and exceptions.
            if (c != null) c.disconnect();
        }
    }
}
