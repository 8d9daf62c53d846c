/*
 * Runs one of thirty actions picked by actionId, each reading or writing static state held by
 * other classes: split-screen arrays and views, an overlay plate, dock and smart-dock watchdogs, a
 * lyric keep-alive, screenshots, car-signal polling and wallpaper refresh. Several cases repost
 * this same instance on a handler after a fixed delay, forming periodic loops, and two cases loop
 * on their own thread until interrupted. Layout changes follow one order: sync state, edit the
 * shared package and label arrays, save preferences, then realign windows on a background thread.
 */
package app.split;

import app.adbwifi.DeviceSettings;
import app.adbwifi.DockVisibility;
import app.adbwifi.SmartDockManager;
import app.launcher.ActivityTracker;
import app.launcher.LogUtil;
import app.pritavo.AntiOverrideGuard;

import adb.provider.CarSignal;
import adb.provider.PollingMonitor;

import weather.WallpaperStore;
import weather.WeatherCacheUpdate;

import perf.AnimatedView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.welrerio.launcher.system.LyricService;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Holds nothing but actionId, so a periodic case can repost this instance to keep its loop going.
 */
public final class ScheduledAction implements Runnable {
  /**
   * Values above 28 fall to the default, a wallpaper fetch tagged "network".
   */
  public final int actionId;

  public ScheduledAction(int actionId) {
    this.actionId = actionId;
  }

  @Override
  public final void run() {
    switch (actionId) {
      case 0: SplitController.dismissSlot(2); return;
      case 1:
        SplitController.syncState();
        Context swapCtx = SplitController.context;
        if (swapCtx != null) {
          // Swapping applies only to exactly two windows: packages [A,B] become [B,A], labels
          // likewise, and the new order is saved before the realign thread starts.
          if (SplitManager.appCount == 2) {
            if (swapCtx.getApplicationContext() != null) swapCtx = swapCtx.getApplicationContext();
            // swap the two windows
            String[] swapPkgs = SplitManager.packages;
            String firstPkg = swapPkgs[0];
            swapPkgs[0] = swapPkgs[1];
            swapPkgs[1] = firstPkg;
            String[] swapLabels = SplitManager.labels;
            String firstLabel = swapLabels[0];
            swapLabels[0] = swapLabels[1];
            swapLabels[1] = firstLabel;
            SplitManager.saveSplitPrefs(swapCtx);
            new Thread(new BackgroundTask2(swapCtx, 6), "xp-split-realign").start();
          }
        } else {
          Handler swapHandler = SplitManager.mainHandler;
        }
        return;
      case 2:
        SplitController.syncState();
        Context rotateCtx = SplitController.context;
        if (rotateCtx != null) {
          if (SplitManager.appCount >= 2) {
            if (rotateCtx.getApplicationContext() != null) rotateCtx = rotateCtx.getApplicationContext();
            int count = SplitManager.appCount;
            String[] rotatedPkgs = new String[3];
            String[] rotatedLabels = new String[3];
            // every slot takes the window of the next slot
            for (int i = 0; i < count; i++) {
              int from = (i + 1) % count;
              rotatedPkgs[i] = SplitManager.packages[from];
              rotatedLabels[i] = SplitManager.labels[from];
            }
            for (int i = 0; i < 3; i++) {
              SplitManager.packages[i] = rotatedPkgs[i];
              SplitManager.labels[i] = rotatedLabels[i];
            }
            SplitManager.saveSplitPrefs(rotateCtx);
            new Thread(new BackgroundTask2(rotateCtx, 6), "xp-split-realign").start();
            SplitManager.notifySplitChanged(rotateCtx, "排列已轮换");
          }
        } else {
          Handler rotateHandler = SplitManager.mainHandler;
        }
        return;
      case 3:
        // The flag is read and inverted, then stored under remember_pair; a failed write is
        // swallowed and the notice still reports the new value.
        final boolean next = !SplitManager.isRememberPairEnabled(SplitController.context);
        Context c = SplitController.context;
        try {
          c.getApplicationContext().getSharedPreferences("xp_split_space",
              Context.MODE_PRIVATE).edit().putBoolean("remember_pair", next).apply();
        } catch (Throwable ignored) {}
        SplitController.syncState();
        SplitManager.notifySplitChanged(SplitController.context,
            next ? "记住了，下次直接恢复" : "不记住了");
        return;
      case 4:
        SplitController.syncState();
        SplitManager.stopSplit(SplitController.context);
        return;
      case 5:
        // Refreshes only while the chrome is attached; the log records the number of window bounds
        // and the current slot.
        if (SplitController.attached) {
          SplitController.refreshLayout();
          Log.i("XpSplitChrome", "分屏操作件已挂上 窗数="
              + SplitController.bounds.length + " bottom=" + SplitController.slot);
        }
        return;
      case 6:
        // Each view is removed and then its field cleared. The context is cleared last.
        SplitController.removeView(SplitController.leftView);   SplitController.leftView = null;
        SplitController.removeView(SplitController.rightView);  SplitController.rightView = null;
        SplitController.removeView(SplitController.dividerView); SplitController.dividerView = null;
        SplitController.titleView = null; SplitController.scrimView = null;
        SplitController.context = null;
        return;
      case 7: SplitController.dismissSlot(0); return;
      case 8: SplitController.dismissSlot(1); return;
      case 9: SplitController.dismissSlot(2); return;
      case 10:
        SplitController.syncState();
        Context thirdCtx = SplitController.context;
        if (thirdCtx != null) {
          // Needs three windows; the third package is kept in a local before its slot is blanked,
          // so the background task can still close that window after the saved state lists two.
          if (SplitManager.appCount >= 3) {
            if (thirdCtx.getApplicationContext() != null) thirdCtx = thirdCtx.getApplicationContext();
            String third = SplitManager.packages[2];
            SplitManager.appCount = 2;
            SplitManager.packages[2] = "";
            SplitManager.labels[2] = "";
            SplitManager.saveSplitPrefs(thirdCtx);
            new Thread(new WindowActionTask(third, thirdCtx, 5), "xp-split-remove-third").start();
          }
        } else {
          Handler thirdHandler = SplitManager.mainHandler;
        }
        return;
      case 11:
        PlateView v = PlateState.plateView;
        if (v != null) {
          try {
            // The window manager is fetched lazily from the app context; any removal failure is
            // swallowed so the fields below are still cleared.
            if (PlateState.windowManager == null && PlateState.appContext != null) {
              PlateState.windowManager = (WindowManager) PlateState.appContext.getSystemService(Context.WINDOW_SERVICE);
            }
            WindowManager wm = PlateState.windowManager;
            if (wm != null) wm.removeViewImmediate(v);
          } catch (Throwable ignored) {}
        }
        PlateState.plateView = null;
        PlateState.layoutParams = null;
        // The field is cleared before recycle, so later readers of PlateState never get a recycled
        // bitmap.
        Bitmap old = PlateState.wallpaper;
        PlateState.wallpaper = null;
        if (old != null) old.recycle();
        return;
      case 12:
        try {
          // Polls every 50 ms on the calling thread; a failing poll is dropped so the loop
          // continues. The only exit is the return on interrupt, so this never falls into case 13.
          while (true) {
            try { DeviceSettings.pollForeground(); } catch (Throwable ignored) {}
            Thread.sleep(50);
          }
        } catch (InterruptedException e) { return; }
      case 13:
        DeviceSettings.launchPending = false;
        Activity la = DeviceSettings.activityRef != null ? DeviceSettings.activityRef.get() : null;
        if (la != null && DeviceSettings.isOnDesktop(la)) {
          DeviceSettings.setDockPosition(la, 0);
          DockVisibility.setVisible(true);
          Log.i("XpDock", "DOCK 自动隐藏（唤出超时）");
        }
        return;
      case 14:
        Context wctx = DeviceSettings.context;
        if (wctx != null) try {
          boolean onDesktop = DeviceSettings.isDesktop(wctx);
          // A launch counts as in progress only while launchPending is set and the wall clock is
          // before launchDeadline; cases 15–18 use the same test.
          boolean inLaunch = DeviceSettings.launchPending && System.currentTimeMillis() < DeviceSettings.launchDeadline;
          boolean dockHidden = onDesktop && !inLaunch && DeviceSettings.isDockHidden(wctx);
          // Watching is wanted when the dock is not hidden, is manually held, or another app is in
          // front, and in each case only if the position is not 0.
          boolean wantWatch = (!dockHidden || DeviceSettings.manualHold
              || !DeviceSettings.isSelfForeground(wctx))
              && DeviceSettings.getDockPosition(wctx) != 0;
          DeviceSettings.setWatching(wantWatch);
          // During a desktop launch only visibility is cleared; with the dock hidden the
          // autoRestored latch is reset and position forced to 0; otherwise position 1 is restored
          // once, the latch preventing a repeat each tick until the hidden branch resets it.
          if (onDesktop && inLaunch) {
            DockVisibility.setVisible(false);
          } else if (dockHidden) {
            DeviceSettings.autoRestored = false;
            if (DeviceSettings.getDockPosition(wctx) != 0)
              DeviceSettings.setDockPosition(wctx, 0);
            DockVisibility.setVisible(true);
          } else {
            DockVisibility.setVisible(false);
            if ((onDesktop || DeviceSettings.desktopFlag)
                && !DeviceSettings.manualHold && !DeviceSettings.autoRestored
                && DeviceSettings.getDockPosition(wctx) != 1) {
              DeviceSettings.setDockPosition(wctx, 1);
              DeviceSettings.autoRestored = true;
              Log.i("XpDock", "前台是别的应用：恢复原车底栏");
            }
          }
        } catch (Throwable t) { LogUtil.error("全局看门狗异常: ", t, "XpDock"); }
        // Reposted even after an exception, so this watchdog keeps running every 1500 ms.
        DeviceSettings.handler.postDelayed(this, 1500);
        return;
      case 15:
        Context lctx = DeviceSettings.context;
        // Any of these cancels the delayed restore: no context, neither desktop test true, a
        // launch in progress, a tracked activity, a manual hold or a restore already done.
        if (lctx == null || !(DeviceSettings.isDesktopFront(lctx) || DeviceSettings.desktopFlag)
            || (DeviceSettings.launchPending && System.currentTimeMillis() < DeviceSettings.launchDeadline)
            || DeviceSettings.activityRef != null || DeviceSettings.manualHold
            || DeviceSettings.autoRestored) return;
        DeviceSettings.setDockPosition(lctx, 1);
        DeviceSettings.autoRestored = true;
        Log.i("XpDock", "离开桌面：延后恢复原车底栏");
        return;
      case 16:
        Context xctx = DeviceSettings.context;
        if (xctx == null || !(DeviceSettings.isDesktopFront(xctx) || DeviceSettings.desktopFlag)
            || DeviceSettings.manualHold || DeviceSettings.autoRestored
            || (DeviceSettings.launchPending && System.currentTimeMillis() < DeviceSettings.launchDeadline))
          return;
        Activity la2 = DeviceSettings.activityRef != null ? DeviceSettings.activityRef.get() : null;
        if (la2 != null) {
          // A tracked activity holding window focus cancels the restore; a focus check that throws
          // is ignored and the checks go on.
          try { if (la2.hasWindowFocus()) return; } catch (Throwable ignored) {}
        }
        String fg = DeviceSettings.getResumedPackage(xctx);
        if (fg != null && "com.welrerio.launcher".equals(fg)) return;
        // The latch is set before the position change, so a throwing setDockPosition still blocks
        // repeats.
        DeviceSettings.autoRestored = true;
        DeviceSettings.setDockPosition(xctx, 1);
        Log.i("XpDock", "被别的应用盖住：恢复原车底栏");
        return;
      case 17:
        Activity ca = DeviceSettings.activityRef != null ? DeviceSettings.activityRef.get() : null;
        if (DeviceSettings.isOnDesktop(ca)
            && !(DeviceSettings.launchPending && System.currentTimeMillis() < DeviceSettings.launchDeadline))
          DeviceSettings.setDockPosition(ca, 0);
        return;
      case 18:
        Activity wa = DeviceSettings.activityRef != null ? DeviceSettings.activityRef.get() : null;
        if (wa != null) {
          try {
            if (DeviceSettings.isOnDesktop(wa)
                && !(DeviceSettings.launchPending && System.currentTimeMillis() < DeviceSettings.launchDeadline)
                && DeviceSettings.getDockPosition(wa) != 0) {
              DeviceSettings.setDockPosition(wa, 0);
              Log.i("XpDock", "看门狗：DOCK 被拉回，压回隐藏");
            }
          } catch (Throwable t) { LogUtil.error("看门狗异常: ", t, "XpDock"); }
          // Reposting sits inside the null check, so this 1000 ms watchdog stops once the activity
          // reference is cleared or collected.
          DeviceSettings.handler.postDelayed(this, 1000);
        }
        return;
      case 19:
        // Repeats every 2000 ms only while sessionActive; once false the loop ends and must be
        // posted again to restart.
        if (LyricService.sessionActive) {
          LyricService.keepAlive("tick");
          LyricService.mainHandler.postDelayed(this, 2000);
        }
        return;
      case 20:
        Context rc = LyricService.appContext;
        if (rc != null && LyricService.sessionActive) AntiOverrideGuard.enforce(rc, "anti-override-150ms");
        return;
      case 21:
        Context oc = LyricService.appContext;
        if (oc != null && LyricService.sessionActive) {
          if (AntiOverrideGuard.isOverridden(oc)) AntiOverrideGuard.repin(oc);
          AntiOverrideGuard.enforce(oc, "pin-observer");
        }
        return;
      case 22:
        try {
          Context sctx = SmartDockManager.context;
          if (sctx != null && SmartDockManager.enabled) {
            // an unknown resumed activity counts as being on the desktop
            boolean atDesktop = true;
            try {
              String res = Settings.Global.getString(sctx.getApplicationContext().getContentResolver(), "display_0_resume");
              // A null or empty value keeps atDesktop true; a non-empty one counts only with the
              // fixed package prefix; a failed read gives false.
              if (res != null && res.length() != 0) atDesktop = res.startsWith("com.welrerio.launcher");
            } catch (Throwable ignored) { atDesktop = false; }
            if (atDesktop) {
              int vis;
              try {
                vis = Settings.Global.getInt(sctx.getApplicationContext().getContentResolver(),
                    "SMARTDOCK_VISIBLE_STATUS", 0);
              } catch (Throwable t) { vis = -1; }
              // An unreadable status becomes -1: above 0 reports with 1200, below 0 with 3000, and
              // exactly 0 does nothing.
              if (vis > 0) SmartDockManager.report(sctx, "看门狗：SD 又弹出来了", 1200);
              else if (vis < 0) SmartDockManager.report(sctx, "看门狗：状态未知，兜底关闭", 3000);
            }
          }
        } catch (Throwable t) { LogUtil.error("看门狗异常: ", t, "XpSmartDock"); }
        // Reposted every 1500 ms whatever happens, including while the manager is disabled.
        SmartDockManager.handler.postDelayed(this, 1500);
        return;
      case 23:
        String path = null;
        Activity a = ActivityTracker.current;
        if (a != null) {
          View dv = a.getWindow().getDecorView();
          int w = dv.getWidth(), h = dv.getHeight();
          // An unlaid-out decor view has zero size and createBitmap rejects zero dimensions, so
          // such cases leave path null.
          if (w > 0 && h > 0) {
            File pdir = a.getExternalFilesDir(null);
            if (pdir != null) {
              Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
              try {
                dv.draw(new Canvas(bmp));
                File f = new File(pdir, "xp_shot_" + SystemClock.uptimeMillis() + ".png");
                FileOutputStream fos = new FileOutputStream(f);
                boolean saved;
                // The stream closes even if compress throws; path is set only on reported success,
                // and the bitmap is recycled on every path after creation.
                try { saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
                finally { fos.close(); }
                if (saved) path = f.getAbsolutePath();
              } catch (Throwable t) { Log.w("XpSnap", "capture failed", t); }
              bmp.recycle();
            }
          }
        }
        Log.i("XpCtl", "CAR_CONTROL what=shot → " + path);
        return;
      case 24:
        try {
          while (true) {
            try { CarSignal.updateMotionState(); CarSignal.checkSignalFault(); } catch (Throwable ignored) {}
            Thread.sleep(1000);
          }
        } catch (InterruptedException e) { return; }
      case 25:
        try { PollingMonitor.poll(); } catch (Throwable ignored) {}
        // Reposted every 2000 ms whether or not the poll fails.
        PollingMonitor.handler.postDelayed(this, 2000);
        return;
      case 26:
        String[] bins = WallpaperStore.scan(WallpaperStore.cacheDir);
        if (bins != null) WallpaperStore.handler.post(new WeatherCacheUpdate(bins, 0));
        return;
      case 27:
        Activity rlw = WallpaperStore.activity;
        AnimatedView vrlw = WallpaperStore.view;
        if (rlw != null && vrlw != null && !rlw.isFinishing()) {
          if (!WallpaperStore.isDesktopFront(rlw)) {
            Log.i("XpWeather", "skip periodic (桌面不在前台)");
          } else {
            long now = System.currentTimeMillis();
            // lastRefresh is shared: a run 30000 ms after it skips the refresh, while 60000 ms or
            // more refreshes and resets it first.
            if (now - WallpaperStore.lastRefresh >= 60 * 1000L) {
              WallpaperStore.lastRefresh = now;
              WallpaperStore.refresh(vrlw, true);
              Log.i("XpWeather", "periodic refresh（走网络）");
            }
          }
        }
        // Reposted every five minutes even when the activity is finishing or the desktop is not in
        // front.
        WallpaperStore.handler.postDelayed(this, 5 * 60 * 1000L);
        return;
      case 28: WallpaperStore.scheduleFetch("retry"); return;
      default: WallpaperStore.scheduleFetch("network"); return;
    }
  }
}
