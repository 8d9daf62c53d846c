/*
 * Handles the buttons of the desktop wallpaper settings page, with mode choosing the action. The
 * actions are: pick a video or an image file, confirm a wallpaper reset or a full restore of
 * desktop defaults, close the page, show a grid of the built-in wallpapers, or list the custom
 * wallpapers. Confirmed actions run through a TaskRunnable built from this listener and an action
 * number. Picks from the grid go to ButtonClickListener and picks from the list go to
 * SettingsRowBuilder. The grid and the list share the "wallpaper_index" value in "launcher_prefs":
 * 0 to 5 are built-in wallpapers and custom ones follow from 6.
 */
package app.launcher;

import android.graphics.Typeface;
import android.view.Gravity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.aircon.ui.ButtonClickListener;
import app.aircon.ui.DialogUtils;
import app.aircon.ui.SettingsRowBuilder;
import app.floatwindow.FloatWindowUtils;
import app.floatwindow.PrefsProvider;
import app.split.TaskRunnable;
import com.welrerio.launcher.DesktopSettingsActivity;

import java.util.ArrayList;

/**
 * 来自 {@code DesktopSettingsActivity} 的回调。
 */
public final class WallpaperSettingsClickListener implements View.OnClickListener {
  public final int mode;
  public final DesktopSettingsActivity activity;

  public WallpaperSettingsClickListener(DesktopSettingsActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override public final void onClick(View v) {
    final DesktopSettingsActivity a = this.activity;
    switch (mode) {
      case 0: {
        DesktopSettingsActivity.openDocumentPicker(a, 4001, "video/*");
        break;
      }
      case 1: {
        // The reset itself is TaskRunnable action 15, passed to the dialog as its confirm action.
        Runnable onConfirm = new TaskRunnable(this, 15);
        DialogUtils.showMessage(this.activity, "重置壁纸",
            "将清空本地图片壁纸（含全部自定义壁纸）、视频壁纸和内置壁纸选择，桌面回到系统默认壁纸。",
            "重置", true, onConfirm);
        break;
      }
      case 2: {
        // The full restore is action 16 and is likewise passed as the confirm action.
        Runnable onConfirm = new TaskRunnable(this, 16);
        DialogUtils.showMessage(this.activity, "恢复桌面初始安装的状态",
            "会恢复这些：壁纸回内置第一张、主题回出厂、深浅色回跟随系统、视差回默认开、壁纸轮播回默认关、卡片回默认 9 张、DOCK 快捷位清空、全部应用每排 6 个、原车底栏回隐藏状态。\nXP空间规则、语音文件、授权状态不动。",
            "恢复", true, onConfirm);
        break;
      }
      case 3: {
        a.finish();
        break;
      }
      case 4: {
        int defaultWp = DesktopSettingsActivity.RESERVED;
        // The default -1 matches no thumbnail, so nothing is highlighted when no index is stored.
        final int current = a.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getInt("wallpaper_index", -1);
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(a.panel.toPx(24), a.panel.toPx(20), a.panel.toPx(24), a.panel.toPx(18));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(ThemeColors.cardColor());
        panelBg.setCornerRadius(a.panel.toPx(20));
        panel.setBackground(panelBg);

        TextView title = new TextView(a);
        title.setText("内置壁纸");
        title.setTextColor(ThemeColors.textPrimary());
        title.setTextSize(22.0f);
        title.setTypeface(null, Typeface.BOLD);
        panel.addView(title);

        LinearLayout grid = new LinearLayout(a);
        grid.setOrientation(LinearLayout.HORIZONTAL);
        grid.setGravity(Gravity.CENTER_VERTICAL);
        grid.setPadding(0, a.panel.toPx(16), 0, 0);

        // A one-element array lets each thumbnail's listener reach the dialog, which is created
        // only after the loop.
        final AlertDialog[] holder = new AlertDialog[1];
        // Exactly six built-in wallpapers are shown, read from the first six entries of
        // BUILTIN_WALLPAPERS.
        for (int i = 0; i < 6; i++) {
          ImageView thumb = new ImageView(a);
          thumb.setImageResource(PrefsProvider.BUILTIN_WALLPAPERS[i]);
          thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
          // The current thumbnail gets a rounded orange outline and is padded inward so the image
          // does not cover the stroke.
          if (i == current) {
            GradientDrawable sel = new GradientDrawable();
            sel.setColor(0x00000000);
            sel.setCornerRadius(a.panel.toPx(10));
            sel.setStroke(a.panel.toPx(2), 0xFFF0A63C);
            thumb.setBackground(sel);
            thumb.setPadding(a.panel.toPx(3), a.panel.toPx(3), a.panel.toPx(3), a.panel.toPx(3));
          }
          // Width 0 with weight 1 splits the row evenly among the six cells, each toPx(68) high.
          LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0, a.panel.toPx(68), 1.0f);
          cellLp.leftMargin = a.panel.toPx(4);
          cellLp.rightMargin = a.panel.toPx(4);
          thumb.setLayoutParams(cellLp);
          thumb.setOnClickListener(new ButtonClickListener(a, i, holder));
          grid.addView(thumb);
        }
        panel.addView(grid);
        AlertDialog d = new AlertDialog.Builder(a).setView(panel).create();
        holder[0] = d;
        // If show throws, the dialog is abandoned before its window is resized.
        try {
          d.show();
        } catch (Throwable ignored) {
          break;
        }
        if (d.getWindow() != null) {
          // A transparent window background lets only the rounded panel show.
          d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
          // Example: the wanted width is toPx(48) for padding plus toPx(128) for each of six
          // thumbnails. On a narrower screen it is capped at the screen width minus toPx(32), and
          // -2 keeps the height at wrap_content.
          int wantW = a.panel.toPx(48) + a.panel.toPx(128) * 6;
          int maxW = a.getResources().getDisplayMetrics().widthPixels - a.panel.toPx(32);
          d.getWindow().setLayout(Math.min(wantW, maxW), -2);
        }
        break;
      }
      case 5: {
        DesktopSettingsActivity.openDocumentPicker(a, 1001, "image/*");
        break;
      }
      default: {
        int defaultWp = DesktopSettingsActivity.RESERVED;
        final Context ctx = this.activity;
        ArrayList<String> bgs = FloatWindowUtils.listExistingWallpapers(ctx);
        // With no custom wallpapers, only a toast is shown.
        if (bgs.isEmpty()) {
          Toast.makeText(ctx, "还没有自定义壁纸，先从相册导入几张", Toast.LENGTH_SHORT).show();
        } else {
          // Subtracting 6 lines the stored index up with list positions, so built-in indexes
          // become negative and match no row.
          int current = ctx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
              .getInt("wallpaper_index", -1) - 6;
          String[] labels = new String[bgs.size()];
          for (int i = 0; i < bgs.size(); i++) {
            // Example: the first custom wallpaper (i 0) is labelled page 7 and is marked current
            // when wallpaper_index is 6.
            labels[i] = "第 " + (i + 7) + " 页 · "
                + DesktopSettingsActivity.formatFileTime(bgs.get(i))
                + (i == current ? "（当前）" : "");
          }
          DialogUtils.showChoice(ctx, "自定义壁纸",
              "共 " + bgs.size() + " 张，点一下可设为当前或删除",
              labels, new SettingsRowBuilder(2, ctx, bgs, false), null);
        }
        break;
      }
    }
  }
}
