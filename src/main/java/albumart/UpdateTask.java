package albumart;

import android.util.Log;

/**
 * mode 0：xp-media-repo 线程主体，循环刷新当前媒体会话（通知监听未授权时稍后重试）；
 * mode 1：主线程上把最新快照分发给所有监听者。
 */
public final class UpdateTask implements Runnable {
    public final MediaRepository repo;
    public final int mode;

    public UpdateTask(MediaRepository repo, int mode) {
        this.repo = repo;
        this.mode = mode;
    }

    @Override public void run() {
        switch (mode) {
        case 0:
            boolean denied = false;
            while (repo.started) {
                try {
                    repo.refreshActiveSession();
                    denied = false;
                } catch (SecurityException e) {
                    // 通知使用权未开启：只记一次，之后照常重试
                    if (!denied) Log.w("XpMediaRepo", "通知使用权未开启，无法读取媒体会话: " + e.getMessage());
                    denied = true;
                } catch (Throwable t) {
                    Log.e("XpMediaRepo", "刷新媒体会话失败: " + t);
                }
                try {
                    Thread.sleep(denied ? 3000L : 1000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
            return;
        default:
            TrackInfo t = repo.track;
            for (MediaListener l : repo.listeners) {
                try {
                    l.onTrackChanged(t);
                } catch (Throwable e) {
                    Log.e("XpMediaRepo", "监听回调异常: " + e);
                }
            }
        }
    }
}
