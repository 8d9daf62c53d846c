package ota;

import com.welrerio.launcher.settings.AboutActivity;

/** 手动检查更新的回执目标：MainTask(10) 在后台查完后，经 activity.handler 把结果写进 activity.urlView。 */
public final class ServerUrlCallback {
    public final AboutActivity activity;

    public ServerUrlCallback(AboutActivity activity) {
        this.activity = activity;
    }
}
