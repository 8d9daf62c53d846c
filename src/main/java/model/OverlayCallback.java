package model;

import android.util.Log;

/**
 * mode 0：主题配色变化时重刷副驾窗口；
 * mode 1：挂载 1.2 秒后校验窗口真的显示了（已附着且有尺寸）：成功记下可用的窗口 TYPE，
 * 失败则换下一个 TYPE 重挂（升档重挂）。
 */
public final class OverlayCallback implements Runnable {
    public final int mode;

    public OverlayCallback(int mode) {
        this.mode = mode;
    }

    @Override public void run() {
        switch (mode) {
        case 0:
            PassengerLyricOverlay.applyTheme(PassengerLyricOverlay.sRoot);
            return;
        default:
            if (PassengerLyricOverlay.sRoot == null || PassengerLyricOverlay.sAppCtx == null) return;
            int type = PassengerLyricOverlay.WIN_TYPES[PassengerLyricOverlay.sTypeIdx];
            if (PassengerLyricOverlay.sRoot.isAttachedToWindow() && PassengerLyricOverlay.sRoot.getWidth() > 0) {
                PassengerLyricOverlay.getPrefs(PassengerLyricOverlay.sAppCtx).edit().putInt("win_type", type).apply();
                Log.i("XpPassengerLyric", "verify ok type=" + type);
                return;
            }
            if (PassengerLyricOverlay.sTypeIdx + 1 >= PassengerLyricOverlay.WIN_TYPES.length) {
                Log.w("XpPassengerLyric", "verify 失败，已无可换的 TYPE type=" + type);
                return;
            }
            PassengerLyricOverlay.hide("升档重挂");
            PassengerLyricOverlay.sTypeIdx++;
            PassengerLyricOverlay.show(PassengerLyricOverlay.sAppCtx);
        }
    }
}
