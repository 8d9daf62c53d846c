/*
 * Supplies grid cells for the same three kinds as AppPickClickListener. Kind 0 wraps a plain list
 * of WallpaperItem for the split picker, kind 1 reads AllAppsActivity.apps, and other kinds read
 * CardPickerActivity.apps. source is held as Object and cast by kind, so it must match: the
 * ArrayList constructor fixes kind 0, while the ThemedActivity constructor takes the kind given.
 * Kind 0 builds a new cell on every call, kinds 1 and 2 reuse convertView through holder tags, and
 * item ids are simply positions.
 */
package app.split;

import app.launcher.AppHolder;
import app.launcher.CardHolder;
import app.launcher.ThemedActivity;
import app.launcher.WallpaperItem;

import perf.CardSpec;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.launcher.AllAppsActivity;
import com.welrerio.launcher.CardPickerActivity;
import com.welrerio.launcher.R;

import java.util.ArrayList;

/**
 * 三种应用网格共用的适配器：0 分屏选窗列表，1 全部应用页，其余为卡片选择页。
 */
public final class SlotAdapter extends BaseAdapter {

    public final int kind;
    public final Object source;

    /**
     * Pass 1 or another non-zero kind here; kind 0 would cast the activity to List in getCount.
     */
    public SlotAdapter(ThemedActivity s, int k) { this.kind = k; this.source = s; }

    @Override
    public int getCount() {
        switch (kind) {
            case 0: return ((java.util.List<?>) source).size();
            case 1: return ((AllAppsActivity) source).apps.size();
            default: return ((CardPickerActivity) source).apps.size();
        }
    }

    @Override
    public Object getItem(int pos) {
        switch (kind) {
            // Only kind 0 maps an out-of-range position to null; the click listener's instanceof
            // test depends on that.
            case 0: return (pos < 0 || pos >= ((java.util.List<?>) source).size()) ? null : ((java.util.List<?>) source).get(pos);
            case 1: return ((AllAppsActivity) source).apps.get(pos);
            default: return ((CardPickerActivity) source).apps.get(pos);
        }
    }

    @Override
    public long getItemId(int pos) {
        switch (kind) {
            case 0: return pos;
            case 1: return pos;
            default: return pos;
        }
    }

    @Override
    public View getView(int pos, View root, ViewGroup gp) {
        Object mcopy = source;
        switch (kind) {
            case 0: {
                {
                    // Kind 0 ignores root and builds a fresh cell with a 64dp icon and a 15sp
                    // label. It uses SplitController.context, which must be set before the picker
                    // grid is shown.
                    android.widget.LinearLayout cell = new android.widget.LinearLayout(SplitController.context);
                    cell.setOrientation(android.widget.LinearLayout.VERTICAL);
                    cell.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

                    android.widget.ImageView icon = new android.widget.ImageView(SplitController.context);
                    java.util.List<?> list = (java.util.List<?>) mcopy;
                    icon.setImageDrawable(((WallpaperItem) list.get(pos)).icon);
                    cell.addView(icon, new android.widget.LinearLayout.LayoutParams(
                            SplitController.dp(SplitController.context, 64f), SplitController.dp(SplitController.context, 64f)));

                    android.widget.TextView label = new android.widget.TextView(SplitController.context);
                    label.setText(((WallpaperItem) list.get(pos)).label);
                    label.setTextSize(15);
                    label.setTextColor(0xfff2f5f8);
                    label.setSingleLine(true);
                    label.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    label.setGravity(android.view.Gravity.CENTER);
                    android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = SplitController.dp(SplitController.context, 6f);
                    cell.addView(label, lp);
                    return cell;
                }
            }
            case 1: {
                {
                    AllAppsActivity act = (AllAppsActivity) mcopy;
                    AppHolder h; View v;
                    // A recycled view is reused only when its tag is an AppHolder; otherwise a new
                    // holder is made and tagged onto its root view.
                    if (root != null && root.getTag() instanceof AppHolder) {
                        h = (AppHolder) root.getTag(); v = root;
                    } else {
                        h = new AppHolder(act, act);
                        v = h.root; v.setTag(h);
                    }

                    WallpaperItem entry = act.apps.get(pos);
                    h.label.setText(entry.label);

                    // Icons come from act.iconCache keyed by package; on a miss the ic_all_apps
                    // drawable stands in.
                    android.graphics.drawable.Drawable icon = act.iconCache.get(entry.path);
                    if (icon == null) icon = act.getResources().getDrawable(R.drawable.ic_all_apps);
                    h.icon.setImageDrawable(icon);

                    // The badge shows only in split-select mode for selected packages. The click
                    // listener calls notifyDataSetChanged after each change, so this re-runs.
                    if (h.badge != null) {
                        h.badge.setVisibility(act.splitSelectMode && act.selectedPackages.contains(entry.path) ?
                                View.VISIBLE : View.GONE);
                    }
                    return v;
                }
            }
            default: {
                {
                    CardPickerActivity act = (CardPickerActivity) mcopy;
                    CardHolder h; View v;
                    // This branch builds the view tree once and tags it with a CardHolder, which
                    // later binds read back through root.
                    if (root == null) {
                        v = new LinearLayout(act);
                        LinearLayout content = (LinearLayout) v;
                        content.setOrientation(LinearLayout.VERTICAL);
                        content.setGravity(Gravity.CENTER_HORIZONTAL);
                        content.setPadding(0, act.dp(6), 0, act.dp(6));

                        FrameLayout iconBox = new FrameLayout(act);
                        content.addView(iconBox, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        ImageView icon = new ImageView(act);
                        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        iconBox.addView(icon, new FrameLayout.LayoutParams(act.dp(52), act.dp(52)));

                        // The badge starts as "+"; its text, colour and background are rewritten
                        // on every bind, so a recycled cell shows the right state.
                        TextView addBadge = new TextView(act);
                        addBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        addBadge.setTypeface(null, Typeface.BOLD);
                        addBadge.setGravity(Gravity.CENTER);
                        addBadge.setText("+");
                        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(act.dp(36), act.dp(36));
                        badgeLp.gravity = Gravity.TOP | Gravity.END;
                        iconBox.addView(addBadge, badgeLp);

                        TextView label = new TextView(act);
                        label.setTextColor(0xe6ffffff);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        label.setGravity(Gravity.CENTER_HORIZONTAL);
                        label.setSingleLine(true);
                        label.setMaxLines(1);
                        label.setEllipsize(TextUtils.TruncateAt.END);
                        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        labelLp.topMargin = act.dp(7);
                        content.addView(label, labelLp);

                        h = new CardHolder();
                        h.icon = icon;
                        h.label = label;
                        h.badge = addBadge;
                        v.setTag(h);
                    } else {
                        v = root;
                    }
                    h = (CardHolder) v.getTag();
                    WallpaperItem entry = act.apps.get(pos);
                    // The icon is at most 150dp and never wider than one column; before the grid is
                    // laid out it keeps the 52dp given at creation. The cell is 1.75× the icon.
                    int cols = Math.max(1, act.columns);
                    // Example: a 720px grid with 20px side padding and 4 columns gives colW 170.
                    // At density 3, dp(150) is 450, so iconSize is 170 and the row height is
                    // 297px.
                    int colW = (act.grid.getWidth() - act.grid.getPaddingLeft() - act.grid.getPaddingRight()) / cols;
                    int iconSize = colW > 0 ? Math.min(act.dp(150), colW) : act.dp(52);
                    // loggedOnce sits on the activity, so only the first bind of each activity
                    // instance logs its sizes.
                    if (!act.loggedOnce) {
                        act.loggedOnce = true;
                        Log.i("XpPick", "getView gridW=" + act.grid.getWidth() + " cols=" + act.columns + " icon=" + iconSize);
                    }
                    ViewGroup.LayoutParams iconLp = h.icon.getLayoutParams();
                    iconLp.width = iconSize;
                    iconLp.height = iconSize;
                    h.icon.setLayoutParams(iconLp);
                    // The row height is set on each bind because iconSize grows once the grid has
                    // a width.
                    v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (iconSize * 1.75f)));

                    if (entry.icon != null) h.icon.setImageDrawable(entry.icon); else h.icon.setImageResource(R.drawable.ic_all_apps);
                    h.label.setText(entry.label);

                    // The key is built the same way as in AppPickClickListener, so toggling a card
                    // there flips this badge on the next refresh.
                    String actLabel = act.activityByPackage.containsKey(entry.path) ? act.activityByPackage.get(entry.path) : "";
                    boolean added = act.isAdded(CardSpec.keyOf(entry.path, actLabel));

                    // 徽标：已添加 → ✓ 实色圆 | 未添加 → + 半透明白圆
                    h.badge.setText(added ? "✓" : "+");
                    // A new oval drawable is made per bind, so recycled cells never share one
                    // background.
                    android.graphics.drawable.GradientDrawable badgeBg = new android.graphics.drawable.GradientDrawable();
                    badgeBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                    badgeBg.setColor(added ? 0xe625d9d0 : 0x33ffffff);
                    h.badge.setBackground(badgeBg);
                    h.badge.setTextColor(added ? 0xff101418 : 0xb3ffffff);
                    h.badge.setVisibility(View.VISIBLE);

                    return v;
                }
            }
        }
    }

    /**
     * Always kind 0; every element must be a WallpaperItem, since getView casts each one.
     */
    public SlotAdapter(ArrayList c) { this.kind = 0; this.source = c; }
}
