/*
 * Runs one of two jobs, chosen by the order of the constructor arguments. (Context, int[][])
 * builds mode 0, which attaches or refreshes the PlateView overlay; (int[][], Context) builds mode
 * 1, which applies new bounds while a split is active. Mode 1 posts a refresh to SplitController,
 * posts a mode-0 SplitStarter to PlateState's main handler so the underlay gets the same bounds,
 * hides the desktop cards, and replaces the watcher thread. Mode 0 touches the view and window
 * manager, which is why mode 1 posts it to the main handler.
 */
package app.split;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import app.launcher.LogUtil;
import com.welrerio.launcher.LauncherActivity;

public final class SplitStarter implements Runnable {
    public final int mode; public final Context context; public final int[][] windows;

    public SplitStarter(Context context, int[][] windows) { this.mode = 0; this.context = context; this.windows = windows; }
    public SplitStarter(int[][] windows, Context context) { this.mode = 1; this.windows = windows; this.context = context; }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: { // 底板挂载：已挂则刷新分区，否则首次挂上悬浮窗
                Context ctx = this.context;
                // The first context seen is kept, and later calls do not replace it.
                if (PlateState.appContext == null) PlateState.appContext = ctx;
                PlateView view = PlateState.plateView;
                int[][] bounds = this.windows;
                if (view != null) {
                    view.windows = bounds == null ? new int[0][] : bounds; // 已挂：刷分区即可
                    view.invalidate();
                    break;
                }
                boolean canDraw;
                try {
                    Context actx = PlateState.appContext;
                    // Any failure while checking overlay permission counts as no permission.
                    canDraw = actx != null && Settings.canDrawOverlays(actx);
                } catch (Throwable t) {
                    canDraw = false;
                }
                // Attaching needs both permission and a wallpaper. Without them nothing is added,
                // and a later call tries again.
                if (canDraw && PlateState.wallpaper != null) {
                    try {
                        PlateView v = new PlateView(ctx);
                        // Uses the application-overlay window type from API 26 and the older phone
                        // type before it.
                        int type = Build.VERSION.SDK_INT >= 26 ? 2038 : 2002;
                        PlateState.layoutParams = new WindowManager.LayoutParams(
                                -1, -1, type, 312, -3);
                        PlateState.layoutParams.gravity = 8388659;
                        v.windows = bounds == null ? new int[0][] : bounds;
                        // The window manager is fetched lazily; if it is still null, addView
                        // throws and the catch below logs it.
                        if (PlateState.windowManager == null && PlateState.appContext != null)
                            PlateState.windowManager = (WindowManager) PlateState.appContext.getSystemService("window");
                        PlateState.windowManager.addView(v, PlateState.layoutParams);
                        PlateState.plateView = v; // addView 成功才存：异常则保持 null
                        Log.i(PlateState.TAG, "底板已挂上 窗数=" + (bounds == null ? 0 : bounds.length));
                    } catch (Throwable t) {
                        LogUtil.logError(t, new StringBuilder("底板挂悬浮窗失败: "), PlateState.TAG);
                    }
                    break;
                }
                Log.i(PlateState.TAG, "底板不挂：" + (PlateState.wallpaper == null ? "没有壁纸底图" : "没有悬浮窗权限"));
                break;
            }
            default: {
                // Does nothing unless a split is running and not closing.
                if (SplitManager.splitActive && !SplitManager.closing) {
                    int[][] fresh = this.windows;
                    // An empty array keeps the previous bounds instead of clearing them.
                    if (fresh.length > 0) SplitManager.bounds = fresh;
                    Context c2 = this.context;
                    int[][] freshBounds = SplitManager.bounds;
                    // A positive savedSlot takes precedence over focusedSlot.
                    int liveSlot = SplitManager.savedSlot > 0 ? SplitManager.savedSlot : SplitManager.focusedSlot;
                    if (c2 != null) { // 交给 SplitController 刷新分区
                        // The application context is preferred, so the static field does not hold
                        // an activity.
                        SplitController.appContext = c2.getApplicationContext() != null ? c2.getApplicationContext() : c2;
                        SplitController.bounds = freshBounds == null ? new int[0][] : freshBounds;
                        SplitController.slot = liveSlot;
                        SplitController.handler.post(new ScheduledAction(5));
                    }
                    Context c3 = this.context;
                    int[][] freshBounds2 = SplitManager.bounds;
                    if (c3 != null) { // 底板同步分区
                        Context app = c3.getApplicationContext() != null ? c3.getApplicationContext() : c3;
                        PlateState.mainHandler.post(new SplitStarter(app, freshBounds2));
                    }
                    LauncherActivity.setDesktopCardsHidden(true); // 分屏期间隐藏桌面卡片
                    Context c4 = this.context;
                    // The old watcher is detached before its interrupt, and the new one is stored
                    // only after start; once this returns, worker names the new thread.
                    Thread thread = SplitManager.worker;
                    SplitManager.worker = null;
                    if (thread != null) thread.interrupt();
                    Thread watcher = new Thread(new BackgroundTask2(c4, 5), "xp-split-watch");
                    // A daemon thread, so the watcher does not keep the process alive.
                    watcher.setDaemon(true);
                    watcher.start();
                    SplitManager.worker = watcher;
                    SplitManager.notifySplitChanged(this.context, "分屏已打开：左下角圆钮可换应用 / 交换 / 退出");
                }
                break;
            }
        }
    }
}
