/*
 * Base page that keeps its window in step with ThemeColors and adds swipe gestures that finish the
 * page. onCreate picks the dark or light theme, stores the theme revision, and registers a theme
 * listener and a debug broadcast receiver; onDestroy removes both. onResume compares the stored
 * revision and calls refreshTheme when it has changed. Every setContentView overload applies the
 * window theme and tints the content root after the base call. dispatchTouchEvent runs two gesture
 * trackers before normal dispatch and swallows events once the shared multi-finger swipe has
 * fired.
 */
package app.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.aircon.ui.EventReceiver;

import com.welrerio.launcher.R;

/**
 * 页面基类：主题变更后刷新页面（默认 recreate()），setContentView 后按当前主题处理内容视图。
 * 三指右滑 finish() 当前页；多指左滑也会 finish()。
 */
public abstract class ThemedActivity extends Activity {

    final Handler mUi = new Handler(Looper.getMainLooper());
    /**
     * The theme revision this page last applied. If it differs from ThemeColors.revision at
     * resume, refreshTheme runs.
     */
    private long mThemeRev;
    /**
     * True while a touch of three or more pointers is being followed for the right swipe.
     */
    private boolean mThreeFinger;

    /**
     * Added to ThemeColors in onCreate and removed in onDestroy. It is PolicyTask code 4, bound to
     * this page.
     */
    private final java.lang.Runnable mThemeListener = new PolicyTask(this, 4);
    private BroadcastReceiver mShotReceiver;

    /**
     * 刷新当前页主题：子类选择原地刷新时只调用 {@link #onThemeRefreshed()} 重建 UI（出错则忽略），
     * 否则 {@code recreate()}；recreate 失败时重设背景兜底。
     */
    public final void refreshTheme() {
        // The revision is stored first, so a later onResume will not refresh again even if the
        // steps below fail.
        mThemeRev = ThemeColors.revision;
        if (themeRefreshInPlace()) {
            try {
                // In-place path. The window theme is applied both before and after
                // onThemeRefreshed, so views the subclass rebuilds are themed too. Errors are
                // swallowed and the page is left as it is.
                getWindow().setBackgroundDrawable(new ColorDrawable(ThemeColors.backgroundColor()));
                IntentHelper.applyWindowTheme(this);
                onThemeRefreshed();
                IntentHelper.applyWindowTheme(this);
            } catch (Throwable ignored) {
            }
            return;
        }
        // Otherwise the page is recreated. If recreate throws, the in-place steps run once as a
        // fallback outside any try, so an error there propagates.
        try {
            recreate();
        } catch (Throwable ignored) {
            // recreate 被拒时，硬刷一版背景兜底
            getWindow().setBackgroundDrawable(new ColorDrawable(ThemeColors.backgroundColor()));
            IntentHelper.applyWindowTheme(this);
            onThemeRefreshed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 三指右滑 = 全站「返回」
        if (threeFingerRightToHome()) {
            int action = ev.getActionMasked();

            // Tracking starts at the first down event that sees three or more pointers. The start
            // position is that of the first pointer.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                if (ev.getPointerCount() >= 3 && !mThreeFinger) {
                    mThreeFinger = true;
                    mThreeFingerX = ev.getX();
                    mThreeFingerY = ev.getY();
                }

            } else if (action == MotionEvent.ACTION_MOVE) {
                if (mThreeFinger && ev.getPointerCount() >= 3) {
                    float dx = ev.getX() - mThreeFingerX;
                    float dy = ev.getY() - mThreeFingerY;
                    // The threshold is 55 dp. At density 2.0, a mostly horizontal rightward move
                    // of more than 110 px finishes the page.
                    float th = 55 * getResources().getDisplayMetrics().density;

                    // The move must be to the right and at least as wide as it is tall. The flag
                    // is cleared so the gesture finishes the page at most once per touch.
                    if (Math.abs(dx) >= Math.abs(dy) && dx > th) {
                        mThreeFinger = false;
                        android.util.Log.i("XpGesture", "页面三指右滑 → 返回桌面");
                        finish();
                    }
                }

            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Up or cancel ends tracking, so the next touch starts fresh.
                mThreeFinger = false;
            }
        }

        // 多指横滑（按指心计算）：左滑 finish()，右滑只记日志；手势触发后吞掉事件直到抬起
        boolean consumed = false;
        if (ev != null) {
            int action = ev.getActionMasked();
            // This state is a static object on IntentHelper, shared by every page rather than held
            // per page.
            GestureState gesture = IntentHelper.gesture;
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                // A swipe needs 90 dp of horizontal travel, |dx| greater than 1.4 times |dy|, and
                // completion within 1200 ms of the start. Positions are the centroid of all
                // pointers.
                float minDistance = 90 * getResources().getDisplayMetrics().density;
                int pointerCount = ev.getPointerCount();
                float x = IntentHelper.centroid(ev, true);
                float y = IntentHelper.centroid(ev, false);
                long eventTime = ev.getEventTime();
                // 0 = 无，1 = 右滑，2 = 左滑
                int swipe = 0;
                track:
                {
                    // A first finger down resets all tracking state for the new touch.
                    if (action == MotionEvent.ACTION_DOWN) {
                        gesture.tracking = false;
                        gesture.fired = false;
                        gesture.startX = 0;
                        gesture.startY = 0;
                        gesture.startTime = 0;
                    } else {
                        boolean tracking = gesture.tracking;
                        // Tracking starts on a pointer-down or move with at least three pointers,
                        // unless a swipe has already fired in this touch.
                        if (!tracking && !gesture.fired && (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE)
                                && pointerCount >= 3) {
                            gesture.tracking = true;
                            gesture.fired = false;
                            gesture.startX = x;
                            gesture.startY = y;
                            gesture.startTime = eventTime;
                        } else {
                            if (tracking && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_DOWN)) {
                                // Too slow: tracking stops without firing. Because fired stays
                                // false, tracking can restart on a later event with three
                                // pointers.
                                if (eventTime - gesture.startTime > 1200) {
                                    gesture.tracking = false;
                                    break track;
                                }
                                float dx = x - gesture.startX;
                                float dy = y - gesture.startY;
                                // At density 2.0 the limit is 180 px. dx = 200 with dy = 100 fires
                                // (200 > 140), but dx = 200 with dy = 150 does not (200 < 210).
                                if (Math.abs(dx) > minDistance && Math.abs(dx) > Math.abs(dy) * 1.4f) {
                                    gesture.tracking = false;
                                    gesture.fired = true;
                                    swipe = dx > 0 ? 1 : 2;
                                    break track;
                                }
                            }
                            // The count on a pointer-up still includes the lifting finger. So
                            // dropping below three fingers before a swipe fires cancels tracking.
                            if (action == MotionEvent.ACTION_POINTER_UP && pointerCount <= 3 && !gesture.fired) {
                                gesture.tracking = false;
                            }
                        }
                    }
                }
                // A left swipe finishes the page and consumes the event. A right swipe is only
                // logged. After either fires, later events are consumed until up or cancel.
                if (swipe == 2) {
                    Log.i("XpGesture", "三指左滑 → 返回");
                    try {
                        finish();
                    } catch (Throwable ignored) {
                    }
                    consumed = true;
                } else {
                    if (swipe == 1) {
                        Log.i("XpGesture", "三指右滑（多窗台内忽略）");
                    }
                    consumed = gesture.fired;
                }
            } else {
                // On up or cancel the event is consumed only if a swipe fired, and then all state
                // is reset for the next touch.
                consumed = gesture.fired;
                gesture.tracking = false;
                gesture.fired = false;
                gesture.startX = 0;
                gesture.startY = 0;
                gesture.startTime = 0;
            }
        }
        if (consumed) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle state) {
        // The theme is set before super.onCreate, so the window is built with it.
        setTheme(ThemeColors.isDark() ? R.style.Theme_Xp_Page : R.style.Theme_Xp_Page_Light);
        super.onCreate(state);
        getWindow().setBackgroundDrawable(new ColorDrawable(ThemeColors.backgroundColor()));
        mThemeRev = ThemeColors.revision;
        ThemeColors.addListener(mThemeListener);
        // 调试截图广播
        try {
            // Registers the debug screenshot receiver. Registration failures are ignored, and the
            // unregister in onDestroy is guarded in the same way.
            mShotReceiver = new EventReceiver(this, 4);
            registerReceiver(mShotReceiver, new IntentFilter("com.welrerio.launcher.DEBUG_SHOT"));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Removes the listener directly from ThemeColors.listeners, undoing the addListener call
        // in onCreate.
        ThemeColors.listeners.remove(mThemeListener);
        mDestroyed = true;
        if (mShotReceiver != null) {
            try {
                unregisterReceiver(mShotReceiver);
            } catch (Throwable ignored) {
            }
            mShotReceiver = null;
        }
        super.onDestroy();
    }

    boolean mDestroyed;

    @Override
    public void onPause() {
        mResumed = false;
        super.onPause();
    }

    /**
     * True between onResume and onPause.
     */
    boolean mResumed;

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        // A theme change made while this page was in the background is applied when the page
        // returns.
        if (mThemeRev != ThemeColors.revision) {
            refreshTheme();
        }
    }

    /**
     * 是否启用「三指右滑 = 返回桌面（finish）」。
     *
     * <p>默认 true；子类可重写返回 false 关掉该手势。
     */
    public boolean threeFingerRightToHome() {
        // Returning false turns off only the three-finger right-swipe check. The multi-finger
        // tracker below still runs.
        return true;
    }

    /**
     * 主题切换时不销毁页面的原地刷新。
     *
     * <p>默认 false（走 {@link #refreshTheme()} 的 recreate）。子类返回 true 并实现
     * {@link #onThemeRefreshed()} 后，切主题只重建 UI、不 recreate。
     */
    public boolean themeRefreshInPlace() {
        return false;
    }

    /**
     * 主题变更后原地重建 UI；{@link #themeRefreshInPlace()} 返回 true 时，以及 recreate 失败兜底时被调用。
     */
    public void onThemeRefreshed() {
    }

    // 三指右滑手势起点
    private float mThreeFingerX, mThreeFingerY;

    /**
     * The content root is tinted after the base call, so freshly inflated views pick up the
     * current theme.
     */
    public void setContentView(int id) {
        super.setContentView(id);
        IntentHelper.applyWindowTheme(this);
        IntentHelper.tintContent(this, findViewById(android.R.id.content));
    }

    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        IntentHelper.applyWindowTheme(this);
        IntentHelper.tintContent(this, findViewById(android.R.id.content));
    }

    @Override
    public void setContentView(View v, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(v, params);
        IntentHelper.applyWindowTheme(this);
        IntentHelper.tintContent(this, findViewById(android.R.id.content));
    }
}
