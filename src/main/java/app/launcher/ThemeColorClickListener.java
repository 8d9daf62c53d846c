/*
 * slot and preset are fixed for each swatch when the dialog is built, and preset must be a valid
 * index into PRESET_COLORS or the click throws. The dialog closes before the colour is stored and
 * the preview is redrawn.
 */
package app.launcher;

import android.app.AlertDialog;
import android.view.View;

import com.welrerio.launcher.ThemeEditorActivity;

/** 主题编辑里的预设色：关掉弹窗，把预设色填进这个颜色位，再刷新预览。 */
public final class ThemeColorClickListener implements View.OnClickListener {
    public final ThemeEditorActivity activity;
    public final AlertDialog dialog;
    public final int slot;
    public final int preset;

    public ThemeColorClickListener(ThemeEditorActivity activity, AlertDialog dialog, int slot, int preset) {
        this.activity = activity;
        this.dialog = dialog;
        this.slot = slot;
        this.preset = preset;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        ThemeEditorActivity.setSlotColor(activity, slot, ThemeEditorActivity.PRESET_COLORS[preset]);
        activity.refreshPreview();
    }
}
