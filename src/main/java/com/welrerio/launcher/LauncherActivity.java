/*
 * Runs the car desktop: it inflates the home layout, wires the clock, top badges, dock favorites,
 * media buttons, card strip and wallpaper, and registers the receivers, observers and bus
 * callbacks that refresh them. A static weak reference to the live instance lets other code grab a
 * wallpaper snapshot, the window or dock positions, or hide the cards, without holding the
 * activity. Bottom-reserve handling debounces the OEM bottom bar: setOemBarState records each
 * flip, scheduleReserveCheck waits out RESERVE_STABLE_MS, checkReserveStable turns the reserve on,
 * and applyBottomReserveNow animates the content padding and the top-row shift. dispatchTouchEvent
 * layers three-finger and one-finger swipe gestures over normal touch delivery. onResume and
 * onPause flip static flags that other modules read.
 */
package com.welrerio.launcher;

import adb.AdbClient;
import adb.AdbHelper;
import adb.AdbProvider;

import app.adbwifi.AdbWifiBootstrap;
import app.adbwifi.DeviceSettings;
import app.adbwifi.PerfTimer;
import app.adbwifi.SmartDockManager;

import albumart.MediaListener;
import albumart.MediaRepository;
import albumart.TrackInfo;

import audio.AudioEffectsManager;

import app.diag.CarBroadcastReceiver;

import dock.DockItem;
import dock.DockLongClickListener;
import dock.DockModule;

import app.floatwindow.FloatWindowUtils;
import app.floatwindow.PrefsProvider;

import island.IslandManager;

import app.labels.AppManager;
import app.labels.DashMask;

import launcher.BatteryState;
import app.launcher.DockItemClickListener;
import app.launcher.DockMenuListener;
import launcher.EditLongClickListener;
import app.launcher.LauncherClickListener;
import app.launcher.LauncherHolder;
import app.launcher.LauncherReceiver;
import app.launcher.LauncherTask;
import launcher.LauncherUtils;
import app.launcher.LauncherVisibilityTask;
import app.launcher.LogUtil;
import app.launcher.MediaControllerFinder;
import app.launcher.MediaListenerAdapter;
import app.launcher.PolicyTask;
import launcher.SlotClickListener;
import app.launcher.ThemeColors;

import app.license.OnlineLicense;

import model.PassengerLyricOverlay;

import app.toast.SettingsObserver;

import theme.AppColors;
import palette.Palette;

import perf.AdbChannelStatus;
import perf.CardHost;

import adb.provider.AirControl;
import adb.provider.AmStackParser;
import adb.provider.CarSettingsBus;

import radio.AdbDisplayHelper;

import app.split.BackgroundTask;
import app.split.BackgroundTask2;
import app.split.SplitResidues;
import app.theme.ThemePackStore;
import app.split.SplitManager;

import weather.WallpaperStore;

import app.voice.ApiClient;
import app.voice.TaskRunnable2;

import app.pritavo.MediaKeyReceiver;
import app.pritavo.WheelLogcatScanner;

import app.aircon.ui.DialogUtils;
import app.aircon.ui.IconCache;
import app.aircon.ui.ValueUpdateListener;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.launcher.ui.DesktopGridView;
import com.welrerio.launcher.license.LicenseManager;
import com.welrerio.launcher.lyrics.DesktopLyricView;
import com.welrerio.launcher.system.KeyControlService;
import com.welrerio.launcher.system.LyricService;
import com.welrerio.launcher.ui.BatteryBadgeView;
import com.welrerio.launcher.ui.SpectrumView;
import com.welrerio.launcher.ui.WallpaperPager;
import com.welrerio.launcher.wallpaper.VideoWallpaperView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * onCreate stores this instance in sAlive right after the license gate passes. The static
 * accessors return null or -1 whenever no instance was created or the reference has been
 * collected.
 */
public class LauncherActivity extends Activity {

    /**
     * mSettingsIcon and mAppsIcon keep their generated tinted bitmap in the view tag, so the next
     * applyTheme can recycle the previous bitmap once the new one is shown. A null tag means a
     * stock resource is showing.
     */
    private ImageView mThemeIcon, mAppsIcon, mLockIcon, mSettingsIcon, mWifi, mCellular;
    /**
     * Decoded once in onCreate. applyTheme always recolours a fresh copy of it, so repeated theme
     * changes start from the untinted pixels and never tint an already tinted gear.
     */
    private Bitmap mGearSrc;
    private TextView mTime, mDate, mWeek;
    private TextView mMediaName;

    private TextView mCenterHint;
    /**
     * mStrip and mCardScroll refer to the same view after onCreate. The touch code uses
     * mCardScroll for hit tests and for the pager's exclude region.
     */
    private DesktopGridView mStrip;
    private View mCardScroll;
    /**
     * Set on every DOWN by dispatchTouchEvent and cleared after UP or CANCEL. While it is true the
     * whole sequence is reported as consumed, even if no child view handled it.
     */
    private boolean mTouchInCardStrip;   // 本次 DOWN 落在卡片区
    private ImageView mPrev, mPlay, mNext;
    public CardHost mCardHost;
    public long mThemeToggleAt;

    /**
     * While true, dispatchTouchEvent skips every swipe gesture. setCardEditing keeps it in step
     * with CardHost.editing.
     */
    private boolean mEditing;
    private View mEditToolbar;
    private View mEditHint;
    /**
     * Start point and uptime of a one-finger swipe. On UP the move is compared against these to
     * decide whether the bars get hidden.
     */
    private boolean mHideSwipe;      // 单指下滑手势跟踪中
    private float mHideSwipeX, mHideSwipeY;
    private long mHideSwipeAt;
    /**
     * Anchor of the first pointer, recorded when a third finger lands. MOVE events measure the
     * horizontal travel from this point.
     */
    private boolean mThreeFinger;    // 当前序列已出现三指
    private float mThreeFingerX, mThreeFingerY;
    /**
     * desktopOnScreen reads this flag. checkReserveStable will not turn the reserve on while the
     * desktop is paused.
     */
    private boolean mDesktopResumed; // onResume~onPause 期间为 true
    private BatteryBadgeView mBatteryBadge;

    private DesktopLyricView mDesktopLyrics;
    public PrefsProvider mWallpaper;
    /**
     * Volatile because the probe thread started in updateTopBadges and the UI thread both touch
     * these flags. While mAdbProbing is true, updateTopBadges starts no further probe thread.
     */
    public volatile boolean mAdbOn, mAdbProbing;

    private LinearLayout mDockFavorites;
    /**
     * Indexed by dock slot. buildDockFavorites shows indices 0–4 and pads missing ones with empty
     * items. onActivityResult replaces only indices that already exist. The list is final and is
     * refilled in place, so references to it stay valid.
     */
    public final List<DockItem> mDockItems = new ArrayList<>();
    private DockModule mDockModule;
    /**
     * onResume compares this with the palette's current "dock" label; a difference rebuilds the
     * dock module and the favorites.
     */
    private String mDockModuleId = "default";
    private SpectrumView mSpectrum;
    private WallpaperPager mPager;
    private View mTopRow;

    /**
     * Request codes that tell the two picker results apart in onActivityResult.
     */
    private static final int REQ_DOCK_PICK = 2001, REQ_CARD_PICK = 2002;

    private boolean mReserveOn;      // 底部为原车底栏让出空间
    /**
     * Both animations are cancelled before being replaced, so quick bar flips never leave two
     * animators fighting over the padding or the translation.
     */
    private ValueAnimator mReserveAnim;
    private ViewPropertyAnimator mTopShiftAnim;
    /**
     * Last requested top-row shift in pixels. applyTopShift returns early when the new target
     * matches it, so repeated reserve passes start no animation.
     */
    private float mTopShiftTarget = 0.0F;
    private static final long RESERVE_STABLE_MS = 1200L; // 底栏稳定这么久才让桌面收缩（消抖）

    /**
     * setOemBarState changes mOemBarSince only when the visibility actually flips. onResume also
     * resets it, which restarts the stability window on every return to the desktop.
     */
    private boolean mOemBarVisible;  // 原车底栏当前状态
    private long mOemBarSince;       // 状态最近一次翻转的时刻

    /**
     * Main-looper handler that runs the clock tick, the reserve check and the post-create and
     * post-resume tasks on the UI thread. Passing the same Runnable fields to removeCallbacks
     * keeps at most one of each pending.
     */
    public final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Locale.CHINA fixes the month and weekday text whatever the device locale is. HH gives a
     * zero-padded 24-hour time, e.g. 09:05 or 21:40.
     */
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.CHINA);
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("M月d日 EEE", Locale.CHINA);

    /**
     * These listeners are fields rather than inline objects so the same instances can later be
     * passed to removeCallbacks, removed from ThemeColors.listeners, and removed from the bus
     * callback list in onDestroy.
     */
    private final Runnable mDarkChange = new LauncherTask(this, 0);
    private final Runnable reserveApply = new LauncherTask(this, 4);
    private final Runnable tick = new LauncherTask(this, 8);
    private final Runnable themeListener = new LauncherTask(this, 9);
    private final MediaListener mediaListener = new MediaListenerAdapter(this, 0);
    /**
     * Card generation seen at the last reload. It starts at -1 and is set right after the first
     * reload in onCreate; onResume reloads the cards only when AdbChannelStatus.generation has
     * moved on since then.
     */
    private int mCardsGen = -1;
    private final Runnable mLockBusListener = new LauncherTask(this, 10);

    /**
     * Kept so onDestroy can unregister the lock observer and the connectivity and debug receivers.
     */
    private ContentObserver mLockObserver;
    private BroadcastReceiver mNetReceiver;
    private BroadcastReceiver mDebugReceiver;

    private static final String LAUNCHER_PREFS = "launcher_prefs";
    private static final String DOCK_JSON = "dock_items_json";
    private static final String CAR_LOCK_KEY = "strCarVehicleLock";

    /**
     * Weak so the static helpers never keep a destroyed activity in memory; each helper checks for
     * null before use.
     */
    private static WeakReference<LauncherActivity> sAlive;

    /**
     * Returns a bitmap of the visible wallpaper and writes its screen origin into outOrigin. It
     * returns null when no activity is alive, neither wallpaper view is visible and laid out, or
     * the capture fails. A TextureView yields its current frame; any other view is drawn into a
     * new ARGB_8888 bitmap of its own size.
     */
    public static Bitmap aliveWallpaperShot(int[] outOrigin) {

        LauncherActivity a = sAlive == null ? null : sAlive.get();
        if (a == null) return null;

        // The video wallpaper wins. The pager is used only when the video view is missing or not
        // VISIBLE.
        View v = a.findViewById(R.id.desktop_wallpaper_video);
        if (v == null || v.getVisibility() != View.VISIBLE) {
            v = (a.mPager != null && a.mPager.getVisibility() == View.VISIBLE)
                    ? a.mPager : null;
        }
        // A width or height of zero means the view is not laid out yet, and Bitmap.createBitmap
        // rejects zero sizes, so return early.
        if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) return null;
        Bitmap bmp;
        try {
            if (v instanceof TextureView) {
                bmp = ((TextureView) v).getBitmap();
            } else {
                bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(bmp));
            }
        } catch (Throwable t) {
            // Any failure during capture is logged under XpWall and treated as no snapshot.
            LogUtil.logThrowable(t, new StringBuilder("壁纸底图抓取失败: "), "XpWall"); return null;
        }
        if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) return null;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // outOrigin lets the caller map bitmap pixels to screen coordinates. A null array or one
        // shorter than two is left untouched.
        if (outOrigin != null && outOrigin.length >= 2) { outOrigin[0] = loc[0]; outOrigin[1] = loc[1]; }
        return bmp;
    }

    /**
     * Window of the live desktop, or null when no instance is alive.
     */
    public static Window aliveWindow() {
        LauncherActivity a = sAlive == null ? null : sAlive.get();
        return a == null ? null : a.getWindow();
    }

    /**
     * The outline and text are green while mAdbOn is set and white otherwise. The content
     * description tells screen readers the same state.
     */
    public final void applyAdbBadge() {
        if (mAdbBadge == null) return;
        styleTopBadge(mAdbBadge, mAdbOn ? 0xFF34C759 : 0xFFFFFFFF);
        mAdbBadge.setContentDescription(mAdbOn
                ? "无线ADB已开启，点击打开工程页"
                : "无线ADB未开启，点击打开工程页");
    }

    /**
     * Only ever makes the dock row visible, never hides it. The log fires only when the visibility
     * really changes.
     */
    public final void applyDockVisibility() {
        View dock = findViewById(R.id.dock_area);
        if (dock == null) return;
        if (dock.getVisibility() != View.VISIBLE) {
            dock.setVisibility(View.VISIBLE);
            Log.i("XpLife", "DOCK 行恢复显示");
        }
    }

    /**
     * The Bluetooth and OEM-settings badges are always white. The defrost badge turns green when
     * AirControl reports front defrost on; if reading that state throws, defrost counts as off.
     */
    private void applyFunctionBadges() {
        styleTopBadge(mBtBadge, 0xFFFFFFFF);
        styleTopBadge(mOemSetBadge, 0xFFFFFFFF);
        boolean defrostOn = false;
        try {
            defrostOn = AirControl.readState(this).frontDefrost;
        } catch (Throwable ignored) {}
        styleTopBadge(mDefrostBadge, defrostOn ? 0xFF34C759 : 0xFFFFFFFF);
        if (mDefrostBadge != null) {
            mDefrostBadge.setContentDescription(defrostOn
                    ? "前除雾已开启，点击关闭"
                    : "前除雾已关闭，点击开启");
        }
    }

    /**
     * With tinting off, any filter is removed so the drawable shows its own colours. Otherwise
     * lockTint picks the colour for the given state.
     */
    private void applyLockTint(boolean locked) {
        if (mLockIcon == null) return;
        if (!ThemeColors.isTintEnabled()) {
            mLockIcon.clearColorFilter();
            return;
        }
        mLockIcon.setColorFilter(lockTint(locked), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Text colours are fixed whites with different alpha, e.g. 0x99 ≈ 60 % for the weekday line.
     * Then the icons either go back to stock resources or are tinted from the palette. Tags are
     * cleared on the stock path so a later tinted pass never recycles a resource-backed bitmap.
     */
    public final void applyTheme() {
        mTime.setTextColor(0xFFFFFFFF);
        mDate.setTextColor(0xE6FFFFFF);
        mWeek.setTextColor(0x99FFFFFF);
        if (mCenterHint != null) mCenterHint.setTextColor(0xFFFFFFFF);
        mThemeIcon.setImageResource(ThemeColors.isDark() ? R.drawable.ic_theme_moon : R.drawable.ic_theme_sun);
        if (!ThemeColors.isTintEnabled()) {
            mThemeIcon.clearColorFilter();
            if (mLockIcon  != null) mLockIcon.clearColorFilter();
            if (mSettingsIcon  != null) {
                mSettingsIcon.setImageResource(R.drawable.ic_settings_gear);
                mSettingsIcon.setTag(null);
            }
            if (mAppsIcon  != null) {
                mAppsIcon.setImageResource(R.drawable.ic_all_apps);
                mAppsIcon.setTag(null);
            }
        } else {
            // Primary is the custom accent when it is non-zero. Otherwise it is the night accent
            // in dark mode or the light base colour in light mode.
            Palette palette = AppColors.current;
            int primary = palette.customAccent;
            if (primary == 0) {
                primary = ThemeColors.isDark() ? palette.nightAccent : ThemeColors.baseColor(false);
            }
            // With no custom accent, secondary is the base colour for the current mode. With one,
            // it is customSecondary, lifted 45 % toward white in dark mode.
            int secondary;
            if (palette.customAccent == 0) {
                secondary = ThemeColors.baseColor(ThemeColors.isDark());
            } else {
                boolean dark = ThemeColors.isDark();
                secondary = palette.customSecondary;
                if (dark) secondary = ThemeColors.mix(secondary, 0xFFFFFFFF, 0.45F);
            }
            mThemeIcon.setColorFilter(primary, PorterDuff.Mode.SRC_IN);
            if (mLockIcon  != null) mLockIcon.setColorFilter(lockTint(isCarLocked()),  PorterDuff.Mode.SRC_IN);
            if (mSettingsIcon  != null) {
                if (mGearSrc != null) { // 齿轮图中偏蓝的像素按亮度重染为主色
                    Bitmap prev = (Bitmap) mSettingsIcon.getTag();
                    Bitmap b = mGearSrc.copy(Bitmap.Config.ARGB_8888, true);
                    int bw = b.getWidth(), bh = b.getHeight();
                    int[] px = new int[bw * bh];
                    b.getPixels(px, 0, bw, 0, 0, bw, bh);
                    for (int i = 0; i < px.length; i++) {
                        int c = px[i], r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, bl = c & 0xFF;
                        // A pixel counts as blue only when its blue channel beats red by more than
                        // 25 and green by more than 15. For example (40,90,200) is recoloured,
                        // while the greyish (120,120,130) is skipped.
                        if (bl <= r + 25 || bl <= g + 15) continue;
                        // Luminance is mapped into 0.45–1.2 and scales each primary channel. For
                        // (40,90,200), lum ≈ 0.343, which gives a factor of about 0.71. Any pixel
                        // with lum above about 0.733 gives a factor over 1, and Math.min caps
                        // those channels at 255.
                        float lum = (0.299F * r + 0.587F * g + 0.114F * bl) / 255.0F;
                        lum = 0.45F + 0.75F * lum;
                        // The original alpha is kept, so anti-aliased edges of the gear stay soft.
                        px[i] = (c & 0xFF000000)
                                | (Math.min(255, Math.round(Color.red(primary) * lum)) << 16)
                                | (Math.min(255, Math.round(Color.green(primary) * lum)) << 8)
                                | Math.min(255, Math.round(Color.blue(primary) * lum));
                    }
                    b.setPixels(px, 0, bw, 0, 0, bw, bh);
                    mSettingsIcon.setImageBitmap(b);
                    mSettingsIcon.setTag(b);
                    // The old bitmap is recycled only after the view shows the new one, so the
                    // view never draws a recycled bitmap.
                    if (prev != null) prev.recycle();
                }
            }
            if (mAppsIcon != null) { // 四方块图标：对角两块主色、另两块副色
                Bitmap prev = (Bitmap) mAppsIcon.getTag();
                // The icon is a square of 24dp in pixels, at least 1; at density 2 this gives
                // 48px.
                int ic = Math.max(1, Math.round(24.0F * getResources().getDisplayMetrics().density));
                Bitmap b = Bitmap.createBitmap(ic, ic, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(b);
                Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Drawing uses a 24-unit grid: squares span 8 units with a 2-unit gap and a 3-unit
                // margin. At 48px one unit is 2px, so the first square covers 6–22px.
                float unit = ic / 24.0F;
                pp.setColor(primary); cv.drawRect(3*unit, 3*unit, 11*unit, 11*unit, pp); cv.drawRect(13*unit, 13*unit, 21*unit, 21*unit, pp);
                pp.setColor(secondary); cv.drawRect(13*unit, 3*unit, 21*unit, 11*unit, pp);  cv.drawRect(3*unit, 13*unit, 11*unit, 21*unit, pp);
                mAppsIcon.setImageBitmap(b);
                mAppsIcon.setTag(b);
                if (prev != null) prev.recycle();
            }
        }
        mMediaName.setTextColor(0xE6FFFFFF);
        tintMediaIcons();
        if (mSpectrum != null) mSpectrum.setAccent(ThemeColors.accentColor());
        mThemeIcon.setContentDescription(ThemeColors.isDark() ? "切换浅色" : "切换深色");
        // Called last so the network icons are recoloured on every theme pass as well.
        applyNetColors();
    }

    // 顶行下移让出原车通知栏
    private void applyTopShift() {
        if (mTopRow == null) return;
        int shift = 0;
        if (mReserveOn) {
            try {
                if (!isInMultiWindowMode()) shift = topBarHeightPx();
            } catch (Throwable ignored) {}
        }
        float target = shift;
        if (mTopShiftTarget == target) return;
        mTopShiftTarget = target;
        if (mTopShiftAnim != null) { mTopShiftAnim.cancel(); mTopShiftAnim = null; }
        Log.i("XpDock", "抬头让位 " + shift + "px（原车通知栏）");
        mTopShiftAnim = mTopRow.animate().translationY(target).setDuration(180L);
        mTopShiftAnim.start();
    }

    /**
     * Rebuilds all five dock slots from scratch on every call. A filled slot shows its rounded,
     * cached app icon, launches on click and opens the menu on long-press. An empty slot shows an
     * add icon wired to SlotClickListener.
     */
    public final void buildDockFavorites() {
        if (mDockFavorites == null) return;
        // An empty list is reloaded from storage first, which covers the first build.
        if (mDockItems.isEmpty()) loadDockItems();
        if (mDockModule == null) mDockModule = new DockModule();
        LinearLayout favorites = mDockFavorites;
        List<DockItem> items = mDockItems;
        LauncherHolder holder = new LauncherHolder(this);
        favorites.removeAllViews();
        // Icons are 58dp. The cache key is package@pixelSize, so different densities never share
        // an entry.
        int size = dp(58);
        for (int slot = 0; slot < 5; slot++) {
            DockItem item = slot < items.size() ? items.get(slot) : new DockItem();
            ImageView view;
            if (item.packageName != null && item.packageName.length() > 0) {
                view = new ImageView(this);
                Drawable icon = null;
                if (item.packageName != null && size > 0) {
                    icon = (Drawable) IconCache.cache.get(item.packageName + "@" + size);
                }
                if (icon == null) {
                    Drawable appIcon = dockAppIcon(item.packageName);
                    if (appIcon != null) {
                        if (size > 0) {
                            String key = item.packageName + "@" + size;
                            HashMap cache = IconCache.cache;
                            icon = (Drawable) cache.get(key);
                            if (icon == null) {
                                // 圆角化后缓存
                                try {
                                    Bitmap raw = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                                    appIcon.setBounds(0, 0, size, size);
                                    appIcon.draw(new Canvas(raw));
                                    Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                                    // ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG
                                    // smooth the rounded edge and the scaled shader.
                                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                                    paint.setShader(new BitmapShader(raw, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                                    float side = size;
                                    // The corner radius is 24 % of the side; at 58dp and density 2
                                    // that is 116px with a radius of about 27.8px.
                                    float radius = side * 0.24F;
                                    new Canvas(rounded).drawRoundRect(0.0F, 0.0F, side, side, radius, radius, paint);
                                    // Once its pixels have been drawn through the shader into the
                                    // rounded bitmap, the raw copy is no longer needed and is
                                    // recycled.
                                    raw.recycle();
                                    BitmapDrawable drawable = new BitmapDrawable(getResources(), rounded);
                                    cache.put(key, drawable);
                                    icon = drawable;
                                } catch (Throwable t) {
                                    // If rounding fails, the plain icon is used and nothing is
                                    // cached, so the next rebuild tries again.
                                    icon = appIcon;
                                }
                            }
                        } else {
                            icon = appIcon;
                        }
                    }
                }
                if (icon != null) {
                    view.setImageDrawable(icon);
                } else {
                    // A package whose icon cannot be resolved, such as an uninstalled app, shows
                    // the apps glyph tinted with the dock foreground colour.
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_all_apps));
                    view.setColorFilter(dockForegroundColor(), PorterDuff.Mode.SRC_IN);
                }
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setPadding(dp(2), dp(2), dp(2), dp(2));
                view.setContentDescription(item.label);
                view.setOnClickListener(new DockItemClickListener(holder, item));
                view.setOnLongClickListener(new DockLongClickListener(holder, slot, item));
            } else {
                view = new ImageView(this);
                view.setImageResource(R.drawable.ic_add);
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setPadding(dp(12), dp(12), dp(12), dp(12));
                view.setColorFilter(dockForegroundColor(), PorterDuff.Mode.SRC_IN);
                view.setContentDescription("添加应用");
                view.setOnClickListener(new SlotClickListener(holder, slot, 4));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Every slot, the last one included, gets a 12dp right margin.
            params.rightMargin = dp(12);
            favorites.addView(view, params);
        }
    }

    /**
     * Runs through reserveApply. While the bar is visible but its last flip is younger than
     * RESERVE_STABLE_MS, it re-posts for the remaining time. For example, a flip at t=0 checked at
     * t=500 waits 700ms more. Once the bar is stable, the reserve turns on, but only if it is not
     * on already and the desktop is resumed.
     */
    public final void checkReserveStable() {
        long now = System.currentTimeMillis();
        if (!mOemBarVisible) return;
        if (now - mOemBarSince < RESERVE_STABLE_MS) {
            scheduleReserveCheck();
            return;
        }
        if (mReserveOn) return;
        if (!desktopOnScreen()) return;
        mReserveOn = true;
        Log.i("XpDock", "原车底栏稳定显示，让出底部带（稳定 " + (now - mOemBarSince) + "ms）");
        applyBottomReserveNow();
    }

    /**
     * Falls back to the card strip when the content frame cannot be found.
     */
    public final View contentRoot() {
        View content = findViewById(android.R.id.content);
        return content == null ? mStrip : content;
    }

    private boolean desktopOnScreen() {
        return mDesktopResumed;
    }

    /**
     * Any lookup failure, such as an unknown package, returns null so callers can show a fallback
     * glyph.
     */
    private Drawable dockAppIcon(String pkg) {
        try {
            return getPackageManager().getApplicationIcon(pkg);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the screen Y of the divider's top edge. It returns -1 when no activity is alive, the
     * divider is missing or not laid out, or the lookup throws.
     */
    public static int dockDividerOnScreen() {
        LauncherActivity a = sAlive == null ? null : sAlive.get();
        if (a == null) return -1;
        try {
            View divider = a.findViewById(R.id.dock_divider);
            if (divider != null && divider.getHeight() > 0) {
                int[] loc = new int[2];
                divider.getLocationOnScreen(loc);
                return loc[1];
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Returns the screen Y of the dock row's top edge under the same -1 rules.
     */
    public static int dockTopOnScreen() {
        LauncherActivity a = sAlive == null ? null : sAlive.get();
        if (a == null) return -1;
        try {
            View dock = a.findViewById(R.id.dock_area);
            if (dock != null && dock.getHeight() > 0) {
                int[] loc = new int[2];
                dock.getLocationOnScreen(loc);
                return loc[1];
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Returns true after starting ActivationActivity and finishing, when neither local activation
     * nor the online check passes; callers must return at once. CLEAR_TOP with SINGLE_TOP reuses
     * an activation screen already on the stack instead of stacking a new one.
     */
    public final boolean gateLicense() {
        boolean ok = LicenseManager.isActivated(this) || OnlineLicense.isTrialActive(this);
        if (ok) return false;
        Intent it = new Intent(this, ActivationActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(it);
        finish();
        return true;
    }

    /**
     * The hit test uses a half-open screen rectangle. It returns false when the strip is missing
     * or has zero size.
     */
    private boolean insideCardScroll(float rawX, float rawY) {
        View cards = mCardScroll;
        if (cards != null && cards.getWidth() > 0 && cards.getHeight() > 0) {
            int[] loc = new int[2];
            cards.getLocationOnScreen(loc);
            if (rawX >= loc[0] && rawX < loc[0] + cards.getWidth()
                    && rawY >= loc[1] && rawY < loc[1] + cards.getHeight()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle s) {
        // The license gate runs before sAlive is set and before any receiver is registered, so a
        // finishing activity never becomes the live desktop. Each PerfTimer.mark records time
        // elapsed since PerfTimer.startTime.
        super.onCreate(s);
        if (gateLicense()) return;
        sAlive = new WeakReference<>(this);
        long start = PerfTimer.startTime;
        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // 5894 = LAYOUT_STABLE|LAYOUT_HIDE_NAVIGATION|LAYOUT_FULLSCREEN|HIDE_NAVIGATION|FULLSCREEN|IMMERSIVE_STICKY
        getWindow().getDecorView().setSystemUiVisibility(5894);
        setContentView(R.layout.activity_launcher);
        PerfTimer.mark("setContentView", start);

        // Shared holder for other modules; onDestroy sets it back to null.
        DeviceSettings.host = new LauncherHolder(this);

        mTime = (TextView) findViewById(R.id.txt_time);
        mDate = (TextView) findViewById(R.id.txt_date);
        mWeek = (TextView) findViewById(R.id.txt_lunar);
        mCenterHint = (TextView) findViewById(R.id.txt_center_hint);
        // The card strip must be wired before CardHost is created, because the host is built
        // around it.
        mStrip = (DesktopGridView) findViewById(R.id.card_scroll);
        mCardScroll = mStrip;
        mCardHost = new CardHost(this, mStrip);
        mStrip.setOnScrollChangedListener(new TaskRunnable2(13));
        mCardScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mThemeIcon = (ImageView) findViewById(R.id.dock_theme);
        mAppsIcon = (ImageView) findViewById(R.id.dock_apps);
        mLockIcon = (ImageView) findViewById(R.id.dock_lock);
        mSettingsIcon = (ImageView) findViewById(R.id.dock_settings);
        mGearSrc = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_gear);
        mWifi = (ImageView) findViewById(R.id.ic_wifi);
        mCellular = (ImageView) findViewById(R.id.ic_cellular);
        mWifi.setOnClickListener(new LauncherClickListener(this, 14));
        mCellular.setOnClickListener(new LauncherClickListener(this, 0));
        mAdbBadge = (TextView) findViewById(R.id.ic_adb);
        mBatteryBadge = (BatteryBadgeView) findViewById(R.id.ic_battery);
        mAdbBadge.setOnClickListener(new LauncherClickListener(this, 1));
        mTopRow = findViewById(R.id.top_row);
        mBtBadge = (TextView) findViewById(R.id.ic_bt);
        mOemSetBadge = (TextView) findViewById(R.id.ic_oem_set);
        mDefrostBadge = (TextView) findViewById(R.id.ic_defrost);
        mBtBadge.setOnClickListener(new LauncherClickListener(this, 2));
        mOemSetBadge.setOnClickListener(new LauncherClickListener(this, 3));
        mDefrostBadge.setOnClickListener(new LauncherClickListener(this, 4));
        // Badges are drawn once up front, before the receivers start sending updates.
        updateTopBadges();
        mNetReceiver = new LauncherReceiver(this, 0);
        // Kept in mNetReceiver so onDestroy can unregister it.
        registerReceiver(mNetReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        mDebugReceiver = new LauncherReceiver(this, 1);
        registerReceiver(mDebugReceiver, new IntentFilter("com.welrerio.launcher.DEBUG_SHOT"));
        applyNetColors();
        mPrev = (ImageView) findViewById(R.id.dock_prev);
        mPlay = (ImageView) findViewById(R.id.dock_play);
        mNext = (ImageView) findViewById(R.id.dock_next);
        mMediaName = (TextView) findViewById(R.id.dock_media_name);
        mSpectrum = (SpectrumView) findViewById(R.id.dock_spectrum);
        if (mSpectrum != null) mSpectrum.setSpectrumSource(AudioEffectsManager.sharedSource());
        mDesktopLyrics = (DesktopLyricView) findViewById(R.id.desktop_lyrics);
        if (mDesktopLyrics != null) mDesktopLyrics.setOnClickListener(new LauncherClickListener(this, 15)); // 点歌词开全屏歌词页
        mDockFavorites = (LinearLayout) findViewById(R.id.dock_favorites);
        PerfTimer.mark("findViewById", start);
        // Module ids come from the active theme pack. If loading fails, mDockModuleId keeps
        // "default" and onResume tries again.
        try {
            mDockModuleId = FloatWindowUtils.getStyleName(ThemePackStore.active, "dock");
            mDockModule = new DockModule();
            String clockMod = FloatWindowUtils.getStyleName(ThemePackStore.active, "clock");
            String lyricMod = FloatWindowUtils.getStyleName(ThemePackStore.active, "lyric");
            Log.i("XpModule", "DOCK 模块 id=" + mDockModuleId + " / CLOCK 模块 id=" + clockMod + " / LYRIC 模块 id=" + lyricMod);
        } catch (Throwable t) { LogUtil.logError("DOCK 模块装载失败: ", t, "XpModule"); }
        PerfTimer.mark("moduleRegistry", start);
        mPager = (WallpaperPager) findViewById(R.id.wallpaper_pager);
        // PrefsProvider drives both the image pager and the video view; mWallpaper.apply runs here
        // and again on every resume.
        mWallpaper = new PrefsProvider(this, mPager, (VideoWallpaperView) findViewById(R.id.desktop_wallpaper_video));
        PerfTimer.mark("wallpaper", start);

        findViewById(R.id.dock_settings).setOnClickListener(new LauncherClickListener(this, 5));
        findViewById(R.id.dock_apps).setOnClickListener(new LauncherClickListener(this, 6));
        mThemeIcon.setOnClickListener(new LauncherClickListener(this, 7));
        mLockIcon.setOnClickListener(new LauncherClickListener(this, 8));
        // 原车锁车态变更时刷新锁图标
        mLockObserver = new SettingsObserver(this, h, 2);
        // The Global setting is watched without descendants. CarSettingsBus delivers lock changes
        // through mLockBusListener as a second path.
        getContentResolver().registerContentObserver(Settings.Global.getUriFor(CAR_LOCK_KEY), false, mLockObserver);
        CarSettingsBus.register(this);
        CarSettingsBus.instance.addCallback(mLockBusListener);
        updateLockIcon();

        loadDockItems();
        buildDockFavorites();
        // onBrightnessChanged is set before apply so that the first apply can already report a dark
        // or light change.
        if (mWallpaper != null) { mWallpaper.onBrightnessChanged = mDarkChange; mWallpaper.apply(); }
        if (mPager != null) mPager.setOnPageChanged(new LauncherTask(this, 1));

        IslandManager.attach(this);

        // 方控无障碍服务：设置里开着但服务未启用时拉起
        try {
            SharedPreferences sp = getApplicationContext()
                    .getSharedPreferences("steering_settings", MODE_PRIVATE);
            if (sp.getBoolean("a11y_on", false)
                    && !ApiClient.isComponentEnabled(this, KeyControlService.class)) {
                ApiClient.enableAccessibilityService(this, KeyControlService.class);
            }
        } catch (Throwable ignored) {}
        MediaKeyReceiver.registerReceiverOnce(this);
        // 方控 logcat 兜底：流式读取与周期轮询各一条守护线程，只启动一次
        if (!WheelLogcatScanner.started) {
            // The static flag is set before the threads start, so a second onCreate in the same
            // process never starts another pair. startedAt is written under
            // WheelLogcatScanner.lock.
            WheelLogcatScanner.started = true;
            Context ag = getApplicationContext();
            synchronized (WheelLogcatScanner.lock) {
                WheelLogcatScanner.startedAt = System.currentTimeMillis();
            }
            Thread st = new Thread(new BackgroundTask2(ag, 7), "xp-wheel-stream");
            st.setDaemon(true);
            st.start();
            Thread pt = new Thread(new BackgroundTask2(ag, 8), "xp-wheel-poll");
            pt.setDaemon(true);
            pt.start();
            Log.i("PritaVo", "方控 logcat 兜底已启动（tag=MediaTlog - CtrlService）");
        }
        LyricService.start(this);
        // 桌面天气：天气视图交给 WallpaperStore（卡片带的天气卡由它显示），先读缓存显示（26），桌面在前台时定时刷新（27）
        WallpaperStore.context = getApplicationContext();
        WallpaperStore.cacheDir = WallpaperStore.sourceDir = new java.io.File(getFilesDir(), "weather");
        WallpaperStore.activity = this;
        WallpaperStore.view = new perf.AnimatedView(this);
        WallpaperStore.handler.post(new app.split.ScheduledAction(26));
        WallpaperStore.handler.post(new app.split.ScheduledAction(27));
        if (!CarBroadcastReceiver.ARMED) {
            // The static flag is set before registration, so a failure is logged and not retried.
            // The receiver is registered on the application context, so it outlives this activity.
            CarBroadcastReceiver.ARMED = true;
            try {
                IntentFilter filter = new IntentFilter();
                // Exactly the first 16 entries of CarBroadcastReceiver.ACTIONS are added to the
                // filter.
                for (int i = 0; i < 16; i++) {
                    filter.addAction(CarBroadcastReceiver.ACTIONS[i]);
                }
                getApplicationContext().registerReceiver(new CarBroadcastReceiver(), filter);
                Log.i("XpProbe", "天气/位置/车控广播探针已注册（" + 16 + " action）");
            } catch (Throwable t) {
                Log.e("XpProbe", "探针注册失败: " + t);
            }
        }
        DashMask.refreshMaskOnMain(this);
        PassengerLyricOverlay.scheduleRefresh(this);
        PerfTimer.mark("services", start);
        Pattern residuePattern = SplitResidues.STACK_ID_PATTERN;
        // Residue handling runs only when no split is active. The background thread starts only
        // when the ADB provider has auto-bootstrap enabled.
        if (!SplitManager.splitActive) {
            Context g = getApplicationContext() != null ? getApplicationContext() : this;
            SplitResidues.seedResidue(g);
            SharedPreferences residuePrefs = g.getApplicationContext()
                    .getSharedPreferences("xp_split_residue", MODE_PRIVATE);
            AdbProvider provider = AdbHelper.provider;
            if (provider.isAutoBootstrap(g))
                new Thread(new BackgroundTask(residuePrefs, g, provider, 1), "xp-split-residue-all").start();
        }
        PerfTimer.mark("splitResidue", start);

        mPrev.setOnClickListener(new LauncherClickListener(this, 9));
        mPlay.setOnClickListener(new LauncherClickListener(this, 10));
        mNext.setOnClickListener(new LauncherClickListener(this, 11));
        if (!MediaControllerFinder.active) {
            // The static flag makes this schedule at most once per process. The weak reference
            // keeps the 8-second delayed task from holding the activity.
            MediaControllerFinder.active = true;
            WeakReference<LauncherActivity> ref = new WeakReference<>(this);
            MediaControllerFinder.mainHandler.postDelayed(new PolicyTask(ref, 5), 8000L);
        }
        ThemeColors.addListener(themeListener);
        PerfTimer.mark("resumeBoot", start);
        mCardHost.reload();
        PerfTimer.mark("cardHost.reload", start);
        // The generation is stored right after the reload, so the first onResume does not reload
        // the cards again.
        mCardsGen = AdbChannelStatus.generation;
        setupCardEdit();

        applyTheme();
        PerfTimer.mark("applyTheme", start);
        h.postDelayed(new LauncherTask(this, 2), 3000L);
    }

    /**
     * The list is refilled in place, so any holder of mDockItems sees the new entries.
     */
    private void loadDockItems() {
        mDockItems.clear();
        mDockItems.addAll(AmStackParser.loadDockItems(this));
    }

    public final void saveDockItems() {
        AmStackParser.saveDockItems(this, mDockItems);
    }

    /**
     * Maps null and the literal text "null" to an empty string, so extras missing from the result
     * never become "null" labels.
     */
    private static String clean(String s) {
        return s == null || "null".equals(s) ? "" : s;
    }

    /**
     * Depth-first recursion that invalidates a view and every descendant.
     */
    public static void invalidateTree(View v) {
        if (v == null) return;
        v.invalidate();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) invalidateTree(g.getChildAt(i));
        }
    }

    private String box(View v) {
        if (v == null) return "null";
        return "[" + v.getLeft() + "," + v.getTop() + " " + v.getRight() + "," + v.getBottom() + "]";
    }

    /**
     * Rounds dp to pixels; for example, dp(58) at density 1.5 gives 87.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Writes one log line of bounds and flags for the main views. If any lookup fails, for example
     * a missing view, the error is logged under XpLayout instead.
     */
    public final void dumpLayout() {
        try {
            Log.i("XpLayout", "root=" + box(findViewById(R.id.launcher_root))
                    + " content=" + box(findViewById(R.id.launcher_content))
                    + " padB=" + findViewById(R.id.launcher_content).getPaddingBottom()
                    + " cards=" + box(findViewById(R.id.card_scroll))
                    + " dock=" + box(findViewById(R.id.dock_area))
                    + " dockVis=" + findViewById(R.id.dock_area).getVisibility()
                    + " lock=" + box(findViewById(R.id.dock_lock))
                    + " lockVis=" + findViewById(R.id.dock_lock).getVisibility()
                    + " fav=" + box(findViewById(R.id.dock_favorites))
                    + " favCount=" + ((ViewGroup) findViewById(R.id.dock_favorites)).getChildCount()
                    + " oemBar=" + mOemBarVisible
                    + " reserve=" + bottomReservePx()
                    + " multi=" + isInMultiWindowMode()
                    + " rootH=" + findViewById(R.id.launcher_root).getHeight());
        } catch (Throwable t) { LogUtil.logError("dump failed ", t, "XpLayout"); }
    }

    // 先读系统 strCarVehicleLock，读不到再回退到上次记录的状态
    private boolean isCarLocked() {
        // The setting counts as locked only when its trimmed value is "1"; any other non-blank
        // value means unlocked. A blank or missing value falls through to the stored lock_last
        // flag, and with neither the result is unlocked.
        try {
            String g = Settings.Global.getString(getContentResolver(), CAR_LOCK_KEY);
            if (g != null && g.trim().length() > 0) return "1".equals(g.trim());
        } catch (Throwable ignored) {}
        try {
            SharedPreferences sp = getSharedPreferences(LAUNCHER_PREFS, MODE_PRIVATE);
            if (sp.contains("lock_last")) return sp.getBoolean("lock_last", false);
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * With an activity name, an explicit MAIN/LAUNCHER intent targets that component; otherwise
     * LauncherUtils resolves one from the package. A null intent or any exception shows a toast
     * and stops. The actual start goes through SplitResidues.clearResidueAsync.
     */
    public final void launchDock(DockItem item) {
        Intent intent;
        try {
            String activity = item.activityName;
            if (activity != null && activity.length() > 0) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(new ComponentName(item.packageName, item.activityName));
            } else {
                intent = LauncherUtils.launchIntent(this, item.packageName);
            }
            if (intent == null) throw new IllegalStateException("no launch intent");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        } catch (Throwable t) {
            Toast.makeText(this, "启动失败：" + item.label + "（可能已卸载）", Toast.LENGTH_SHORT).show();
            return;
        }
        SplitResidues.clearResidueAsync(this, item.packageName, new BackgroundTask(this, intent, item.label, 8));
    }

    /**
     * With tinting on and no custom accent, the lock is darkened toward black when locked (45 % in
     * light mode, 35 % in dark) and lightened 45 % toward white when unlocked in dark mode. A
     * custom accent gives customSecondary when locked, mixed 25 % white in dark mode. With tinting
     * off, the base-colour rules apply.
     */
    private int lockTint(boolean locked) {
        if (ThemeColors.isTintEnabled()) {
            Palette palette = AppColors.current;
            boolean dark = ThemeColors.isDark();
            int color = palette.customAccent;
            if (color == 0) {
                int base = dark ? palette.nightAccent : ThemeColors.baseColor(false);
                if (locked) {
                    color = ThemeColors.mix(base, 0xFF000000, !dark ? 0.45F : 0.35F);
                } else {
                    color = dark ? ThemeColors.mix(base, 0xFFFFFFFF, 0.45F) : base;
                }
            } else if (locked) {
                color = palette.customSecondary;
                if (dark) color = ThemeColors.mix(color, 0xFFFFFFFF, 0.25F);
            }
            return color;
        }
        int base;
        if (ThemeColors.isDark()) {
            base = AppColors.current.nightAccent;
        } else {
            base = ThemeColors.baseColor(ThemeColors.isDark());
        }
        boolean dark = ThemeColors.isDark();
        return locked ? ThemeColors.mix(base, 0xFF000000, !dark ? 0.45F : 0.35F)
                : dark ? ThemeColors.mix(base, 0xFFFFFFFF, 0.45F) : base;
    }

    /**
     * Each icon is green when its network type is connected and white at 0x66 alpha (about 40 %)
     * otherwise. A log line is written only on the first call or when either state changes.
     */
    public final void applyNetColors() {
        if (mWifi == null || mCellular == null) return;
        boolean wifi = AmStackParser.isConnected(this, ConnectivityManager.TYPE_WIFI);
        boolean cell = AmStackParser.isConnected(this, ConnectivityManager.TYPE_MOBILE);
        mWifi.setColorFilter(wifi ? 0xFF3FB950 : 0x66FFFFFF, PorterDuff.Mode.SRC_IN);
        mCellular.setColorFilter(cell ? 0xFF3FB950 : 0x66FFFFFF, PorterDuff.Mode.SRC_IN);
        if (!mNetLoggedInit || mNetLoggedWifi != wifi || mNetLoggedMobile != cell) {
            mNetLoggedInit = true; mNetLoggedWifi = wifi; mNetLoggedMobile = cell;
            Log.i("XpNet", "WIFI=" + wifi + " MOBILE=" + cell);
        }
    }
    /**
     * Last logged network state, used by applyNetColors so it does not log the same state on every
     * refresh.
     */
    private boolean mNetLoggedInit, mNetLoggedWifi, mNetLoggedMobile;

    private int dockForegroundColor() {
        return 0xFFFFFFFF;
    }

    /**
     * Cast targets come first and the two fixed actions follow. orgCount tells the listener where
     * the fixed actions start: with three targets, index 3 is replace and index 4 is remove.
     */
    public final void dockMenu(final int slot, final DockItem it) {
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<String> targets = new ArrayList<>();
        AppManager.listCastTargets(labels, targets);
        final int orgCount = labels.size();
        labels.add("更换应用"); labels.add("移出 DOCK");
        String[] arr = labels.toArray(new String[0]);
        DialogUtils.showChoice(this, it.label, "长按可投屏、更换或移出 DOCK；投屏会记住，开机自动投回", arr,
                new DockMenuListener(this, orgCount, targets, it, slot),
                "取消");
    }

    public final void applyBottomReserve() { applyBottomReserveNow(); }

    /**
     * The top row is shifted first. The bottom padding then animates over 180ms from its current
     * value to the target. Nothing happens when the padding already matches, and any running
     * animation is cancelled first.
     */
    private void applyBottomReserveNow() {
        applyTopShift();
        View content = findViewById(R.id.launcher_content);
        if (content == null) return;
        int target = bottomReservePx();
        if (content.getPaddingBottom() == target) return;
        if (mReserveAnim != null) { mReserveAnim.cancel(); mReserveAnim = null; }
        Log.i("XpDock", "桌面底部预留 " + target + "px（原车底栏那条带）");
        mReserveAnim = ValueAnimator.ofInt(content.getPaddingBottom(), target);
        mReserveAnim.setDuration(180L);
        mReserveAnim.addUpdateListener(new ValueUpdateListener(content, 2));
        mReserveAnim.start();
    }

    // 原车底栏高度：系统底部 inset 与 120dp 取大
    private int bottomBandPx() {
        int inset = 0;
        try {
            WindowInsets wi = getWindow().getDecorView().getRootWindowInsets();
            if (wi != null) inset = wi.getSystemWindowInsetBottom();
        } catch (Throwable ignored) {}
        int fallback = (int) (120 * getResources().getDisplayMetrics().density + 0.5f);
        return Math.max(inset, fallback);
    }

    // 底栏稳定出现、非分屏且窗口铺满屏高时让出底栏高度，否则为 0
    private int bottomReservePx() {
        if (!mReserveOn) return 0;
        try {
            if (isInMultiWindowMode()) return 0;
        } catch (Throwable ignored) {}
        View root = findViewById(R.id.launcher_root);
        int rootH = root == null ? 0 : root.getHeight();
        if (rootH <= 0) return 0;
        int realH = 0;
        try { DisplayMetrics dm = new DisplayMetrics();
              getWindowManager().getDefaultDisplay().getRealMetrics(dm); realH = dm.heightPixels; }
        catch (Throwable ignored) {}
        if (realH > 0 && rootH >= realH - 8) return bottomBandPx();
        return 0;
    }

    private TextView mAdbBadge, mBtBadge, mOemSetBadge, mDefrostBadge;

    /**
     * A package lookup decides whether the OEM car-control app is present; any failure counts as
     * absent.
     */
    private boolean oemCarControlInstalled() {
        try { getPackageManager().getPackageInfo("com.rightware.kanzi.c11carcontrol202008", 0); return true; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * When the OEM app is missing, a toast is shown and no intent is sent.
     */
    public final void openOemBluetooth() {
        if (!oemCarControlInstalled()) {
            Toast.makeText(this, "这台车上没有原车蓝牙页面", Toast.LENGTH_SHORT).show();
            return;
        }
        sendCarControl("Bluetooth", "1");
    }

    public final void openOemSettings() {
        if (!oemCarControlInstalled()) {
            Toast.makeText(this, "这台车上没有原车设置页面", Toast.LENGTH_SHORT).show();
            return;
        }
        sendCarControl("CarPageStatus", "2");
    }

    public final void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * The slot goes out as an extra and must come back in the result's "slot" extra for
     * onActivityResult to place the app.
     */
    public final void pickDock(int slot) {
        Intent intent = new Intent(this, AllAppsActivity.class);
        intent.putExtra("pick", true);
        intent.putExtra("slot", slot);
        startActivityForResult(intent, REQ_DOCK_PICK);
    }

    /**
     * Posts reserveApply for the rest of the stability window, clamped at 0. It removes the
     * pending one first so at most one stays queued. For example, a flip 300ms ago gives a 900ms
     * delay.
     */
    private void scheduleReserveCheck() {
        h.removeCallbacks(reserveApply);
        long delay = RESERVE_STABLE_MS - (System.currentTimeMillis() - mOemBarSince);
        h.postDelayed(reserveApply, delay < 0L ? 0L : delay);
    }

    /**
     * Sends an explicit service intent carrying type and state extras. From API 26 it starts
     * through startForegroundService, and any failure is logged.
     */
    private void sendCarControl(String type, String state) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.rightware.kanzi.c11carcontrol202008",
                    "com.rightware.kanzi.c11carcontrol202008.C11CarControl202008"));
            intent.putExtra("type", type);
            intent.putExtra("state", state);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            Log.i("XpTop", "原车车控面板 → " + type + "/" + state);
        } catch (Throwable t) {
            Log.w("XpTop", "原车车控面板调用失败 " + type + ": " + t);
        }
    }

    /**
     * The cards reload only when the editing flag actually changes. Pager and strip scrolling
     * are off while editing, and the toolbar and hint are shown only during editing.
     */
    public final void setCardEditing(boolean editing) {
        mEditing = editing;
        CardHost host = mCardHost;
        if (host.editing != editing) {
            host.editing = editing;
            host.reload();
        }
        if (mPager != null) mPager.setInteractionEnabled(!editing);
        if (mStrip != null) mStrip.setScrollEnabled(!editing);
        if (mEditToolbar != null) mEditToolbar.setVisibility(editing ? View.VISIBLE : View.GONE);
        if (mEditHint != null) mEditHint.setVisibility(editing ? View.VISIBLE : View.GONE);
    }

    /**
     * Safe to call from any thread: the change is posted to the UI thread. Nothing happens when no
     * desktop instance is alive.
     */
    public static void setDesktopCardsHidden(boolean hidden) {
        LauncherActivity a = sAlive == null ? null : sAlive.get();
        if (a == null) return;
        a.runOnUiThread(new LauncherVisibilityTask(a, hidden, 0));
    }

    /**
     * Hiding acts at once: any pending check is cancelled and the reserve is taken back without
     * debounce. Showing only schedules a check, so a bar that flickers for less than
     * RESERVE_STABLE_MS never shrinks the desktop.
     */
    public final void setOemBarState(boolean visible) {
        if (visible != mOemBarVisible) {
            mOemBarVisible = visible;
            mOemBarSince = System.currentTimeMillis();
        }
        if (!visible) {
            h.removeCallbacks(reserveApply);
            if (mReserveOn) {
                mReserveOn = false;
                Log.i("XpDock", "原车底栏已隐藏：收回底部带");
                applyBottomReserveNow();
            }
            return;
        }
        scheduleReserveCheck();
    }

    /**
     * The toolbar starts 25 % of the screen width from the left and 126dp lower; a 1920px-wide
     * screen gives a 480px margin.
     */
    private void setupCardEdit() {
        View toolbar = findViewById(R.id.edit_toolbar);
        mEditToolbar = toolbar;
        if (toolbar != null) {
            ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).leftMargin =
                        Math.round(getResources().getDisplayMetrics().widthPixels * 0.25F);
                mEditToolbar.setLayoutParams(lp);
            }
            mEditToolbar.setTranslationY(dp(126));
        }
        mEditHint = findViewById(R.id.card_edit_hint);
        // A long-press on the strip and CardHost's edit request both lead into edit mode; the done
        // and add buttons handle leaving it and adding cards.
        mStrip.setOnLongClickListener(new EditLongClickListener(this, 1));
        mCardHost.onEditRequest = new LauncherTask(this, 3);
        findViewById(R.id.btn_edit_done).setOnClickListener(new LauncherClickListener(this, 12));
        findViewById(R.id.btn_edit_add).setOnClickListener(new LauncherClickListener(this, 13));
    }

    public final void showAddCardDialog() {
        startActivityForResult(new Intent(this, CardPickerActivity.class), REQ_CARD_PICK);
    }

    // 顶栏胶囊：透明底 + 指定色描边与文字
    private void styleTopBadge(TextView badge, int color) {
        // Corners are 12dp, the stroke is 2dp, and the fill is transparent, so only the outline
        // and the text carry the colour.
        if (badge == null) return;
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(12.0F * density);
        bg.setColor(0);
        bg.setStroke(Math.round(density * 2.0F), color);
        badge.setBackground(bg);
        badge.setTextColor(color);
    }

    private void tintMediaIcons() {
        int color = dockForegroundColor();
        mPrev.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mPlay.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mNext.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The icon and tint switch to the target state at once, before the background thread sends the
     * command. The target is the inverse of what isCarLocked reads now.
     */
    public final void toggleCarLock() {
        boolean locked = !isCarLocked();
        mLockIcon.setImageResource(locked ? R.drawable.ic_car_lock_locked : R.drawable.ic_car_lock_unlocked);
        applyLockTint(locked);
        new Thread(new LauncherVisibilityTask(this, locked, 1), "XpCarLock").start();
    }

    /**
     * Reads the current defrost state and asks for the opposite. If the command fails, a toast is
     * shown and the badges stay as they were; on success the badge is restyled from the fresh
     * state.
     */
    public final void toggleFrontDefrost() {
        boolean defrostOn = false;
        try {
            defrostOn = AirControl.readState(this).frontDefrost;
        } catch (Throwable ignored) {}
        if (!AirControl.setFrontDefrost(this, !defrostOn)) {
            Toast.makeText(this, "除雾指令没发出去", Toast.LENGTH_SHORT).show();
            return;
        }
        applyFunctionBadges();
        Toast.makeText(this, defrostOn ? "前除雾已关闭" : "前除雾已打开", Toast.LENGTH_SHORT).show();
    }

    /**
     * 80dp in pixels, rounded: 160px at density 2.
     */
    private int topBarHeightPx() {
        return Math.round(getResources().getDisplayMetrics().density * 80.0F);
    }

    /**
     * Updates the time, the date and the lunar line from one Date, so the three fields always
     * agree.
     */
    public final void updateClock() {
        Date now = new Date();
        mTime.setText(timeFmt.format(now));
        mDate.setText(dateFmt.format(now));
        mWeek.setText(LauncherUtils.lunarText(now));
    }

    public final void updateLockIcon() {
        if (mLockIcon == null) return;
        boolean locked = isCarLocked();
        mLockIcon.setImageResource(locked ? R.drawable.ic_car_lock_locked : R.drawable.ic_car_lock_unlocked);
        applyLockTint(locked);
        mLockIcon.setContentDescription(locked ? "车门已上锁" : "车门已解锁");
    }

    public final void updateMedia(TrackInfo track) {
        // A track counts only when its title is non-empty. The spectrum runs only when such a
        // track is also playing, and the hint shows whenever there is no track.
        boolean hasTrack = track != null && track.title != null && !track.title.isEmpty();
        if (mCenterHint != null) mCenterHint.setVisibility(hasTrack ? View.GONE : View.VISIBLE);
        if (mSpectrum != null) mSpectrum.setPlaying(hasTrack && track.isPlaying);
        mMediaName.setText(hasTrack ? track.title : "");
        mPlay.setImageResource(hasTrack && track.isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        tintMediaIcons();
    }

    /**
     * The battery badge and the ADB and function badges refresh at once. An ADB probe thread
     * starts only while mAdbProbing is false, and the flag is set before the thread starts.
     */
    public final void updateTopBadges() {
        if (mBatteryBadge != null) {
            mBatteryBadge.setLevel(BatteryState.level());
            mBatteryBadge.setCharging(BatteryState.isCharging());
        }
        applyAdbBadge();
        applyFunctionBadges();
        if (mAdbProbing) return;
        mAdbProbing = true;
        new Thread(new LauncherTask(this, 7), "xp-adb-badge").start();
    }

    // 三指左滑打开应用列表、右滑分屏；单指快速下滑收回原车顶栏/DOCK
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On DOWN the card strip's screen rectangle becomes the pager's exclude region, so the
        // pager does not take swipes that start over the cards. mTouchInCardStrip is then set for
        // the whole sequence; if anything fails it is false.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            try {
                View cards = mCardScroll;
                if (cards == null) cards = mStrip;
                if (mPager != null && cards != null && cards.getWidth() > 0) {
                    int[] loc = new int[2];
                    cards.getLocationOnScreen(loc);
                    ArrayList<Rect> regions = new ArrayList<>(1);
                    regions.add(new Rect(loc[0], loc[1], loc[0] + cards.getWidth(), loc[1] + cards.getHeight()));
                    mPager.setTouchExcludeRegions(regions);
                }
                mTouchInCardStrip = insideCardScroll(event.getRawX(), event.getRawY());
                Log.i("XpGesture", "DOWN raw=" + event.getRawX() + "," + event.getRawY() + " inStrip=" + mTouchInCardStrip);
            } catch (Throwable t) {
                mTouchInCardStrip = false;
                LogUtil.logThrowable(t, new StringBuilder("触摸排除区更新失败: "), "XpGesture");
            }
        }
        boolean swipeHandled = false;
        if (!mEditing) {
            if (action == MotionEvent.ACTION_DOWN) {
                // The hide swipe is tracked only for a single finger that starts outside the card
                // strip. Any extra pointer cancels it.
                mHideSwipe = !mTouchInCardStrip && event.getPointerCount() == 1;
                mHideSwipeX = event.getX();
                mHideSwipeY = event.getY();
                mHideSwipeAt = SystemClock.uptimeMillis();
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                mHideSwipe = false;
            }
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                // The anchor is taken once per sequence, from the first DOWN or POINTER_DOWN that
                // brings three or more pointers. getX reads the first pointer.
                if (event.getPointerCount() >= 3 && !mThreeFinger) {
                    mThreeFinger = true;
                    mThreeFingerX = event.getX();
                    mThreeFingerY = event.getY();
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (mThreeFinger && event.getPointerCount() >= 3) {
                    float dx = event.getX() - mThreeFingerX;
                    float dy = event.getY() - mThreeFingerY;
                    // Only a mostly horizontal move counts, with a 55dp threshold (110px at
                    // density 2). Clearing mThreeFinger makes each sequence fire at most one
                    // action.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        int threshold = dp(55);
                        if (dx < -threshold) {
                            mThreeFinger = false;
                            startActivity(new Intent(this, AllAppsActivity.class));
                        } else if (dx > threshold) {
                            mThreeFinger = false;
                            Log.i("XpGesture", "三指右滑 → 分屏");
                            SplitManager.startRememberedSplit(this);
                        }
                    }
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mThreeFinger = false;
                if (mHideSwipe && action == MotionEvent.ACTION_UP) {
                    float dx = event.getX() - mHideSwipeX;
                    float dy = event.getY() - mHideSwipeY;
                    // The swipe must go more than 80dp down, its vertical travel must exceed 1.5
                    // times the horizontal, and it must finish within 900ms. At density 2, dy=200
                    // and dx=100 pass, since 200>160 and 200>150.
                    if (dy > dp(80) && Math.abs(dy) > Math.abs(dx) * 1.5F
                            && SystemClock.uptimeMillis() - mHideSwipeAt < 900L) {
                        DeviceSettings.hideOemBars(this);
                        Log.i("XpGesture", "桌面单指下滑 → 收回原车顶栏/DOCK");
                        swipeHandled = true;
                    }
                }
                mHideSwipe = false;
            }
        }
        // The event always reaches the view tree. The return value also reports true for strip
        // touches and handled swipes, so the window treats them as consumed.
        boolean handled = super.dispatchTouchEvent(event);
        boolean inStrip = mTouchInCardStrip;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            Log.i("XpGesture", "UP handled=" + handled + " consume=" + inStrip);
        }
        // Reset after reading inStrip, so the UP or CANCEL still returns the value from its DOWN.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchInCardStrip = false;
        }
        return handled || inStrip || swipeHandled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a valid existing slot with a non-empty package is stored. The extras are cleaned,
        // the list is saved, and the dock is rebuilt.
        if (requestCode == REQ_DOCK_PICK && resultCode == RESULT_OK && data != null) {
            int slot = data.getIntExtra("slot", -1);
            if (slot < 0 || slot >= mDockItems.size()) return;
            DockItem item = new DockItem();
            item.packageName = clean(data.getStringExtra("pkg"));
            item.activityName = clean(data.getStringExtra("act"));
            item.label = clean(data.getStringExtra("label"));
            if (item.packageName.length() == 0) return;
            mDockItems.set(slot, item);
            saveDockItems();
            buildDockFavorites();
        }
        if (requestCode == REQ_CARD_PICK && resultCode == RESULT_OK) {
            // A successful card pick leaves edit mode, which reloads the cards when editing was
            // on.
            setCardEditing(false);
            Toast.makeText(this, "卡片已保存", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onResume() {
        super.onResume();
        // The license is checked on every resume. If it fails the activity finishes before
        // mDesktopResumed or any shared flag is set.
        if (gateLicense()) return;
        Log.i("XpLife", "onResume");
        mDesktopResumed = true;
        updateLockIcon();
        if (mSpectrum != null) mSpectrum.setRadioPlaying(AdbDisplayHelper.isRadioPlaying());
        FloatWindowUtils.enabled = true;
        AdbWifiBootstrap.adbEnabled = true;

        Context ag = getApplicationContext() != null ? getApplicationContext() : this;
        SharedPreferences hsp = ag.getApplicationContext()
                .getSharedPreferences("xp_song_window", MODE_PRIVATE);
        if (hsp.getBoolean("hide", false)) {
            long now = System.currentTimeMillis();
            // Enforcement runs at most once every 15 s through the static lastActionTime,
            // whatever the number of resumes.
            if (now - FloatWindowUtils.lastActionTime >= 15_000) {
                FloatWindowUtils.lastActionTime = now;
                Thread bq = new Thread(new ThreadGroup("xp-songwin"), new BackgroundTask2(ag, 15), "xp-songwin-enforce");
                bq.start();
            }
        }
        AdbProvider p = AdbHelper.provider;
        // When the provider is an AdbClient whose channel is down, a background reconnect starts;
        // otherwise only the state is logged.
        if (p instanceof AdbClient) {
            AdbClient c = (AdbClient) p;
            if (c.isConnected()) Log.i("XpAdb", "热启动补连接：通道已连通");
            else { Log.i("XpAdb", "热启动补连接：通道未连通，后台重连"); c.connectAsync(this); }
        }
        SmartDockManager.active = true;
        SmartDockManager.context = getApplicationContext();
        SmartDockManager.report(this, "回到桌面", 0L);
        if (AppManager.restorePending) AppManager.restore(this);
        FloatWindowUtils.checkMultiWindow(this);
        h.postDelayed(new LauncherTask(this, 5), 700L);
        updateClock(); applyNetColors(); updateTopBadges();
        try {
            String mid = FloatWindowUtils.getStyleName(ThemePackStore.active, "dock");
            // A changed dock label replaces the module and rebuilds the favorites; a failure is
            // logged and the old module is kept.
            if (!mid.equals(mDockModuleId)) { mDockModuleId = mid; mDockModule = new DockModule(); buildDockFavorites(); Log.i("XpModule", "DOCK 模块切换为 ".concat(mid)); }
        } catch (Throwable t) { LogUtil.logError("DOCK 模块刷新失败: ", t, "XpModule"); }
        // Cards reload only when the channel generation has changed since the last reload.
        if (mCardHost != null && mCardsGen != AdbChannelStatus.generation) {
            mCardHost.reload();
            mCardsGen = AdbChannelStatus.generation;
        }
        if (mDesktopLyrics != null) mDesktopLyrics.refresh();

        WallpaperStore.onEvent("resume");
        if (mWallpaper != null) mWallpaper.apply();

        // The tick is removed before being re-posted 30 s out, so a resume never leaves two ticks
        // queued.
        h.removeCallbacks(tick);
        h.postDelayed(tick, 30_000L);

        // Resetting the flip time means even an unchanged visible bar must stay up another 1200ms
        // after resume before the reserve returns.
        mOemBarSince = System.currentTimeMillis();
        setOemBarState(DeviceSettings.isOemBarVisible(this));
        applyDockVisibility();
        applyBottomReserve();

        h.postDelayed(new LauncherTask(this, 6), 300L);
    }

    @Override public void onStart() { super.onStart();
        Log.i("XpLife", "onStart");
        // The listener is added and the current track applied at once, so the dock is right before
        // the first callback arrives.
        MediaRepository.getInstance(this).addListener(mediaListener);
        updateMedia(MediaRepository.getInstance(this).track);
    }
    @Override public void onStop() { super.onStop();
        Log.i("XpLife", "onStop");
        MediaRepository repository = MediaRepository.getInstance(this);
        // The listener is removed so no updates arrive while the desktop is stopped.
        repository.listeners.remove(mediaListener);
        if (mWallpaper != null) {
            VideoWallpaperView video = mWallpaper.videoView;
            if (video != null) {
                video.stop();
                // Clearing currentPath after stopping the video forces the next apply to load the
                // wallpaper again instead of seeing it as already shown.
                mWallpaper.currentPath = "";
            }
            mWallpaper.release();
        } }
    @Override public void onDestroy() { super.onDestroy();
        // Clears the shared holder and detaches the theme listener, clock tick, network and debug
        // receivers, lock observer and bus callback. Each unregister ignores failure.
        DeviceSettings.host = null;
        ThemeColors.listeners.remove(themeListener);
        h.removeCallbacks(tick);
        if (mNetReceiver != null) { try { unregisterReceiver(mNetReceiver); } catch (Throwable ignored) {} mNetReceiver = null; }
        if (mDebugReceiver != null) { try { unregisterReceiver(mDebugReceiver); } catch (Throwable ignored) {} mDebugReceiver = null; }
        if (mLockObserver != null) { try { getContentResolver().unregisterContentObserver(mLockObserver); } catch (Throwable ignored) {} }
        try { CarSettingsBus.instance.removeCallback(mLockBusListener); } catch (Throwable ignored) {}
    }

    @Override public void onPause() { super.onPause();
        Log.i("XpLife", "onPause");
        // Clearing the flag stops checkReserveStable from enabling the reserve while another app
        // is in front. The clock tick stops as well.
        mDesktopResumed = false;
        FloatWindowUtils.enabled = false;
        SmartDockManager.active = false;
        applyDockVisibility();
        h.removeCallbacks(tick);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i("XpLife", "focus=" + hasFocus);
        // Focus gain or loss also re-reads the OEM bar state and reapplies the reserve, since
        // overlays and split windows change the visible area without a pause.
        FloatWindowUtils.enabled = hasFocus;
        if (hasFocus) FloatWindowUtils.checkMultiWindow(this);
        applyDockVisibility();
        setOemBarState(DeviceSettings.isOemBarVisible(this));
        applyBottomReserve();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dash mask and the passenger lyric overlay are recomputed for the new configuration.
        DashMask.refreshMaskOnMain(this);
        PassengerLyricOverlay.scheduleRefresh(this);
    }

    /**
     * Back is deliberately ignored, so pressing it never leaves the desktop.
     */
    @Override public void onBackPressed() {  }
}
