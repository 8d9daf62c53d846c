/*
 * play stops any earlier playback, stores the path and starts a MediaPlayer once a Surface exists;
 * otherwise onSurfaceTextureAvailable starts it. A player error or setup failure leads to
 * onPlayerError, which releases the player and sets up a MediaExtractor and MediaCodec on the
 * first video track, sets running and starts a decode thread. stop clears running, waits briefly
 * for that thread and releases player, codec and extractor. When the texture is destroyed, stop
 * runs and the Surface is released.
 */
package com.welrerio.launcher.wallpaper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import app.floatwindow.WallpaperErrorListener;
import app.floatwindow.WallpaperPreparedListener;
import app.launcher.LogUtil;
import app.split.TaskRunnable;

/**
 * 桌面视频壁纸：静音循环播放一个本地视频。先用 MediaPlayer 播；播放器报错时改用 MediaCodec 自己
 * 解码（TaskRunnable 8 的解码循环），两条路都画到这个 TextureView 上。
 */
public class VideoWallpaperView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "XpVideoWP";
    public MediaPlayer player;
    public MediaCodec codec;
    public MediaExtractor extractor;
    public volatile boolean running;
    private String path;
    private Surface surface;
    private Thread decoder;

    public VideoWallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Non-opaque so whatever lies beneath shows through where the texture has no opaque
        // pixels.
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    /** 播放 path（本地文件）；画面还没准备好时等 onSurfaceTextureAvailable 再开。 */
    public void play(String path) {
        // Stopping first means a new path never runs alongside the old player or decoder.
        stop();
        this.path = path;
        // Without a surface yet, only the path is stored.
        if (surface != null) startPlayer();
    }

    private void startPlayer() {
        try {
            MediaPlayer mp = new MediaPlayer();
            // Stored before setup so releasePlayer can free it if a later call throws.
            player = mp;
            mp.setSurface(surface);
            mp.setDataSource(path);
            mp.setLooping(true);
            mp.setOnPreparedListener(new WallpaperPreparedListener(this, 0));
            mp.setOnErrorListener(new WallpaperErrorListener(this, 0));
            mp.prepareAsync();
        } catch (Throwable t) {
            LogUtil.logError("视频壁纸播放器启动失败: ", t, TAG);
            // A synchronous setup failure goes straight to the decoder path.
            onPlayerError();
        }
    }

    /** 播放器出错：放掉它，改走 MediaCodec 解码。 */
    public void onPlayerError() {
        releasePlayer();
        // No fallback without a path or surface, or while a decoder is already running.
        if (path == null || surface == null || running) return;
        try {
            MediaExtractor ex = new MediaExtractor();
            extractor = ex;
            ex.setDataSource(path);
            MediaFormat format = null;
            // Only the first track whose MIME type starts with "video/" is selected; audio tracks
            // are never read, so this path is silent.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    ex.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                // The field is cleared before release so stop will not release it a second time.
                extractor = null;
                ex.release();
                Log.w(TAG, "视频里没有画面轨道: " + path);
                return;
            }
            MediaCodec c = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec = c;
            // Decoded frames render straight to the surface; flag 0 configures a decoder.
            c.configure(format, surface, null, 0);
            c.start();
            running = true;
            decoder = new Thread(new TaskRunnable(this, 8), "xp-video-decode");
            decoder.start();
            setVisibility(View.VISIBLE);
            Log.i(TAG, "播放器不行，改用解码器播放 " + path);
        } catch (Throwable t) {
            LogUtil.logError("视频壁纸解码器启动失败: ", t, TAG);
            // stop releases whatever was created before the failure.
            stop();
        }
    }

    /** 播放器开始出画面。 */
    public static void onPlaybackStarted(VideoWallpaperView view, MediaPlayer mp) {
        view.setVisibility(View.VISIBLE);
        Log.i(TAG, "视频壁纸开始播放 " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
    }

    /** 停掉两条播放路径并放掉资源。 */
    public void stop() {
        releasePlayer();
        // running is cleared before the join so the decode thread can see it; after at most 500 ms
        // the codec is stopped regardless.
        running = false;
        Thread d = decoder;
        decoder = null;
        if (d != null) {
            try {
                d.join(500);
            } catch (InterruptedException ignored) {
            }
        }
        if (codec != null) {
            try {
                // Exceptions from stop are ignored so release still runs.
                codec.stop();
            } catch (Throwable ignored) {
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        // The field is cleared before release so later calls see no player.
        player = null;
        if (mp != null) {
            try {
                mp.release();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        surface = new Surface(st);
        // A path set by play before the surface existed starts now.
        if (path != null) startPlayer();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        stop();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {}
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
}
