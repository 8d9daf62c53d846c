package support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/** 动态注册广播：API 33 起须声明 EXPORTED，车机其他进程发的方控广播才收得到。 */
public final class ReceiverCompat {
    private ReceiverCompat() {}

    public static void registerReceiver(Context ctx, BroadcastReceiver r, IntentFilter f) {
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(r, f, Context.RECEIVER_EXPORTED);
        else ctx.registerReceiver(r, f);
    }
}
