/*
 * Builds an app grid screen in code and runs it in one of three modes taken from the launching
 * intent: browsing, choosing an app for a dock slot, or choosing apps for split screen. The list
 * loads on a background thread through MultiTaskRunnable and comes back through showApps, which
 * fills apps and iconCache and refreshes the adapter and the title. A package add/remove receiver
 * is registered in onCreate and unregistered in onDestroy. The split selection lists live here and
 * are read by refreshSelection, refreshButtons and startSplit.
 */
package com.welrerio.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.aircon.ui.DialogUtils;
import app.aircon.ui.EventReceiver;
import app.aircon.ui.ItemActionHandler;
import app.floatwindow.MultiTaskRunnable;
import app.labels.AppManager;
import app.launcher.ThemeColors;
import app.launcher.ThemedActivity;
import app.launcher.WallpaperItem;
import app.split.AppPickClickListener;
import app.split.SlotAdapter;
import app.split.SplitManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 应用抽屉：本机应用网格，点了启动，长按出菜单（打开/投屏、应用信息、卸载）。
 * 带 pick=true 时是给 DOCK 某一格（slot）挑应用，结果以 pkg/act/label/slot 交回；
 * 再带 split_pick=true 时是分屏选应用，最多选三个，选够两个后“开启分屏”。
 */
public class AllAppsActivity extends ThemedActivity {
    /**
     * Backing list for the grid; grid positions index into it, with user apps first.
     */
    public final ArrayList<WallpaperItem> apps = new ArrayList<>();
    /** 包名 → 图标（加载列表时在后台线程做好的位图）。 */
    public final HashMap<String, Drawable> iconCache = new HashMap<>();
    public SlotAdapter adapter;
    public boolean pickMode;
    public int pickSlot = -1;
    public boolean splitSelectMode;
    /**
     * startSplit passes copies of this list and selectedLabels together; only this list's size
     * decides whether split can start.
     */
    public final ArrayList<String> selectedPackages = new ArrayList<>();
    public final ArrayList<String> selectedLabels = new ArrayList<>();
    /** 列表里不出现本应用和系统界面。 */
    public boolean hideSystemEntries = true;
    private TextView titleView;
    private TextView splitButton;
    private EventReceiver packageReceiver;

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        Intent in = getIntent();
        // Missing extras give browse mode and slot -1.
        pickMode = in.getBooleanExtra("pick", false);
        pickSlot = in.getIntExtra("slot", -1);
        // split_pick is read independently of pick; refreshSelection checks split mode first, so
        // split mode decides the title.
        splitSelectMode = in.getBooleanExtra("split_pick", false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(16), dp(24), dp(16));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = text("返回", 20, ThemeColors.accentColor());
        back.setPadding(0, dp(8), dp(20), dp(8));
        back.setOnClickListener(v -> finish());
        header.addView(back);
        titleView = text("", 26, ThemeColors.textPrimary());
        // Weight 1 lets the title take the remaining width between the back text and the split
        // button.
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        splitButton = text("开启分屏", 20, ThemeColors.accentColor());
        splitButton.setPadding(dp(20), dp(8), 0, dp(8));
        // refreshButtons shows or hides this button, and startSplit checks the count again.
        splitButton.setOnClickListener(v -> startSplit());
        header.addView(splitButton);
        root.addView(header);

        GridView grid = new GridView(this);
        // 每排几个：桌面设置“全部应用每排数量”（launcher_prefs/grid_columns，6-10）
        grid.setNumColumns(getSharedPreferences("launcher_prefs", MODE_PRIVATE).getInt("grid_columns", 6));
        grid.setColumnWidth(dp(120));
        adapter = new SlotAdapter(this, 1);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AppPickClickListener(this, 1));
        // The long-press menu is only installed outside pick mode, so no open, cast or uninstall
        // menu appears while picking.
        if (!pickMode) {
            grid.setOnItemLongClickListener((AdapterView<?> p, View v, int pos, long id) -> {
                // A position outside apps returns false, so the press is not consumed.
                if (pos < 0 || pos >= apps.size()) return false;
                showAppMenu(apps.get(pos));
                return true;
            });
        }
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // Package added and removed broadcasts carry a package: data URI, so the filter needs that
        // scheme to match them.
        packageReceiver = new EventReceiver(this, 2);
        IntentFilter f = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        f.addAction(Intent.ACTION_PACKAGE_REMOVED);
        f.addDataScheme("package");
        registerReceiver(packageReceiver, f);
        // The title and button are set before the list arrives, so the browse title first shows a
        // count of 0.
        refreshSelection();
        refreshButtons();
        refreshApps();
    }

    @Override
    public void onDestroy() {
        if (packageReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered; the exception is
                // swallowed so super.onDestroy still runs.
                unregisterReceiver(packageReceiver);
            } catch (Throwable ignored) {
            }
        }
        super.onDestroy();
    }

    /** 后台重读应用列表（MultiTaskRunnable 3），做好图标后回到界面线程换上。 */
    public final void refreshApps() {
        new Thread(new MultiTaskRunnable(this, 0, 3), "xp-all-apps").start();
    }

    /** 列表加载完：普通应用在前，系统应用在后，图标放进 iconCache。 */
    public final void showApps(ArrayList<WallpaperItem> user, ArrayList<WallpaperItem> system, HashMap<String, Bitmap> icons) {
        // apps is final, so it is cleared and refilled in place, user apps first and then system
        // apps.
        apps.clear();
        apps.addAll(user);
        apps.addAll(system);
        iconCache.clear();
        // Null bitmaps are skipped, so packages without an icon have no cache entry.
        for (java.util.Map.Entry<String, Bitmap> e : icons.entrySet()) {
            if (e.getValue() != null) iconCache.put(e.getKey(), new BitmapDrawable(getResources(), e.getValue()));
        }
        // Notifies only after both apps and iconCache are updated, so rebinding sees the new
        // icons.
        adapter.notifyDataSetChanged();
        // Refreshes the title so the browse count matches the new list.
        refreshSelection();
    }

    /** 标题：挑 DOCK 应用、分屏已选几个，或应用总数。 */
    public final void refreshSelection() {
        if (splitSelectMode) {
            // Example: selected labels A and B produce the title 已选：A、B.
            titleView.setText(selectedLabels.isEmpty() ? "选择分屏应用（2～3 个）"
                    : "已选：" + android.text.TextUtils.join("、", selectedLabels));
        } else if (pickMode) {
            titleView.setText("选择放到 DOCK 的应用");
        } else {
            titleView.setText("全部应用（" + apps.size() + "）");
        }
    }

    /** “开启分屏”只在分屏选应用且选了两个以上时出现。 */
    public final void refreshButtons() {
        // Example: one selected package keeps the button gone; two or three show it.
        splitButton.setVisibility(splitSelectMode && selectedPackages.size() >= 2 ? View.VISIBLE : View.GONE);
    }

    private void startSplit() {
        // Repeats the visibility rule, so a click with fewer than two apps selected does nothing.
        if (selectedPackages.size() < 2) return;
        // Copies are passed, so the handed-over lists are independent of this activity's selection
        // lists.
        SplitManager.launchSplit(this, new ArrayList<>(selectedPackages), new ArrayList<>(selectedLabels), -1);
        finish();
    }

    /** 长按菜单：打开与投屏目标、应用信息、卸载（ItemActionHandler 1）。 */
    private void showAppMenu(WallpaperItem item) {
        // listCastTargets appends to both lists; every entry in targets must parse as an integer
        // for the codes below.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> targets = new ArrayList<>();
        labels.add("打开");
        AppManager.listCastTargets(labels, targets);
        ArrayList<Integer> codes = new ArrayList<>();
        // Code 0 pairs with the first label, 打开.
        codes.add(0);
        // codes line up with labels: index 0 opens the app, then one code per cast target;
        // parseInt throws on a non-numeric target.
        for (String t : targets) codes.add(Integer.parseInt(t));
        // count marks where the fixed entries start: index count is app info, and count + 1 is
        // uninstall.
        int count = labels.size();
        labels.add("应用信息");
        labels.add("卸载");
        DialogUtils.showChoice(this, item.label, item.path, labels.toArray(new String[0]),
                new ItemActionHandler(this, count, codes, item, 1), "取消");
    }

    public final int dp(int v) {
        // Rounds dp to pixels: 24dp at density 2 gives 48 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private TextView text(String s, int sp, int color) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        return tv;
    }

    /** 应用图标画成 64dp 见方的位图（列表在后台线程加载时用）；没有图标返回 null。 */
    public static Bitmap loadIcon(Context context, Drawable icon) {
        // Returns null for a missing drawable; showApps then leaves that package out of iconCache.
        if (icon == null) return null;
        // 64dp at density 1.5 gives a 96 px square.
        int size = Math.round(64 * context.getResources().getDisplayMetrics().density);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The bounds are set on the passed drawable itself, so its bounds stay changed after this
        // call.
        icon.setBounds(0, 0, size, size);
        icon.draw(new Canvas(b));
        return b;
    }
}
