/*
 * Touch listener for the split overlay, with kind choosing the behaviour. Each kind acts only on
 * ACTION_UP and returns true for every event, which keeps ACTION_DOWN consumed so the later UP
 * arrives. Kind 0 closes the app picker, and kind 2, set on the menu's dimmed backdrop, hides the
 * menu. Kind 1 toggles the menu: it builds a full-screen overlay window through SplitController's
 * WindowManager and records it in SplitController.menuView and menuShowing, which hideMenu and
 * SplitStateRunnable later read. Menu entries are tied to ScheduledAction or SplitSlotAction by
 * numeric codes.
 */
package app.split;

import app.launcher.LogUtil;

import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** 分屏悬浮控件的触摸处理：0 收起选应用面板，1 点开/收起分屏菜单，2 点菜单外收起菜单。 */
public final class SplitTouchHandler implements android.view.View.OnTouchListener {

    public final int kind;

    public SplitTouchHandler(int k) { this.kind = k; }

    @Override
    public boolean onTouch(android.view.View v, android.view.MotionEvent ev) {
        switch (kind) {
            case 0: {
                if (ev.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                    SplitController.removeView(SplitController.pickerView);
                    SplitController.pickerView = null;
                }
                return true;
            }
            case 1: {
                if (ev.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                    // A tap while the menu is open closes it; opening also requires canShowMenu().
                    if (SplitController.menuShowing) {
                        SplitController.hideMenu();
                    } else if (SplitController.canShowMenu() && !SplitController.menuShowing) {
                        try {
                            FrameLayout overlay = new FrameLayout(SplitController.context);
                            overlay.setBackgroundColor(0x55000000);
                            // The backdrop gets a kind 2 handler, so a tap anywhere outside the
                            // menu card closes the menu.
                            overlay.setOnTouchListener(new app.split.SplitTouchHandler(2));

                            LinearLayout menu = new LinearLayout(SplitController.context);
                            menu.setOrientation(LinearLayout.VERTICAL);
                            GradientDrawable mb = new GradientDrawable();
                            mb.setColor(0xe61b2433);
                            mb.setCornerRadius(SplitController.dp(SplitController.context, 18));
                            menu.setBackground(mb);
                            int pad = SplitController.dp(SplitController.context, 18f);
                            menu.setPadding(pad, pad, pad, pad);

                            menu.addView(SplitController.createMenuItem("左窗：".concat(SplitController.slotLabel(0)), new app.split.ScheduledAction(7)));
                            menu.addView(SplitController.createMenuItem("右窗：".concat(SplitController.slotLabel(1)), new app.split.ScheduledAction(8)));
                            // The entries depend on appCount: with three windows, the third slot
                            // and the remove-third item appear; otherwise an add-third item
                            // appears instead.
                            if (SplitManager.appCount >= 3) {
                                menu.addView(SplitController.createMenuItem("第三窗：".concat(SplitController.slotLabel(2)), new app.split.ScheduledAction(9)));
                                menu.addView(SplitController.createMenuItem("收回第三屏", new app.split.ScheduledAction(10)));
                            } else {
                                menu.addView(SplitController.createMenuItem("加第三屏", new app.split.ScheduledAction(0)));
                            }
                            // Exactly two apps offers a swap; any other count offers the
                            // left-middle-right rotation.
                            if (SplitManager.appCount == 2) {
                                menu.addView(SplitController.createMenuItem("交换两边", new app.split.ScheduledAction(1)));
                            } else {
                                menu.addView(SplitController.createMenuItem("排列轮换（左→中→右）", new app.split.ScheduledAction(2)));
                            }
                            // Each active slot gets a switch-to entry (SplitSlotAction mode 0)
                            // and, in the next loop, a close entry (mode 1). The role names follow
                            // slot order 0, 1, 2.
                            for (int slot = 0; slot < SplitManager.appCount; slot++) {
                                String role = slot == 0 ? "左窗" : slot == 1 ? "右窗" : "第三窗";
                                menu.addView(SplitController.createMenuItem("切到" + role + "：" + SplitController.slotLabel(slot), new app.split.SplitSlotAction(slot, 0)));
                            }
                            for (int slot = 0; slot < SplitManager.appCount; slot++) {
                                String role = slot == 0 ? "左窗" : slot == 1 ? "右窗" : "第三窗";
                                menu.addView(SplitController.createMenuItem("关掉" + role + "：" + SplitController.slotLabel(slot), new app.split.SplitSlotAction(slot, 1)));
                            }
                            // The menu is rebuilt on every open, so this entry shows the remember
                            // setting as it is at that moment.
                            menu.addView(SplitController.createMenuItem("记住这组应用和分缝：" + (SplitManager.isRememberPairEnabled(SplitController.context) ? "开" : "关"), new app.split.ScheduledAction(3)));
                            menu.addView(SplitController.createMenuItem("退出分屏", new app.split.ScheduledAction(4)));

                            FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                            // The menu sits at the bottom left, raised above the button. dockTop,
                            // when positive, is used as the button's top; otherwise the screen
                            // bottom is used. Example: screen 2400px, dockTop 2000, density 3
                            // gives a bottom margin of 400 + 192 + 36 = 628px.
                            int buttonTop = SplitController.dockTop > 0 ? SplitController.dockTop : SplitController.getScreenHeight();
                            mlp.gravity = Gravity.START | Gravity.BOTTOM;
                            mlp.leftMargin = SplitController.dp(SplitController.context, 6f);
                            mlp.bottomMargin = Math.max(0, SplitController.getScreenHeight() - buttonTop)
                                    + SplitController.dp(SplitController.context, 64f)
                                    + SplitController.dp(SplitController.context, 12f);
                            overlay.addView(menu, mlp);

                            // The window type is TYPE_APPLICATION_OVERLAY from API 26 and
                            // TYPE_PHONE before that. MATCH_PARENT lets the backdrop catch taps
                            // across the screen, and FLAG_NOT_FOCUSABLE leaves key input with the
                            // window beneath.
                            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                    PixelFormat.TRANSLUCENT);
                            wlp.gravity = Gravity.TOP | Gravity.START;
                            // menuView and menuShowing are set only after addView succeeds; if it
                            // throws, the error is logged and the menu stays marked as closed.
                            SplitController.getWindowManager().addView(overlay, wlp);
                            SplitController.menuView = overlay;
                            SplitController.menuShowing = true;
                        } catch (Throwable t) {
                            LogUtil.logError(t, new StringBuilder("菜单挂悬浮窗失败: "), "XpSplitChrome");
                        }
                    }
                }
                return true;
            }
            case 2: {
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) SplitController.hideMenu();
                return true;
            }
            default: return true;
        }
    }
}
