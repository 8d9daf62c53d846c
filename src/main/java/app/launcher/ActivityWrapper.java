/*
 * Input-dialog callback that acts only in mode 0: it treats the typed text as a download link for
 * the store page, checks the scheme, derives a file name from the URL and starts the download.
 */
package app.launcher;

import com.welrerio.launcher.AppStoreActivity;

import app.aircon.ui.InputCallback;

/**
 * 输入框回调，holder 是发起的页面：mode 0 是应用商店的“从链接安装”，把链接交给下载安装。
 * 其他 mode 只是把 holder 带给后台任务（MainTask 读 holder 回到页面上）。
 */
public final class ActivityWrapper implements InputCallback {
    public final Object holder;
    public final int mode;

    public ActivityWrapper(Object holder, int mode) {
        this.holder = holder;
        this.mode = mode;
    }

    @Override
    public void onInput(String text) {
        // Other modes ignore the input. holder is cast to AppStoreActivity only in mode 0, so it
        // must be one there.
        if (mode != 0) return;
        AppStoreActivity store = (AppStoreActivity) holder;
        String url = text == null ? "" : text.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            store.toast("请填写 http(s) 开头的下载地址");
            return;
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        int q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        if (name.length() == 0) name = "download.apk";
        store.startDownload(url, name, null);
    }
}
