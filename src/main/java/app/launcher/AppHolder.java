/*
 * Builds one app-grid cell entirely in code and keeps references to its icon, label and check
 * badge. A vertical LinearLayout stacks a FrameLayout above a single-line label; in the
 * FrameLayout the badge overlays the icon's top end corner. Sizes are given in dp and converted
 * with the Activity's display density.
 */
package app.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 全部应用网格的一格：图标、名字，以及分屏多选时显示的“✓”角标。 */
public final class AppHolder {
    public final View root;
    public final ImageView icon;
    public final TextView label;
    public final TextView badge;

    public AppHolder(Context context, Activity activity) {
        // Density converts dp to pixels. At density 2.0, the 64 dp icon box is 128 px and the 6 dp
        // padding is 12 px, truncated by the int cast.
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(0, (int) (6 * d), 0, (int) (6 * d));
        FrameLayout iconBox = new FrameLayout(context);
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconBox.addView(icon, new FrameLayout.LayoutParams((int) (64 * d), (int) (64 * d)));
        badge = new TextView(context);
        badge.setText("✓");
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(0xFFFFFFFF);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        // The accent color is read once here, so this cell keeps that color afterwards.
        dot.setColor(ThemeColors.accentColor());
        badge.setBackground(dot);
        // Hidden by default; GONE takes no layout space.
        badge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams((int) (24 * d), (int) (24 * d));
        // TOP | END pins the badge to the icon box's upper end corner, which follows the layout
        // direction.
        badgeLp.gravity = Gravity.TOP | Gravity.END;
        iconBox.addView(badge, badgeLp);
        content.addView(iconBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        label = new TextView(context);
        label.setTextColor(ThemeColors.textPrimary());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setSingleLine(true);
        // Long names stay on one line and are cut with an ellipsis at the end.
        label.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLp.topMargin = (int) (6 * d);
        content.addView(label, labelLp);
        root = content;
    }
}
