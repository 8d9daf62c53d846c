/*
 * Shares a volatile ready flag and a Handler bound to the main Looper.
 */
package app.voice;

import android.os.Handler;
import android.os.Looper;

public abstract class MainThread {

    public static volatile boolean ready;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
