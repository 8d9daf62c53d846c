package app.voice;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 边缘播报的工作线程：取连接 → 发配置和 SSML → 边收音频边播 → 等播完；成功回 done.onDone()，
 * 失败回 done.onError(原因)（由调用方改走原车 TTS）。被新的播报取代（cancelled）时什么都不回。
 */
public final class EdgeSpeakTask implements Runnable {
    private static final String TAG = "XpDoubao";
    public final EdgeTask task;
    public final long startedAt;
    public final String text;
    public final String voice;
    public final Context app;
    public final SpeakCallback done;

    public EdgeSpeakTask(EdgeTask task, long startedAt, String text, String voice, Context app, SpeakCallback done) {
        this.task = task;
        this.startedAt = startedAt;
        this.text = text;
        this.voice = voice;
        this.app = app;
        this.done = done;
    }

    @Override
    public void run() {
        EdgeConnection conn = null;
        EdgePlayer player = null;
        String error = null;
        try {
            conn = VoiceHelper.acquireConnection();
            task.connection = conn;
            if (conn.statusCode != 101) throw new IOException("edge 握手 HTTP " + conn.statusCode);
            if (task.cancelled) return;
            SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT+0000 (Coordinated Universal Time)'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String ts = fmt.format(new Date());
            conn.sendText("X-Timestamp:" + ts + "\r\nContent-Type:application/json; charset=utf-8\r\nPath:speech.config\r\n\r\n"
                    + "{\"context\":{\"synthesis\":{\"audio\":{\"metadataoptions\":{\"sentenceBoundaryEnabled\":\"false\","
                    + "\"wordBoundaryEnabled\":\"false\"},\"outputFormat\":\"raw-24khz-16bit-mono-pcm\"}}}}");
            conn.sendText("X-RequestId:" + UUID.randomUUID().toString().replace("-", "") + "\r\nContent-Type:application/ssml+xml\r\n"
                    + "X-Timestamp:" + ts + "Z\r\nPath:ssml\r\n\r\n" + VoiceHelper.buildSsml(text, voice));
            player = new EdgePlayer(24000);
            task.player = player;
            int segments = 0;
            while (!task.cancelled) {
                Object[] m = conn.readMessage();
                int op = (Integer) m[0];
                byte[] p = (byte[]) m[1];
                if (op == 8) throw new IOException("edge 服务端关闭连接");
                if (op == 1) {
                    if (new String(p, StandardCharsets.UTF_8).contains("Path:turn.end")) break;
                } else if (op == 2 && p.length >= 2) {
                    // 二进制帧：2 字节头长度 + 头 + 音频
                    int head = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
                    if (2 + head <= p.length && new String(p, 2, head, StandardCharsets.US_ASCII).contains("Path:audio")) {
                        if (segments == 0) Log.i(TAG, "edge 首包 " + (System.currentTimeMillis() - startedAt) + "ms");
                        player.write(p, 2 + head, p.length - 2 - head);
                        segments++;
                    }
                }
            }
            if (task.cancelled) return;
            if (segments == 0) throw new IOException("edge 没收到音频");
            VoiceHelper.keepIdleConnection(conn);
            conn = null;
            player.finish();
            if (!VoiceHelper.awaitPlayback(player, segments)) error = "edge 播放挂住";
            Log.i(TAG, "edge 播完 " + segments + " 段，用时 " + (System.currentTimeMillis() - startedAt) + "ms");
        } catch (Throwable t) {
            error = VoiceHelper.describeError(t);
        } finally {
            if (conn != null) VoiceHelper.closeQuietly(conn);
            if (player != null) player.stop();
        }
        if (task.cancelled || done == null) return;
        if (error == null) done.onDone();
        else done.onError(error);
    }
}
