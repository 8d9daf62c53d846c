package support;

import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.util.Log;

/**
 * 方控播放/暂停的延后执行：等 600ms，期间播放器状态已变（车机原生通道已切换过）就不再发，
 * 否则按当前状态发 pause() 或 play()，一次按键只生效一次。mode 3 = 播放/暂停。
 */
public final class DelayedControlTask implements Runnable {
    public final MediaController controller;
    public final PlaybackStateCallback callback;
    public final boolean[] flag;
    public final int mode;

    public DelayedControlTask(MediaController controller, PlaybackStateCallback callback, boolean[] flag, int mode) {
        this.controller = controller;
        this.callback = callback;
        this.flag = flag;
        this.mode = mode;
    }

    @Override public void run() {
        try { controller.unregisterCallback(callback); } catch (Throwable ignored) {}
        if (flag[0]) {
            Log.w("XpMediaKey", "方控 playpause 已由车机切换 → 不再重复发送");
            return;
        }
        try {
            PlaybackState st = controller.getPlaybackState();
            boolean playing = st != null && st.getState() == PlaybackState.STATE_PLAYING;
            if (playing) controller.getTransportControls().pause();
            else controller.getTransportControls().play();
            Log.w("XpMediaKey", "方控 playpause → " + (playing ? "pause()" : "play()") + " " + controller.getPackageName());
        } catch (Throwable t) {
            Log.e("XpMediaKey", "方控执行失败: " + t.getMessage());
        }
    }
}
