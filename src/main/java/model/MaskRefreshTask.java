package model;

import app.labels.DashMask;

/** 仪表屏遮罩定时刷新（挂上遮罩 5 秒后按昼夜与投屏状态重挂或撤下）。 */
public final class MaskRefreshTask implements Runnable {
    public final int mode;

    public MaskRefreshTask(int mode) {
        this.mode = mode;
    }

    @Override public void run() {
        // 遮罩已撤下时没有可用的上下文，也无需刷新
        if (DashMask.maskView != null) DashMask.refreshMask(DashMask.maskView.getContext());
    }
}
