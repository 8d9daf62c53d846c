/*
 * Lets the user choose which cards the desktop shows, and saves each change at once. onCreate
 * loads the saved card list and adds a disabled entry for every built-in card not yet in it. It
 * then builds one checkbox per built-in card and a six-column app grid, and loads the apps on a
 * background thread. cards is the shared state: checkboxes, grid clicks, isAdded, nextOrder and
 * refreshCount all read or change it, and saveCards writes it back through AdbChannelStatus.
 */
package com.welrerio.launcher;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.floatwindow.MultiTaskRunnable;
import app.launcher.ThemeColors;
import app.launcher.ThemedActivity;
import app.launcher.WallpaperItem;
import app.split.ActionClickListener;
import app.split.AppPickClickListener;
import app.split.SlotAdapter;

import perf.AdbChannelStatus;
import perf.CardSpec;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选桌面卡片：上面一排内置卡片的勾选框，下面是本机应用网格，点一个应用就加成（或取消）一张
 * 应用卡。每次改动都马上保存；“完成”回到桌面，桌面退出编辑并重建卡片带。
 */
public class CardPickerActivity extends ThemedActivity {
    /** 桌面等这个页面结果用的请求码。 */
    public static final int requestCode = 2002;
    /**
     * Labels are looked up by the same index as AdbChannelStatus.BUILTIN. The two arrays must stay
     * in the same order, and this one must be at least as long.
     */
    private static final String[] BUILTIN_NAMES = {"时钟", "天气", "能耗", "续航", "胎压", "空调",
            "空调面板", "座椅", "导航", "常用应用", "性能", "电台"};

    public final ArrayList<WallpaperItem> apps = new ArrayList<>();
    /** 包名 → 入口 Activity 类名（没有入口时为空串）。 */
    public final HashMap<String, String> activityByPackage = new HashMap<>();
    /**
     * onCreate replaces this with the saved list. Entries appended in memory reach storage only on
     * the next saveCards.
     */
    public ArrayList<CardSpec> cards = new ArrayList<>();
    public SlotAdapter adapter;
    public GridView grid;
    public int columns;
    /** 网格尺寸只记一次日志。 */
    public boolean loggedOnce;
    private TextView countView;

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        cards = AdbChannelStatus.load(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(16), dp(24), dp(16));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView done = text("完成", 20, ThemeColors.accentColor());
        done.setPadding(0, dp(8), dp(20), dp(8));
        done.setOnClickListener(new ActionClickListener(this, 3));
        header.addView(done);
        header.addView(text("添加卡片", 26, ThemeColors.textPrimary()));
        countView = text("", 16, ThemeColors.textSecondary());
        countView.setPadding(dp(16), 0, 0, 0);
        header.addView(countView);
        root.addView(header);

        LinearLayout builtin = new LinearLayout(this);
        for (int i = 0; i < AdbChannelStatus.BUILTIN.length; i++) {
            CardSpec spec = find(AdbChannelStatus.BUILTIN[i]);
            if (spec == null) {
                // Appended disabled. Each append raises the maximum order, so consecutive missing
                // cards get increasing orders, e.g. 40, 50, 60.
                spec = new CardSpec(AdbChannelStatus.BUILTIN[i], false, nextOrder(), "", "", "");
                cards.add(spec);
            }
            CheckBox box = new CheckBox(this);
            box.setText(BUILTIN_NAMES[i]);
            box.setTextColor(ThemeColors.textPrimary());
            box.setChecked(spec.enabled);
            // The click listener is handed the spec itself, so it is bound to this card's entry in
            // cards rather than to the checkbox index.
            box.setOnClickListener(new ActionClickListener(spec, 2));
            // The click listener sets enabled after the check flips, so the save runs one step later.
            box.setOnCheckedChangeListener((b, on) -> b.post(() -> { saveCards(); refreshCount(); }));
            builtin.addView(box);
        }
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.addView(builtin);
        root.addView(strip);

        columns = 6;
        grid = new GridView(this);
        grid.setNumColumns(columns);
        adapter = new SlotAdapter(this, 2);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AppPickClickListener(this, 2));
        // Zero height with weight 1 lets the grid take whatever height the header and checkbox
        // strip leave.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        refreshCount();
        new Thread(new MultiTaskRunnable(this, 0, 4), "xp-card-apps").start();
    }

    private TextView text(String s, int sp, int color) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        return tv;
    }

    private CardSpec find(String id) {
        for (CardSpec c : cards) if (c.id.equals(id)) return c;
        return null;
    }

    public final int dp(int v) {
        // Rounds to the nearest pixel: 24 dp at density 1.5 gives 36.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** 这张卡（应用卡键）已在列表里且显示着。 */
    public final boolean isAdded(String key) {
        CardSpec c = find(key);
        // A card that exists but is disabled counts as not added, the same as one missing from the
        // list.
        return c != null && c.enabled;
    }

    /** 新卡排在最后：现有最大 order 再加 10。 */
    public final int nextOrder() {
        // Starting at -10 makes an empty list give order 0, while orders 0, 10 and 30 give 40.
        int max = -10;
        for (CardSpec c : cards) max = Math.max(max, c.order);
        return max + 10;
    }

    public final void saveCards() {
        AdbChannelStatus.save(this, cards);
    }

    public final void refreshCount() {
        int n = 0;
        // Counts every enabled entry in cards, whatever its kind.
        for (CardSpec c : cards) if (c.enabled) n++;
        countView.setText("已显示 " + n + " 张");
    }
}
