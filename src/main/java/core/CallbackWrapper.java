/*
 * Reads and writes Settings.Global string keys through a Context held in target, turning every
 * failure into null or false.
 */
package core;

import android.content.Context;
import android.provider.Settings;

/**
 * 空调卡片读写车况键。外层包着内层（new CallbackWrapper(new CallbackWrapper(ctx))）作为卡片的热区监听，
 * 内层持有 Context，经 Settings.Global 读写 strCarNNNN 镜像键。
 */
public final class CallbackWrapper implements AcTapListener {
    public final Object target;

    public CallbackWrapper(Object target) {
        this.target = target;
    }

    /** 读不到或出错返回 null。 */
    public String getValue(String key) {
        try {
            // If target is not a Context, the cast fails inside this try, and the method logs and
            // returns null.
            return Settings.Global.getString(((Context) target).getContentResolver(), key);
        } catch (Throwable t) {
            android.util.Log.w("XpAc", "读 " + key + " 失败: " + t);
            return null;
        }
    }

    public boolean setValue(String key, String value) {
        try {
            // Returns the result of putString; a missing permission or a failed cast gives false
            // after logging.
            return Settings.Global.putString(((Context) target).getContentResolver(), key, value);
        } catch (Throwable t) {
            android.util.Log.w("XpAc", "写 " + key + " 失败: " + t);
            return false;
        }
    }
}
