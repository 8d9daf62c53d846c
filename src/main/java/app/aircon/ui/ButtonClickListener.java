/*
 * Routes one click to one of four actions chosen by mode: returning a list index to a
 * ChoiceCallback, switching DesktopSettingsActivity to a built-in wallpaper, opening a hex colour
 * input for a ThemeEditorActivity row, or returning an index to an AlbumArtListener. Each
 * constructor stores its arguments in the shared target, payload and index fields, and onClick
 * casts them back according to mode. A mode must therefore be paired with a constructor that fills
 * those fields with the matching types.
 */
package app.aircon.ui;

import app.launcher.AlbumArtListener;
import app.launcher.ThemeInputHandler;
import theme.ColorParser;
import app.floatwindow.PrefsProvider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import com.welrerio.launcher.DesktopSettingsActivity;
import com.welrerio.launcher.ThemeEditorActivity;

/**
 * 按钮 / 列表项点击监听器，按 mode 区分行为。
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;      // mode0=AlertDialog / mode1=AlertDialog[] 单元素 / mode2=AlertDialog
    public final Object payload;     // 含义随 mode 不同
    public final int index;          // 列表索引 / 按钮索引 / 颜色 index

    /** 关闭弹窗并回传索引：mode 0 回传给 ChoiceCallback，其他 mode 回传给 AlbumArtListener */
    public ButtonClickListener(AlertDialog dialog, Object listener, int index, int mode) {
        this.mode = mode;
        this.target = dialog;
        this.payload = listener;
        this.index = index;
    }

    /** mode 1：选内置壁纸（索引 i），写入选中索引并清空 URI，刷新，关闭弹窗 */
    public ButtonClickListener(DesktopSettingsActivity activity, int index, AlertDialog[] dlgRef) {
        this.mode = 1;
        this.payload = activity;
        this.index = index;
        this.target = dlgRef;
    }

    /** mode 2：颜色行点击——关闭弹窗并弹出十六进制输入 */
    public ButtonClickListener(ThemeEditorActivity activity, AlertDialog dialog, int index) {
        this.mode = 2;
        this.payload = activity;
        this.target = dialog;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        int i = this.index;
        switch (this.mode) {
            case 0: {   // 关闭弹窗并回传选中项索引
                    ((AlertDialog) this.target).dismiss();
                    ((ChoiceCallback) this.payload).onSelected(i);
                }
                return;
            case 1: {   // 选内置壁纸（索引 i），关闭弹窗（引用由 mDialog[0] 携带）
                    DesktopSettingsActivity activity = (DesktopSettingsActivity) this.payload;
                    // The index is stored and both the image and video URI preferences are cleared
                    // to empty strings in one edit; apply() writes it in the background.
                    PrefsProvider.getPrefs(activity).edit()
                            .putInt("wallpaper_index", i).putString("bg_image_uri", "")
                            .putString("video_wallpaper_uri", "").apply();
                    activity.refreshState();
                    Toast.makeText(activity, "已切换到内置壁纸", Toast.LENGTH_SHORT).show();
                    // The dialog is read from the array at click time, so the slot may be filled
                    // after this listener is built; a null slot is skipped.
                    Dialog dialog = ((AlertDialog[]) this.target)[0];
                    if (dialog != null) dialog.dismiss();
                }
                return;
            case 2: {   // 颜色行点击——关闭弹窗并弹出十六进制输入
                    ((AlertDialog) this.target).dismiss();
                    String[] colorLabels = ThemeEditorActivity.colorLabels;
                    ThemeEditorActivity activity = (ThemeEditorActivity) this.payload;
                    // The input opens prefilled with the row's current colour in hex, and the
                    // entered text goes to ThemeInputHandler with the same row index.
                    DialogUtils.showInput(activity,
                            "十六进制颜色 · " + ThemeEditorActivity.colorLabels[i],
                            "#RRGGBB 或 #AARRGGBB",
                            ColorParser.toHex(activity.colorAt(i)), InputType.TYPE_CLASS_TEXT, "确定",
                            new ThemeInputHandler(activity, i, 1));
                }
                return;
            default: {  // 关闭弹窗并通知监听器
                    AlertDialog dlgRef = (AlertDialog) this.target;
                    dlgRef.dismiss();
                    AlbumArtListener lstnr = (AlbumArtListener) this.payload;
                    // A null listener still lets the dialog close, just without a callback.
                    if (lstnr != null) lstnr.onSelected(i);
                }
        }
    }
}
