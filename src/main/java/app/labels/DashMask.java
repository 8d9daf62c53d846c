/*
 * Controls one overlay view on the instrument screen (logical display 2). refreshMask reads the
 * mask switches, the projection state and overlay permission, then either detaches or calls
 * attachMask. attachMask resolves the real display id, gets a WindowManager for that display,
 * reuses the single static MaskView, picks its image, and attachViewToWindow adds it at the right
 * edge of the screen. Static fields share the view, its WindowManager, the attached package and a
 * time-tick receiver. The receiver is registered on attach, and detachMask undoes all of this.
 * Callers off the main thread go through the *OnMain entry points, which post a task instead.
 */
package app.labels;

import app.adbwifi.TimeTickReceiver;
import app.diag.DiagTask;
import app.launcher.LogUtil;
import app.split.WindowActionTask;
import adb.provider.AmStackParser;
import app.mask.MaskView;
import model.MaskRefreshTask;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.welrerio.launcher.R;

/** 仪表屏遮罩控制 */
public abstract class DashMask {

    // 模式名(日/夜 × 原车UI/高透)
  public static final String[] modeNames = {
      "日间模式-原车UI", "日间模式-高透", "夜间模式-原车UI", "夜间模式-高透"
  };
    /**
     * One view shared across every attach and detach; attachMask creates it on first use, and
     * detachMask keeps it for reuse rather than clearing it.
     */
    public static MaskView maskView = null;
    /**
     * Package the mask is shown for: "" in mask-only mode or when no package was given, and null
     * after detach.
     */
    public static String attachedPackage = null;
    /**
     * WindowManager the view was last added through; removals use it, so it must match the one
     * used for addView.
     */
    public static WindowManager windowManager = null;
    /**
     * Only one receiver is kept; registerTimeReceiver unregisters the old one before creating a
     * new one.
     */
    public static TimeTickReceiver timeReceiver = null;
    /**
     * Last detach reason that was logged, so the same skip reason is not logged again on every
     * refresh.
     */
    public static String lastSkipReason = null;
    /**
     * Set on the first call to logDisplays so the display list is written at most once per
     * process.
     */
    public static boolean displaysLogged = false;
    // 各模式的默认底色
  public static final int[] baseColors = {
      0xFF0A0A0A, 0xFF101418, 0xFF000000, 0xFF05080C
    };
    /**
     * Default alpha per mode index, used in the attach log when "ss_mask_alpha" holds its -1
     * sentinel.
     */
    public static final float[] defaultAlphas = {
      0.62f, 0.28f, 0.78f, 0.35f
    };
    // 颜色组名(4组)
    public static final String[] groupNames = {"蓝灰", "深紫灰", "蓝", "深紫"};
  // 遮罩图片资源表[颜色组][夜=0/昼=1]:正常样式 / 最小样式
  public static final int[][] maskResNormal = {
        {R.drawable.lt_mask_night_bluegray,  R.drawable.lt_mask_day_lightblue},
        {R.drawable.lt_mask_night_darkpurple, R.drawable.lt_mask_day_lightpurple},
        {R.drawable.lt_mask_night_blue,       R.drawable.lt_mask_day_paleblue},
        {R.drawable.lt_mask_night_purple,     R.drawable.lt_mask_day_lilac}
    };
    /**
     * Same [group][night=0/day=1] layout as maskResNormal; it is chosen when the mask style is 2.
     */
    public static final int[][] maskResMinimal = {
        {R.drawable.min_mask_night_bluegray,  R.drawable.min_mask_day_lightblue},
        {R.drawable.min_mask_night_darkpurple, R.drawable.min_mask_day_lightpurple},
        {R.drawable.min_mask_night_blue,       R.drawable.min_mask_day_paleblue},
        {R.drawable.min_mask_night_purple,     R.drawable.min_mask_day_lilac}
    };
    public static final int[] groupColors = {
      0xFF2A404C, 0xFF22212C, 0xFF223557, 0xFF28263D
    };
    /**
     * The -1 starting values force the first applyMaskResource call to set an image, since no
     * resource id equals -1.
     */
    public static int lastMaskRes = -1;
    public static int lastNightMode = -1;
    public static int lastGroup = -1;
    // ── 遮罩刷新任务 ──

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 5 s after the time receiver is registered, and removed from the handler on every
     * re-registration and on detach.
     */
    public static final MaskRefreshTask refreshTask = new MaskRefreshTask(2);
  /** 刷新遮罩 — 仪表屏有投出应用时挂,否则撤 */
    
    public static void refreshMask(Context ctx) {
        // Checks run in order: master switch, style, mask-only mode, projection switch, projected
        // package, overlay permission. The first check that fails detaches with its reason.
        SharedPreferences sp = getMaskPrefs(ctx);
        // 遮罩总开关
        if (!sp.getBoolean("dash_mask_enabled", true)) { detachMask(ctx, "遮罩总开关关闭"); return; }
        int style = getMaskStyle(ctx);
        // 遮罩样式=关闭:不挂遮罩
        if (style == 0) { detachMask(ctx, "遮罩样式=关闭"); return; }
        // 仅遮罩模式:不判断投屏,直接挂
        android.content.SharedPreferences dpConf = ctx.getApplicationContext().getSharedPreferences("dash_mask_prefs", Context.MODE_PRIVATE);
        // Mask-only mode attaches with an empty package and skips the projection and permission
        // checks here; attachMask then checks the permission itself.
        if (dpConf.getBoolean("dash_mask_only", false)) {
            attachMask(ctx, "");
            return;
        }
        boolean isProjecting = AppManager.isDisplayProjecting(ctx, 2);
        // 仪表屏投屏开关关闭:不挂遮罩
        if (!isProjecting) { detachMask(ctx, "仪表屏投屏开关关闭"); return; }
        // Null means no projection has been recorded in memory this run, for example after the
        // launcher restarts.
        String pkg = AppManager.getProjectedPackage(2);
        if (pkg == null) {
            // 本次还没有投出记录(如桌面重启后):持久化记录与仪表屏当前包一致时恢复;清过的记录(空串)不认回
            pkg = null;
            try {
                boolean projecting = AppManager.isDisplayProjecting(ctx, 2);
                if (projecting) {
                    String top = AppManager.getTopPackage(ctx, 2);
                    if (top != null && top.length() != 0) {
                        android.content.SharedPreferences projSp = AppManager.getProjectionPrefs(ctx);
                        String recorded = projSp.getString("projected_2", "");
                        // The saved record is restored only if it is non-empty and equals the
                        // package currently on top of display 2. A cleared record ("") is never
                        // accepted, and a record of "a.b" with top "a.c" is ignored.
                        if (recorded.length() > 0 && recorded.equals(top)) {
                            AppManager.restoreProjection(ctx, recorded, 2);
                            pkg = recorded;
                            Log.i("XpProjection", "按持久化记录恢复投出状态 display=2 pkg=" + recorded);
                        }
                    }
                }
            } catch (Throwable t2) { LogUtil.logError("读投出记录异常 display=2: ", t2, "XpProjection"); }
        }
        // Null and "" both mean nothing is projected, so the mask comes down.
        if (pkg == null || pkg.length() == 0) { detachMask(ctx, "尚未投出应用"); return; }
        // 有投影 app:挂遮罩
        if (!Settings.canDrawOverlays(ctx)) { detachMask(ctx, "缺少悬浮窗权限"); return; }
        MaskView mv = maskView;
        // If the view is missing, flagged detached or has no parent, it goes through a full
        // attach; otherwise only the package and image are updated.
        if (mv == null || !mv.attached || mv.getParent() == null) { attachMask(ctx, pkg); return; }
        // 已挂:更新资源即可
        attachedPackage = pkg;
        // This call is cheap when day/night, group and style are unchanged, because
        // applyMaskResource returns early.
        applyMaskResource(ctx, mv);
  }

  /** 挂载遮罩到仪表屏 */
  public static void attachMask(Context ctx, String pkg) {
        try {
            // Maps logical display 2 to the real display id; the WindowManager lookup below uses
            // that real id.
            int targetDisplay = AmStackParser.findDisplayId(ctx, 2);
            SharedPreferences maskSp = getMaskPrefs(ctx);
            // 总开关关 / 样式关闭 / 缺权限:不挂遮罩
            if (!maskSp.getBoolean("dash_mask_enabled", true)) { Log.i("XpMask", "  不挂：遮罩总开关关闭"); return; }
            // The switch and permission checks are repeated because the mask-only path and
            // attachMaskOnMain reach this method without refreshMask's checks.
            if (getMaskStyle(ctx) == 0) { Log.i("XpMask", "  不挂：遮罩样式=关闭"); return; }
            if (!Settings.canDrawOverlays(ctx)) { Log.w("XpMask", "  不挂：缺少悬浮窗权限"); return; }
            WindowManager wm = getDisplayWindowManager(ctx, targetDisplay);
            // A missing display is logged with the full display list, but only the first time.
            if (wm == null) { Log.w("XpMask", "  不挂：拿不到仪表屏（displayId=" + targetDisplay + "）WindowManager"); logDisplays(ctx); return; }
            MaskView mv = maskView;
            if (mv == null) {
                mv = new MaskView(ctx);
                maskView = mv;
            }
            // 按昼夜 + 颜色组更新遮罩图片资源
            applyMaskResource(ctx, mv);
            // If the view is already on screen, only the package is recorded; the view is not
            // added again.
            if (mv.attached && mv.getParent() != null) {
                attachedPackage = pkg != null ? pkg : "";
                return;
            }
        Log.i("XpMask", "挂仪表屏遮罩 pkg=" + pkg + " 仪表屏真实 displayId=" + targetDisplay);
        attachViewToWindow(ctx, mv, wm, pkg != null ? pkg : "");
        Log.i("XpMask", "  遮罩挂载完成 attached=" + mv.attached + " pkg=" + pkg);
        } catch (Throwable t2) { LogUtil.logError("  挂遮罩失败: ", t2, "XpMask"); }
    }

    /** 主线程 attach 入口 */
    
    public static void attachMaskOnMain(Context ctx, String pkg) {
        // Uses the application context when there is one, so the static view and receiver are
        // bound to the application rather than the caller's context.
        Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    // Window operations run directly on the main thread; from other threads a WindowActionTask is
    // posted to the main handler instead.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      attachMask(appCtx, pkg);
    } else mainHandler.post(new WindowActionTask(appCtx, pkg, 11));
    }

    /** 挂遮罩到 wm — 尺寸取 getMaskSize,贴屏幕右侧(x = 屏宽 − w),从 y=0 挂 */
    
    public static void attachViewToWindow(Context ctx, MaskView mv, WindowManager wm, String pkg) {
        int[] sz = getMaskSize(ctx);
        final int w = sz[0], h = sz[1];
        // The mask is right-aligned: a 1920-wide screen with a 720-wide mask gives x = 1200; a
        // mask wider than the screen is clamped to x = 0.
        final int x = Math.max(0, getScreenWidth(wm) - w);
        final int y = 0;

        // 悬浮窗层;不抢焦点、不拦截窗口外触摸,允许超出屏幕边界
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(w, h,
                Build.VERSION.SDK_INT >= 26
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                android.graphics.PixelFormat.TRANSLUCENT);
        // START|TOP gravity makes lp.x and lp.y offsets from the top-left corner.
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.x = x; lp.y = y;

        // 旧窗没 detach 先 detach
        if (mv.getParent() != null) {
            // The previous window is removed through the stored windowManager, which may belong to
            // an earlier attach, rather than through wm.
            try { windowManager.removeView(mv); } catch (Throwable ign) {}
            mv.setAttached(false);
    }

    // On success the view, WindowManager and package are recorded together, and the time receiver
    // is (re)registered.
    try {
      wm.addView(mv, lp);
      mv.setAttached(true);
      windowManager = wm;
      attachedPackage = pkg;
      logMaskAttach(ctx, mv, pkg);
      registerTimeReceiver(ctx);
    } catch (Throwable t) {
    Log.w("XpMask", "attach 失败 display=2 pkg=" + pkg + " : " + t.getMessage());
                // 再试一次:卸旧 → 重 addView
                try { wm.removeView(mv); } catch (Throwable ign) {}
        mv.setAttached(false);
            try {
        wm.addView(mv, lp);
        mv.setAttached(true);
        windowManager = wm;
                attachedPackage = pkg;
        logMaskAttach(ctx, mv, pkg);
        registerTimeReceiver(ctx);
      } catch (Throwable e2) {LogUtil.logThrowable(e2,new StringBuilder("attach 重试仍失败: "),"XpMask");}
        }
    }

    

    /** 当前仪表屏遮罩颜色组 */
  public static int getMaskGroup(Context ctx) {
      // Clamped to 0..3 because the image tables and groupNames have four rows; a stored 7 reads
      // as 3.
      int g = ctx.getApplicationContext().getSharedPreferences("instrument_mask_prefs", Context.MODE_PRIVATE).getInt("mask_group", 0);
    return Math.max(0, Math.min(3, g));
    }

    

    /** 挂遮罩后一行日志写清当前状态(组/模式/色/透明度/图/区域) */
    
    public static void logMaskAttach(Context ctx, MaskView mv, String pkg) {
        int[] sz = getMaskSize(ctx);
        int w = sz[0], h = sz[1];
        // Mode defaults to 2 and is clamped to 0..3 to index modeNames, baseColors and
        // defaultAlphas.
        int mode = Math.max(0, Math.min(3, getMaskPrefs(ctx).getInt("dash_mask_mode", 2)));
        int group = getMaskGroup(ctx);
        boolean night = isNightMode(ctx);
      // Column 1 holds the day image and column 0 the night image, matching applyMaskResource.
      int dm = !isNightMode(ctx) ? 1 : 0;
            int grp = getMaskGroup(ctx);
      int maskResId = (getMaskStyle(ctx) == 2 ? maskResMinimal : maskResNormal)[grp][dm];
        Bitmap bmp = mv.getBitmap();
        StringBuilder sb = new StringBuilder("attach display=2 group=").append(group).append("(").append(groupNames[group])
                .append(") night=").append(night).append(" style=").append(getMaskStyle(ctx))
      .append(" mode=").append(mode).append("(").append(modeNames[mode]).append(") base=#");
        // A custom color of 0 means unset, so the mode's base color is logged instead.
        int customColor = ctx.getApplicationContext().getSharedPreferences("dash_mask_prefs", Context.MODE_PRIVATE).getInt("mask_custom_color", 0);
        sb.append(Integer.toHexString(customColor != 0 ? customColor : baseColors[mode]).toUpperCase())
                .append(" alpha=");
        // -1 marks an unset alpha, which falls back to the mode default; a stored value is clamped
        // to 0..1, so 1.4 logs as 1.0.
        float alpha = ctx.getApplicationContext().getSharedPreferences("dash_mask_prefs", Context.MODE_PRIVATE).getFloat("ss_mask_alpha", -1f);
        sb.append(alpha >= 0 ? Math.max(0f, Math.min(1f, alpha)) : defaultAlphas[Math.max(0, Math.min(3, mode))])
          .append(" res=");
        String resName;
    // If the resource name cannot be resolved, the numeric id is logged instead.
    try { resName = ctx.getResources().getResourceEntryName(maskResId); } catch (Throwable t2) { resName = String.valueOf(maskResId); }
    LogUtil.logInfo(sb.append(resName)
                .append(" bmp=").append(bmp == null ? "null" : (bmp.getWidth() + "x" + bmp.getHeight()))
                .append(" density=").append(ctx.getResources().getDisplayMetrics().density)
                .append(" region=").append(w).append("x").append(h)
                .append(" x=").append(Math.max(0, getScreenWidth(windowManager) - w))
                .append(" pkg="), pkg, "XpMask");
    }

    /** 仪表屏找不到时列出所有显示器,方便定位 displayId */
    
    public static void logDisplays(Context ctx) {
    // The flag is set before listing, so a listing that throws is not retried either.
    if (displaysLogged) return;
      displaysLogged = true;
      try {
            DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            Display[] ds = dm == null ? new Display[0] : dm.getDisplays();
      StringBuilder sb = new StringBuilder("displays=" + ds.length);
      for (Display d : ds) {
        sb.append(" [id=").append(d.getDisplayId())
            .append(" name=").append(d.getName())
            .append(" state=").append(d.getState()).append(']');
      }
            Log.i("XpMask", sb.toString());
      } catch (Throwable t) {
            LogUtil.logThrowable(t,new StringBuilder("列屏失败: "),"XpMask");
        }
    }

    /** 是否夜晚模式 */
  public static boolean isNightMode(Context ctx) {
    // Night only when the uiMode night bits equal NIGHT_YES; "undefined" or any exception counts
    // as day.
    try { return (ctx.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES; }
        catch (Throwable ign) { return false; }
    }

    /** 遮罩配置 SharedPreferences */
  public static SharedPreferences getMaskPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("dash_mask_prefs", Context.MODE_PRIVATE);
    }

    /** 主线程刷新入口 */
    
    public static void refreshMaskOnMain(Context ctx) {
        Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    if (Looper.myLooper() == Looper.getMainLooper()) {
      // On the main thread, refresh errors are caught and logged here so they cannot break
      // projection; off the main thread a DiagTask is posted instead.
      try { refreshMask(appCtx); }
            catch (Throwable t) { LogUtil.logError("遮罩刷新异常（不影响投屏）: ", t, "XpMask"); }
    } else mainHandler.post(new DiagTask(appCtx, 5));
    }

    /** 遮罩尺寸:launcher_prefs 的 dash_mask_w/h,无效或读取失败时为 720 */
    public static int[] getMaskSize(Context ctx) {
        // Stored values below 1 are ignored per axis: w = 0 with h = 480 gives 720x480.
        int w = 720, h = 720;
        try {
            SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE);
            int pw = sp.getInt("dash_mask_w", 720);
            int ph = sp.getInt("dash_mask_h", 720);
            if (pw >= 1) w = pw;
            if (ph >= 1) h = ph;
        } catch (Throwable t) { LogUtil.logThrowable(t, new StringBuilder("读 dash_mask_w/h 失败，按 720x720: "), "XpMask"); }
        return new int[]{w, h};
    }

    /** 切换遮罩图片:按【昼夜 + 颜色组 + 样式】选对应图,设图 + 重置色相 */
    public static void applyMaskResource(Context ctx, MaskView mv) {
        boolean night = isNightMode(ctx);
        int dayNight = night ? 0 : 1;
        int maskGroup = getMaskGroup(ctx);
        int style = getMaskStyle(ctx);
        // Style 2 picks the minimal table, otherwise the normal one, indexed by clamped group and
        // day/night column.
        int maskResId = (style == 2 ? maskResMinimal : maskResNormal)[maskGroup][dayNight == 0 ? 0 : 1];
        // Returns early when the image, day/night and group all match the last applied ones. A
        // style change still gets through because it changes the resource id.
        if (maskResId == lastMaskRes && night == (lastNightMode == 1) && maskGroup == lastGroup) return;
        lastMaskRes = maskResId;
        lastNightMode = night ? 1 : 0;
        lastGroup = maskGroup;
        mv.setMaskImageResource(maskResId);
        // The hue is reset to 0 each time a new image is set.
        mv.setHueRotate(0f);
        Log.i("XpMask", "遮罩切换: " + (night ? "夜间" : "白天") + " 色系=" + groupNames[maskGroup] + (style == 2 ? " 最小遮罩" : " 正常遮罩") + " → res=" + maskResId);
    }

    /** 设置仪表屏遮罩颜色组 + 立刻在仪表屏刷新 */
    public static void setMaskGroup(Context ctx, int g) {
        // The group is clamped before it is stored, so 5 is saved as 3 and -1 as 0.
        ctx.getApplicationContext().getSharedPreferences("instrument_mask_prefs", Context.MODE_PRIVATE).edit().putInt("mask_group", Math.max(0, Math.min(3, g))).apply();
        // Goes through the main-thread entry so this setter can be called from any thread.
        refreshMaskOnMain(ctx);
    }

    /** 注册时间变化监听(TIME_TICK/TIME_SET),并 5 秒后跑一次刷新任务 */
    public static void registerTimeReceiver(Context ctx) {
        // The previous receiver is unregistered first, so repeated attaches never leave two
        // receivers registered.
        if (timeReceiver != null) {
            try { ctx.unregisterReceiver(timeReceiver); } catch (Throwable ign) {}
            timeReceiver = null;
        }
        // A pending refresh is cancelled even when auto day/night is off, so none runs after the
        // early return below.
        mainHandler.removeCallbacks(refreshTask);
        // 开关：日夜自动切换关闭时不注册
        try {
            // With "projection_auto_day_night" false, no receiver and no delayed refresh are left
            // in place.
            if (!ctx.getApplicationContext().getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean("projection_auto_day_night", true)) {
                Log.i("XpMask", "日夜自动切换关闭（projection_auto_day_night=false），不注册时变监听");
                return;
            }
        } catch (Throwable ign) {}
        try {
            timeReceiver = new TimeTickReceiver(9);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            // TIME_TICK is delivered only to receivers registered at runtime, which is why this is
            // not declared statically. If registration throws, the field is reset to null.
            ctx.registerReceiver(timeReceiver, filter);
        } catch (Throwable ignore) { timeReceiver = null; }
        mainHandler.removeCallbacks(refreshTask);
        // One refresh runs 5 s after registration, in addition to the ones triggered by the time
        // broadcasts.
        mainHandler.postDelayed(refreshTask, 5000L);
    }

    /** 遮罩样式:0=关闭 / 1=正常(lt_mask_*) / 2=最小(min_mask_*);负数按 1,大于 2 按 2 */
    public static int getMaskStyle(Context ctx) {
        int s = getMaskPrefs(ctx).getInt("dash_mask_style", 1);
        // Out-of-range styles are folded in: -3 reads as 1 (normal) and 5 as 2 (minimal).
        return s < 0 ? 1 : (s > 2 ? 2 : s);
    }

    public static int getScreenWidth(WindowManager wm) {
        // getRealSize includes system decorations; a null manager, an exception or a zero width
        // all fall back to 1920.
        if (wm != null) try { Point p = new Point(); wm.getDefaultDisplay().getRealSize(p); if (p.x > 0) return p.x; } catch (Throwable ign) {}
        return 1920;
    }

    /**
     * Removes the view through the stored WindowManager and marks it detached. It also clears the
     * shared WindowManager and package, unregisters the receiver and cancels the pending refresh;
     * the view object itself is kept.
     */
    public static void detachMask(Context ctx, String reason) {
        if (maskView != null) {
            try { if (maskView.getParent() != null) windowManager.removeView(maskView); } catch (Throwable ign) {}
            maskView.setAttached(false);
            Log.i("XpMask", "detach display=2 pkg=" + (attachedPackage != null ? attachedPackage : "") + " reason=" + reason);
    }
        windowManager = null;
        attachedPackage = null;
        if (timeReceiver != null) {
            try { ctx.unregisterReceiver(timeReceiver); } catch (Throwable ign) {}
            timeReceiver = null;
    }
        mainHandler.removeCallbacks(refreshTask);
        // The skip line is logged only when the reason differs from the last one, so repeated
        // refreshes with the same reason log once.
        if (!reason.equals(lastSkipReason)) {
            lastSkipReason = reason;
            Log.i("XpMask", "skip 未挂遮罩 reason=" + reason);
    }
    }

    /** 按 displayId 拿对应屏幕的 WindowManager */
  public static WindowManager getDisplayWindowManager(Context ctx, int displayId) {
        try {
            DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            if (dm == null) return null;
            // Builds a display context for the matching id so the returned WindowManager adds
            // windows on that display; it returns null if no display has that id.
            for (Display d : dm.getDisplays()) {
                if (d.getDisplayId() == displayId) {
                    Context dc = ctx.createDisplayContext(d);
                    return (WindowManager) dc.getSystemService(Context.WINDOW_SERVICE);
                }
            }
        } catch (Throwable t) { LogUtil.logThrowable(t, new StringBuilder("取仪表屏 WindowManager 失败: "), "XpMask"); }
        return null;
    }
}
