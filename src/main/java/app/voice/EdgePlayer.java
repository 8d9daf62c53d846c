package app.voice;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/** 边缘播报的流式播放：收到一段 PCM（24kHz 16bit 单声道）就写进 AudioTrack，播到末尾放开 doneLatch。 */
public final class EdgePlayer {
    public final AudioTrack track;
    public final CountDownLatch doneLatch = new CountDownLatch(1);
    /** 已写入的字节数。 */
    public volatile long writtenOffset;
    private volatile boolean stopped;

    public EdgePlayer(int sampleRate) {
        int min = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(min, sampleRate))
                .build();
        track.play();
    }

    public void write(byte[] pcm, int off, int len) {
        if (stopped || len <= 0) return;
        track.write(pcm, off, len);
        writtenOffset += len;
    }

    /** 数据写完：播放头到达最后一帧时放开 doneLatch。 */
    public void finish() {
        int frames = (int) (writtenOffset / 2);
        if (frames <= 0 || track.getPlaybackHeadPosition() >= frames) {
            doneLatch.countDown();
            return;
        }
        track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack t) {
                doneLatch.countDown();
            }

            @Override
            public void onPeriodicNotification(AudioTrack t) {
            }
        }, new Handler(Looper.getMainLooper()));
        track.setNotificationMarkerPosition(frames);
    }

    public void stop() {
        stopped = true;
        try {
            track.stop();
            track.release();
        } catch (Throwable ignored) {
        }
        doneLatch.countDown();
    }

    public String describe() {
        int head;
        try {
            head = track.getPlaybackHeadPosition();
        } catch (Throwable t) {
            head = -1;
        }
        return "written=" + writtenOffset + "B head=" + head + " stopped=" + stopped;
    }
}
