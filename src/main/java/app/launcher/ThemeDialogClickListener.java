/*
 * Handles clicks for several screens, casting the stored target to the type that matches the mode.
 * Mode 0 offers a list of actions for one key. Mode 1 loads apps for a multi-window slot on a new
 * thread. Mode 2 builds and shows a colour picker for one theme slot. Mode 3 starts a thread for a
 * voice file. Any other mode asks a LauncherHolder's activity to pick a dock entry. The meaning of
 * index depends on the mode.
 */
package app.launcher;

import android.graphics.Typeface;
import android.view.Gravity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.aircon.ui.ButtonClickListener;
import app.aircon.ui.DialogDismissListener;
import app.aircon.ui.DialogUtils;
import app.floatwindow.MultiTaskRunnable;
import app.toast.CarCheck;
import app.toast.DeferredAction;
import theme.ColorParser;
import app.pritavo.KeyHelper;
import com.welrerio.launcher.KeySettingsActivity;
import com.welrerio.launcher.MultiWindowActivity;
import com.welrerio.launcher.ThemeEditorActivity;
import com.welrerio.launcher.XpSpaceSettingsActivity;

public final class ThemeDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    /**
     * Holds the key code in mode 0, the slot in modes 1 and 2, the voice-name position in mode 3,
     * and the pickDock argument otherwise.
     */
    public final int index;

    public ThemeDialogClickListener(Object target, int index, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        int index = this.index;
        Object target = this.target;
        AlertDialog dialog;
        switch (mode) {
            case 0: {
                KeySettingsActivity activity = (KeySettingsActivity) target;
                // The title is the key's name, and the options come from KeyHelper.keyLabels.
                // ThemeInputHandler with mode 0 gets the activity and the key code, so it can act
                // on the chosen option.
                DialogUtils.showChoice(activity, KeyHelper.keyCodeName(index), "选择这个按键要执行的动作", KeyHelper.keyLabels, new ThemeInputHandler(activity, index, 0), "取消");
                return;
            }
            case 1: {
                MultiWindowActivity activity = (MultiWindowActivity) target;
                // The slot's app loading runs on a new thread named "xp-mw-apps", not on the
                // thread handling the click.
                new Thread(new MultiTaskRunnable(activity, index, 6), "xp-mw-apps").start();
                return;
            }
            case 2: {
                // Color picker: preset swatches plus a row for entering a hex value.
                ThemeEditorActivity activity = (ThemeEditorActivity) target;
                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setPadding(activity.dp(28), activity.dp(24), activity.dp(28), activity.dp(22));
                int radius = activity.dp(20);
                // The root has a rounded background of radius 20 dp in the theme's dialog colour.
                // The window background is cleared later so this shape shows through.
                int bgColor = ThemeColors.dialogBackground();
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(bgColor);
                bg.setCornerRadius(radius);
                root.setBackground(bg);
                LinearLayout header = new LinearLayout(activity);
                header.setGravity(Gravity.CENTER_VERTICAL);
                TextView titleView = new TextView(activity);
                titleView.setText("选择颜色 · " + ThemeEditorActivity.SLOT_NAMES[index]);
                titleView.setTextColor(ThemeColors.textPrimary());
                titleView.setTextSize(24.0f);
                titleView.setTypeface(null, Typeface.BOLD);
                // Zero width with weight 1 lets the title take all the spare width, which pushes
                // the close mark to the right end. -2 means WRAP_CONTENT.
                header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0f));
                TextView closeView = new TextView(activity);
                closeView.setText("✕");
                closeView.setTextColor(ThemeColors.textSecondary());
                closeView.setTextSize(20.0f);
                closeView.setPadding(activity.dp(14), activity.dp(2), activity.dp(2), activity.dp(2));
                header.addView(closeView);
                root.addView(header);
                // The dialog is created before the rows so that the close mark and every row
                // listener can hold it. It is shown only after the layout is complete.
                dialog = new AlertDialog.Builder(activity).setView(root).create();
                closeView.setOnClickListener(new DialogDismissListener(dialog, 8));
                ScrollView scrollView = new ScrollView(activity);
                scrollView.setVerticalScrollBarEnabled(false);
                LinearLayout listLayout = new LinearLayout(activity);
                listLayout.setOrientation(LinearLayout.VERTICAL);
                listLayout.setPadding(0, activity.dp(16), 0, activity.dp(2));
                int[] colors = ThemeEditorActivity.PRESET_COLORS;
                // The loop count is fixed at 16. PRESET_COLORS and PRESET_NAMES must each have at
                // least 16 entries, or building the picker throws.
                for (int i = 0; i < 16; i++) {
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(10));
                    int rowRadius = activity.dp(14);
                    int rowColor = ThemeColors.cardColor();
                    GradientDrawable rowBg = new GradientDrawable();
                    rowBg.setColor(rowColor);
                    rowBg.setCornerRadius(rowRadius);
                    row.setBackground(rowBg);
                    View swatch = new View(activity);
                    GradientDrawable swatchBg = new GradientDrawable();
                    // Shape 1 is an oval, which draws a round swatch. The stroke width is kept at
                    // 1 px or more so the outline stays visible when 1 dp rounds down to 0.
                    swatchBg.setShape(1);
                    swatchBg.setColor(colors[i]);
                    swatchBg.setStroke(Math.max(1, activity.dp(1)), ThemeColors.strokeColor());
                    swatch.setBackground(swatchBg);
                    LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(activity.dp(26), activity.dp(26));
                    swatchParams.rightMargin = activity.dp(14);
                    row.addView(swatch, swatchParams);
                    TextView nameView = new TextView(activity);
                    nameView.setText(ThemeEditorActivity.PRESET_NAMES[i]);
                    nameView.setTextColor(ThemeColors.textPrimary());
                    nameView.setTextSize(19.0f);
                    row.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    TextView valueView = new TextView(activity);
                    valueView.setText(ColorParser.toHex(colors[i]));
                    valueView.setTextColor(ThemeColors.textSecondary());
                    valueView.setTextSize(15.0f);
                    row.addView(valueView);
                    // Each row's listener gets the dialog, the theme slot and the preset position
                    // i.
                    row.setOnClickListener(new ThemeColorClickListener(activity, dialog, index, i));
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                    rowParams.bottomMargin = activity.dp(8);
                    listLayout.addView(row, rowParams);
                }
                LinearLayout inputRow = new LinearLayout(activity);
                inputRow.setGravity(Gravity.CENTER_VERTICAL);
                inputRow.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
                int inputRadius = activity.dp(14);
                int inputColor = ThemeColors.cardColor();
                GradientDrawable inputBg = new GradientDrawable();
                inputBg.setColor(inputColor);
                inputBg.setCornerRadius(inputRadius);
                inputRow.setBackground(inputBg);
                TextView inputView = new TextView(activity);
                inputView.setText("输入十六进制…（如 #7C5CFF / #80E6E6E6）");
                inputView.setTextColor(ThemeColors.onAccent());
                inputView.setTextSize(19.0f);
                inputRow.addView(inputView);
                // The hex-entry row's listener gets the dialog and the theme slot, but no preset
                // position.
                inputRow.setOnClickListener(new ButtonClickListener(activity, dialog, index));
                LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
                inputParams.bottomMargin = activity.dp(8);
                listLayout.addView(inputRow, inputParams);
                scrollView.addView(listLayout);
                // The cap is the smaller of 17 rows of 60 dp and 460 dp. For example, at density 2
                // this is min(2040, 920), so the scroll area is 920 px high.
                int maxHeight = Math.min(activity.dp(60) * 17, activity.dp(460));
                root.addView(scrollView, new LinearLayout.LayoutParams(-1, maxHeight));
                try {
                    // If showing fails, the method returns before touching the window, so a dialog
                    // that was never shown is not restyled.
                    dialog.show();
                } catch (Throwable ignored) {
                    return;
                }
                Window win = dialog.getWindow();
                if (win != null) {
                    // A transparent window background leaves only the rounded root drawable
                    // visible. The width is set to 680 dp, and the height wraps the content.
                    win.setBackgroundDrawable(new ColorDrawable(0));
                    win.setLayout(activity.dp(680), -2);
                }
                return;
            }
            case 3: {
                XpSpaceSettingsActivity activity = (XpSpaceSettingsActivity) target;
                // The file name is the voice name followed by "_open.mp3". For example, a name "x"
                // gives "x_open.mp3". The name, together with the index, goes to DeferredAction
                // with mode 3 on a thread named "xp-voice-list".
                String path = LogUtil.concat(new StringBuilder(), CarCheck.VOICE_NAMES[index], "_open.mp3");
                new Thread(new DeferredAction(activity, index, path, 3), "xp-voice-list").start();
                return;
            }
            default:
                ((LauncherHolder) target).activity.pickDock(index);
                return;
        }
    }
}
