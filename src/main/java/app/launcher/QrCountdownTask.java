/*
 * Each run first checks that its QR flow is still the current one. It then either switches to the
 * expired state, or shows the whole seconds left and reposts itself on the account handler one
 * second later.
 */
package app.launcher;

import com.welrerio.launcher.ActivationActivity;

/**
 * 每秒刷新二维码剩余有效期，到点时切到“二维码已过期”状态；
 * 页面已关闭、流程已结束或 generation 与当前流程不一致时停止。
 */
public final class QrCountdownTask implements Runnable {
    public final ActivationActivity activity;
    public final long generation;
    public final long expiresAt;

    public QrCountdownTask(ActivationActivity activity, long gen, long expiresAt) {
        this.activity = activity;
        this.generation = gen;
        this.expiresAt = expiresAt;
    }

    @Override
    public final void run() {
        ActivationActivity c = this.activity;
        if (c.dead() || !c.mQrFlowActive
            || this.generation != c.mQrFlowGen) {
            return;
        }
        long leftMs = this.expiresAt - System.currentTimeMillis();
        if (leftMs <= 0) {
            c.showQrExpired();
            return;
        }
        if (c.mQrTimer != null) {
            // Integer division truncates, so 1999 ms left shows as 1 second.
            c.mQrTimer.setText("二维码有效期 " + leftMs / 1000L + " 秒");
        }
        c.mAccountHandler.postDelayed(this, 1000L);
    }
}
