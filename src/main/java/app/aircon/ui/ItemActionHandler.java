/*
 * Handles a choice from a list dialog, with two meanings chosen by kind. For kind 1 it acts on one
 * app: entries below count launch it on a display read from payload, entry count opens the system
 * app-info page, and later entries ask to confirm uninstalling. For any other kind it acts on a
 * radio list: entries below count tune to a channel, entry count asks for a custom station
 * address, and later entries fetch the station list on a background thread.
 */
package app.aircon.ui;

import app.launcher.WallpaperItem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.launcher.AllAppsActivity;

import app.labels.AppManager;
import app.labels.DeferredTask;
import app.adbwifi.VoiceCallback;
import app.update.InstallCallback;
import app.split.TaskRunnable;
import perf.DockState;
import perf.ImportCallback;
import radio.AdbDisplayHelper;
import radio.ChannelInfo;

import java.util.ArrayList;

public final class ItemActionHandler implements ChoiceCallback {
    /** 使用类型：1=应用管理弹窗(WallpaperItem, AllAppsActivity)，其他=电台选择(DockState) */
    public final int kind;
    /**
     * Number of regular entries; the index equal to count and any index past it select the extra
     * menu items.
     */
    public final int count;
    public final KeyEvent.Callback host;
    /** kind=1 时为 WallpaperItem，其他为电台列表 */
    public final Object extra;
    public final Object payload;

    public ItemActionHandler(KeyEvent.Callback host, int count, Object payload, Object extra, int kind) {
        this.host = host;
        this.count = count;
        this.extra = extra;
        this.payload = payload;
        this.kind = kind;
    }

    public ItemActionHandler(int count, TextView payload, TextView extra, TextView host) {
        this.kind = 0;
        this.count = count;
        this.payload = payload;
        this.extra = extra;
        this.host = host;
    }

    @Override
    public void onSelected(int which) {
        switch (this.kind) {
            default: {
                Context ctx = (Context) payload;
                DockState cp = (DockState) host;

                if (which == count) {
                    DialogUtils.showInput(
                            ctx,
                            "自定义电台",
                            "电台地址，例如 https://example.com/live.mp3",
                            "",
                            InputType.TYPE_CLASS_TEXT,
                            "下一步",
                            new ImportCallback(cp, ctx)
                    );
                    return;
                }
                if (which > count) {
                    DockState.showProgress(ctx, "正在更新电台列表…");
                    ImportCallback onFetched = new ImportCallback(cp, ctx);
                    Context appContext = ctx.getApplicationContext();
                    // The fetch runs on a daemon thread with the application context, so it does
                    // not block the calling thread, keep the process alive or hold the activity.
                    Thread thread = new Thread(
                            new DeferredTask(appContext, onFetched),
                            "xp-radio-fetch"
                    );
                    thread.setDaemon(true);
                    thread.start();
                    return;
                }

                AdbDisplayHelper helper = AdbDisplayHelper.getInstance(ctx);
                ArrayList<ChannelInfo> channels = (ArrayList<ChannelInfo>) extra;
                // Here which is below count and indexes the channel list directly; a null entry
                // skips tuning, but the dock is still refreshed.
                ChannelInfo selected = channels.get(which);
                if (selected != null) {
                    helper.tuneTo(selected, true);
                }
                cp.refresh();
                break;
            }
            case 1: {
                WallpaperItem app = (WallpaperItem) extra;
                Context context = (AllAppsActivity) host;
                String pkg = app.path;
                // Example with count 3 and payload [0, 1, 2]: which 0 launches on display 0, which
                // 2 projects and launches on display 2, which 3 opens app info, and which 4 asks
                // to uninstall.
                if (which < count) {
                    // 普通操作
                    int realVal = (Integer) ((ArrayList) payload).get(which);
                    // Display 0 launches with a VoiceCallback; any other display is first set as
                    // the projected package, then launched with an InstallCallback for that
                    // display.
                    if (realVal == 0) {
                        // The application context is used when available, so the launch is not
                        // tied to the activity.
                        if (context.getApplicationContext() != null) {
                            context = context.getApplicationContext();
                        }
                        AppManager.launchOnDisplay(context, 0, pkg, new VoiceCallback(context, 9));
                    } else {
                        if (context.getApplicationContext() != null) {
                            context = context.getApplicationContext();
                        }
                        AppManager.setProjectedPackage(realVal, context, pkg, true);
                        AppManager.launchOnDisplay(context, realVal, pkg, new InstallCallback(context, realVal));
                    }
                } else if (which == count) {
                    // 应用信息
                    try {
                        Uri uri = Uri.parse("package:" + pkg);
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                        // NEW_TASK is required because context may be the application context; if
                        // starting fails, a toast is shown instead.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Throwable e) {
                        Toast.makeText(context, "无法打开应用信息", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 卸载
                    String label = app.label;
                    String content = "确定要卸载「" + label + "」吗？\n包名：" + pkg;
                    // This handler is passed to the TaskRunnable that the confirmation dialog
                    // receives.
                    TaskRunnable uninstallCallback = new TaskRunnable(this, 13);
                    DialogUtils.showMessage((AllAppsActivity) host, "卸载应用", content, "确认卸载", true, uninstallCallback);
                }
                break;
            }
        }
    }
}
