package app.floatwindow;

import android.view.View;

import app.launcher.LogUtil;

/**
 * Runs one small job on a PrefsProvider chosen by kind: 0 advances the slideshow and reposts
 * itself every second while rotating, 1 stamps the last active time, and any other kind hides the
 * cover view.
 */
public final class WallpaperTask implements Runnable {

    public final int kind;
    public final PrefsProvider owner;

    public WallpaperTask(PrefsProvider owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PrefsProvider provider = this.owner;
                if (provider.rotating) {
                    try {
                        PrefsProvider.advanceSlideshow(provider);
                    } catch (Throwable ex) {
                        // An exception from one step is logged and does not end the loop.
                        LogUtil.error("壁纸轮播出错: ", ex, "XpWallpaper");
                    }
                    // rotating is read again after the step, so a stop made during it ends the
                    // repost chain.
                    if (provider.rotating) {
                        provider.handler.postDelayed(this, 1000L);
                    }
                }
                return;
            case 1:
                // Wall-clock milliseconds, not uptime.
                long now = System.currentTimeMillis();
                this.owner.lastActiveTime = now;
                return;
            default:
                View droneLayer = this.owner.coverView;
                if (droneLayer != null) {
                    droneLayer.setVisibility(View.GONE);
                }
                return;
        }
    }
}
