/*
 * BaseAdapter over two lists. items holds every castable app and is filled from outside; shown
 * holds the filtered subset that getCount, getItem and getView read. resolveIndex rebuilds shown
 * from items and calls notifyDataSetChanged, so changes to items appear only after it runs. Each
 * row is built fresh and highlighted when its package equals current; a click passes package and
 * label to pickListener.
 */
package app.labels;

import app.aircon.ui.SettingsRowBuilder;
import app.launcher.ThemeColors;
import app.launcher.WallpaperItem;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 投屏选应用对话框的列表：全部可投应用（后台读入 items）按搜索词过滤后显示；
 * 当前已投的应用高亮，点一行交给 pickListener 投送。
 */
public final class AppListState extends BaseAdapter {
    public final Context context;
    /**
     * Null becomes "", so with nothing being cast no row is highlighted unless a package name is
     * empty.
     */
    public final String current;
    public final SettingsRowBuilder pickListener;
    // 全部可投应用（WallpaperItem：path 为包名）
    public final ArrayList items = new ArrayList();
    final ArrayList<WallpaperItem> shown = new ArrayList<>();
    // 应用列表已读入
    public boolean dirty;
    public String query = "";

    public AppListState(Context context, String current, SettingsRowBuilder pickListener) {
        this.context = context;
        this.current = current == null ? "" : current;
        this.pickListener = pickListener;
    }

    /** 按应用名或包名过滤（不分大小写），返回匹配个数。 */
    public int resolveIndex(String q) {
        // The trimmed query is kept in query; matching uses its lowercase form.
        query = q == null ? "" : q.trim();
        String key = query.toLowerCase(Locale.ROOT);
        shown.clear();
        for (Object o : items) {
            WallpaperItem it = (WallpaperItem) o;
            // An empty key matches everything. A null label is skipped, but path must be non-null.
            // For example, "mus" matches the label "Music" or a package containing "mus".
            if (key.length() == 0 || (it.label != null && it.label.toLowerCase(Locale.ROOT).contains(key))
                    || it.path.toLowerCase(Locale.ROOT).contains(key)) {
                shown.add(it);
            }
        }
        notifyDataSetChanged();
        return shown.size();
    }

    @Override
    public int getCount() { return shown.size(); }

    @Override
    public Object getItem(int pos) { return shown.get(pos); }

    /**
     * The id is the position in the filtered list, so the same app gets a different id after a new
     * filter.
     */
    @Override
    public long getItemId(int pos) { return pos; }

    int dp(int v) { return Math.round(v * context.getResources().getDisplayMetrics().density); }

    @Override
    public View getView(int pos, View root, ViewGroup parent) {
        // The recycled root view is ignored, and a new row is built on every call.
        WallpaperItem it = shown.get(pos);
        boolean on = it.path.equals(current);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        bg.setColor(on ? ThemeColors.accentColor() : ThemeColors.buttonBackground());
        row.setBackground(bg);
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(it.icon);
        row.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(14), 0, 0, 0);
        TextView label = new TextView(context);
        label.setText(on ? it.label + "（当前）" : it.label);
        label.setTextSize(18);
        label.setTextColor(on ? ThemeColors.onAccent() : ThemeColors.textPrimary());
        TextView pkg = new TextView(context);
        pkg.setText(it.path);
        pkg.setTextSize(13);
        pkg.setTextColor(on ? ThemeColors.onAccent() : ThemeColors.textSecondary());
        texts.addView(label);
        texts.addView(pkg);
        row.addView(texts);
        // The lambda captures this row's item, so each click reports its own package and label.
        row.setOnClickListener(v -> pickListener.onAppPicked(it.path, it.label));
        return row;
    }
}
