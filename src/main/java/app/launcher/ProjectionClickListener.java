/*
 * Handles taps on a ProjectionActivity slot card. Mode 0 builds a picker dialog in code, with a
 * title, a hint, a search box, a status line, an app list and a cancel button. It shows the
 * dialog, then loads the app list on a background thread that reports back through a main-looper
 * Handler; the adapter's SettingsRowBuilder receives the dialog and a ProjectionResultCallback for
 * the slot. Any other mode clears the slot, passes the old package to SteadyPlaybackCallback mode
 * 1 on a worker thread, shows a toast and refreshes the cards. Slot 2 gets dashboard wording and
 * every other slot gets passenger-screen wording.
 */
package app.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.aircon.ui.DialogDismissListener;
import app.aircon.ui.SettingsRowBuilder;
import app.floatwindow.FloatWindowUtils;
import app.labels.AppListState;
import app.labels.AppManager;
import app.labels.TextInputWatcher;
import app.split.BackgroundTask3;

import com.welrerio.launcher.ProjectionActivity;

// ProjectionActivity 槽卡片的点击监听：mode 0 弹应用选择对话框，其余清除该槽的应用。
public final class ProjectionClickListener implements View.OnClickListener {
    private final ProjectionActivity activity;
    private final int slot;
    private final int mode;
    public ProjectionClickListener(ProjectionActivity a, int s, int mode) { this.activity = a; this.slot = s; this.mode = mode; }
    @Override
    public final void onClick(View v) {
        switch (mode) {
            default: {
// 清空该槽的应用，原包名交给后台线程处理，再刷新卡片。
ProjectionActivity a = activity; int s = slot;
                // The package must be read before saveSlot overwrites it with an empty string, or
                // the old name would be lost.
                String pkg = AppManager.getSlotPackage(a, s);
        // An empty package is saved but the existing label is passed back in, so the slot keeps
        // its label after clearing.
        AppManager.saveSlot(s, a, "", AppManager.getSlotLabel(a, s));
        // When the slot was already empty or null, no background thread is started; the toast and
        // refresh still happen.
        if (pkg != null && pkg.length() > 0) {
            // The worker gets the application context, so the thread holds no reference to the
            // activity.
            final Context appCtx = a.getApplicationContext(); final String dead = pkg;
            new Thread(new SteadyPlaybackCallback(appCtx, dead, 1), "xp-clear-proj").start();
        }
        Toast.makeText(a, "已清除" + AppManager.getSlotName(s) + "应用", Toast.LENGTH_SHORT).show();
        a.refreshCards();
                break; }
            case 0: {
// 弹出应用选择对话框，选中即投送到该槽；槽 2 为仪表屏，其余为副驾屏。
ProjectionActivity a = activity; int s = slot;
        // The current package may be empty; it goes to the adapter together with the row builder.
        String cur = AppManager.getSlotPackage(a, s);
        ProjectionResultCallback callback = new ProjectionResultCallback(a, s);
        boolean dash = s == 2;
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(FloatWindowUtils.dpToPx(a, 28), FloatWindowUtils.dpToPx(a, 24), FloatWindowUtils.dpToPx(a, 28), FloatWindowUtils.dpToPx(a, 22));
        root.setBackground(FloatWindowUtils.createRoundedBackground(FloatWindowUtils.dpToPx(a, 20), ThemeColors.dialogBackground()));
        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(a);
        title.setText(dash ? "选择仪表屏应用" : "选择副驾屏应用");
        title.setTextColor(ThemeColors.textPrimary());
        title.setTextSize(24.0F);
        title.setTypeface(null, Typeface.BOLD);
        // Width 0 with weight 1 lets the title take all the space left over, which pushes the
        // close mark to the right edge.
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        TextView close = new TextView(a);
        close.setText("✕");
        close.setTextColor(ThemeColors.textSecondary());
        close.setTextSize(20.0F);
        close.setPadding(FloatWindowUtils.dpToPx(a, 14), FloatWindowUtils.dpToPx(a, 2), FloatWindowUtils.dpToPx(a, 2), FloatWindowUtils.dpToPx(a, 2));
        header.addView(close);
        root.addView(header);
        TextView hint = new TextView(a);
        hint.setText(dash
                ? "选完立即投到仪表；应用没投出时不会挂遮罩"
                : "选完立即投到副驾；只列有启动入口的应用");
        hint.setTextColor(ThemeColors.textSecondary());
        hint.setTextSize(15.0F);
        hint.setPadding(FloatWindowUtils.dpToPx(a, 2), FloatWindowUtils.dpToPx(a, 8), 0, 0);
        root.addView(hint);
        EditText search = new EditText(a);
        search.setHint("搜索应用名或包名");
        search.setTextColor(ThemeColors.textPrimary());
        search.setHintTextColor(ThemeColors.textSecondary());
        search.setTextSize(18.0F);
        search.setSingleLine(true);
        search.setPadding(FloatWindowUtils.dpToPx(a, 18), FloatWindowUtils.dpToPx(a, 14), FloatWindowUtils.dpToPx(a, 18), FloatWindowUtils.dpToPx(a, 14));
        search.setBackground(FloatWindowUtils.createRoundedBackground(FloatWindowUtils.dpToPx(a, 14), ThemeColors.inputBackground()));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchParams.topMargin = FloatWindowUtils.dpToPx(a, 16);
        root.addView(search, searchParams);
        TextView status = new TextView(a);
        status.setText("正在加载应用列表…");
        status.setTextColor(ThemeColors.textSecondary());
        status.setTextSize(14.0F);
        status.setPadding(FloatWindowUtils.dpToPx(a, 4), FloatWindowUtils.dpToPx(a, 10), 0, FloatWindowUtils.dpToPx(a, 4));
        root.addView(status);
        // The dialog is created before the adapter and listeners because SettingsRowBuilder, both
        // DialogDismissListeners and the loading task all take this same instance.
        AlertDialog dialog = new AlertDialog.Builder(a).setView(root).create();
        AppListState adapter = new AppListState(a, cur, new SettingsRowBuilder(dialog, callback, 11));
        ListView list = new ListView(a);
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setDividerHeight(FloatWindowUtils.dpToPx(a, 10));
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setVerticalScrollBarEnabled(false);
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, 0);
        // The list has a fixed height of 420dp, so the dialog's height does not depend on how many
        // apps are listed or match the search.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FloatWindowUtils.dpToPx(a, 420)));
        LinearLayout footer = new LinearLayout(a);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = new TextView(a);
        cancel.setText("取消");
        cancel.setTextColor(ThemeColors.textPrimary());
        cancel.setTextSize(20.0F);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(FloatWindowUtils.createRoundedBackground(FloatWindowUtils.dpToPx(a, 14), ThemeColors.buttonBackground()));
        // Cancel and the close mark each get a DialogDismissListener on this dialog, with modes 11
        // and 12.
        cancel.setOnClickListener(new DialogDismissListener(dialog, 11));
        footer.addView(cancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FloatWindowUtils.dpToPx(a, 54)));
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = FloatWindowUtils.dpToPx(a, 14);
        root.addView(footer, footerParams);
        close.setOnClickListener(new DialogDismissListener(dialog, 12));
        // Search edits go to TextInputWatcher, which is given both the adapter and the status
        // line.
        search.addTextChangedListener(new TextInputWatcher(adapter, status));
        // If show() throws, the click returns before the window is sized and before the loading
        // thread starts, so no list is ever loaded.
        try {
            dialog.show();
        } catch (Throwable e) {
            return;
        }
        // The window is sized after show(), because an AlertDialog applies its own window layout
        // while showing. The transparent background lets the rounded root show its corners, and
        // the width is fixed at 680dp.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(FloatWindowUtils.dpToPx(a, 680), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        // 应用列表在后台线程加载，结果经主线程 Handler 回填。
        Handler handler = new Handler(Looper.getMainLooper());
        // The named thread receives the main Handler, the dialog, the adapter and the status view,
        // so list results can be applied on the main thread.
        new Thread(new BackgroundTask3(a, handler, dialog, adapter, status), "xp-projection-apps").start();
                break;
            }
        }
    }
}
