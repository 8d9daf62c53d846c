/*
 * Lets the user pick an app for each of two or three window slots and shows the state of the
 * shared FreeformSessions in the slot tiles and a status line. onCreate stops early when the space
 * feature flag is off. Otherwise it loads the saved packages, wires the click listeners, and
 * registers the activity as FreeformSessions.owner. onResume and onPause flip
 * FreeformSessions.resumed, and onDestroy clears the owner and stops running sessions unless the
 * activity is only being recreated. onConfigurationChanged re-splits the available area among the
 * open windows, and refreshUi is the single place that redraws the screen.
 */
package com.welrerio.launcher;

import theme.AppColors;

import adb.provider.AmStackParser;

import common.MultiWindowClickListener;
import app.launcher.ThemeColors;
import app.launcher.ThemedActivity;
import app.launcher.ThemeDialogClickListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.freeform.FreeformSessions;
import app.freeform.FreeformTickTask;
import app.freeform.FreeformWindowInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 多窗台页：两窗或三窗各选一个 App，一键以 freeform 窗口打开。
 */
public class MultiWindowActivity extends ThemedActivity {
    private static final String PREF = "xp_multiwindow";
    static final String KEY_TOP = "win1", KEY_BOTTOM = "win2", KEY_THIRD = "win3";
    /**
     * Legacy keys are only read as fallbacks in onCreate; savePackages writes the new keys, so a
     * stale legacy value is ignored once the new key holds a non-empty package.
     */
    static final String LEGACY_TOP = "left", LEGACY_BOTTOM = "right"; // 旧版两窗的键名。
    /**
     * Only a stored value of exactly 3 selects three windows; any other value, such as 5, gives 2.
     */
    private static final String KEY_MODE = "mode"; // 默认 2，可选 3 窗。
    private static final int MAX_SLOTS = 3;

    static final int TOP = 0, BOTTOM = 1, THIRD = 2;
    /**
     * An empty string marks an unchosen slot, which appLabel shows as the pick prompt.
     */
    public final String[] pkg = {"", "", ""};
    public final TextView[] label = new TextView[MAX_SLOTS];
    public final View[] tile = new View[MAX_SLOTS];
    public int windowCount = 2;
    public TextView modeTwoBtn, modeThreeBtn, status, open, close;

    static SharedPreferences prefs(MultiWindowActivity a) {
        return a.getSharedPreferences(PREF, MODE_PRIVATE);
    }

    /**
     * All three slots are written whatever windowCount is, so a third-slot choice survives a
     * switch to two-window mode; apply() writes asynchronously.
     */
    public static void savePackages(MultiWindowActivity activity) {
        SharedPreferences.Editor editor = prefs(activity).edit();
        String[] pkg = activity.pkg;
        editor.putString(KEY_TOP, pkg[TOP]).putString(KEY_BOTTOM, pkg[BOTTOM]).putString(KEY_THIRD, pkg[THIRD]).apply();
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        // The flag lives in a different preferences file and defaults to true, so a missing key
        // keeps the page usable; returning before setContentView leaves status null, which
        // refreshUi checks.
        if (!getSharedPreferences("xp_space_prefs", MODE_PRIVATE)
                .getBoolean("xp_space_enabled", true)) {
            Toast.makeText(this, "多窗台已在设置中关闭", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_multi_window);
        SharedPreferences sp = prefs(this);
        // Example: win1 is empty and left is "com.a", so slot 0 becomes "com.a".
        pkg[TOP] = firstNonEmpty(sp.getString(KEY_TOP, ""), sp.getString(LEGACY_TOP, ""));
        pkg[BOTTOM] = firstNonEmpty(sp.getString(KEY_BOTTOM, ""), sp.getString(LEGACY_BOTTOM, ""));
        pkg[THIRD] = sp.getString(KEY_THIRD, "");
        windowCount = sp.getInt(KEY_MODE, 2) == 3 ? 3 : 2;
        label[TOP] = findViewById(R.id.txt_win_1);
        label[BOTTOM] = findViewById(R.id.txt_win_2);
        label[THIRD] = findViewById(R.id.txt_win_3);
        tile[TOP] = findViewById(R.id.tile_win_1);
        tile[BOTTOM] = findViewById(R.id.tile_win_2);
        tile[THIRD] = findViewById(R.id.tile_win_3);
        modeTwoBtn = findViewById(R.id.btn_mode_two);
        modeThreeBtn = findViewById(R.id.btn_mode_three);
        status = findViewById(R.id.txt_status);
        open = findViewById(R.id.btn_open);
        close = findViewById(R.id.btn_close);
        findViewById(R.id.btn_back).setOnClickListener(new MultiWindowClickListener(this, 0));
        for (int i = 0; i < MAX_SLOTS; i++) {
            int slot = i;
            // Each tile's listener is given its slot index, so one listener class serves all three
            // tiles.
            tile[i].setOnClickListener(new ThemeDialogClickListener(this, slot, 1));
        }
        modeTwoBtn.setOnClickListener(new MultiWindowClickListener(this, 1));
        modeThreeBtn.setOnClickListener(new MultiWindowClickListener(this, 2));
        open.setOnClickListener(new MultiWindowClickListener(this, 3));
        close.setOnClickListener(new MultiWindowClickListener(this, 4));
        // This static reference is cleared again in onDestroy, so it points at this activity only
        // while it exists.
        FreeformSessions.owner = this;
        refreshUi();
    }

    @Override public final boolean threeFingerRightToHome() { return false; }

    @Override public final void onPause() { FreeformSessions.resumed = false; super.onPause(); }

    @Override public final void onResume() {
        super.onResume();
        FreeformSessions.resumed = true;
        // Window focus starts again from index 0 on every resume.
        FreeformSessions.focusIndex = 0;
        refreshUi();
    }

    @Override public final void onDestroy() {
        FreeformSessions.owner = null;
        // isChangingConfigurations() is true during a recreate such as a rotation, so running
        // sessions survive that case and stop only on a real exit.
        if (!isChangingConfigurations() && FreeformSessions.isActive()) FreeformSessions.stopSessions(this, false);
        super.onDestroy();
    }

    @Override public final void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Falls back to the activity itself if no application context is available.
        Context app = getApplicationContext() != null ? getApplicationContext() : this;
        ArrayList<FreeformWindowInfo> windows = FreeformSessions.windows;
        if (FreeformSessions.enabled && !windows.isEmpty()) {
            Rect avail = AmStackParser.availableBounds(app);
            // 可用区变化时按新区域重新切分各窗口
            if (!avail.equals(FreeformSessions.availBounds)) {
                FreeformSessions.availBounds = avail;
                FreeformSessions.layoutBounds = new Rect(avail);
                Rect[] slots = AmStackParser.splitBounds(avail, windows.size(), AmStackParser.dpToPx(app, 12f));
                ArrayList<FreeformWindowInfo> moved = new ArrayList<>();
                // Bounded by both sizes, so if splitBounds returns fewer rectangles, the extra
                // windows keep their old bounds.
                for (int i = 0; i < windows.size() && i < slots.length; i++) {
                    FreeformWindowInfo w = windows.get(i);
                    w.bounds = new Rect(slots[i]);
                    FreeformSessions.prepareBounds(w);
                    FreeformSessions.refreshOverlay(w);
                    moved.add(w);
                }
                Log.i("XpFreeform2", "relayout avail=" + avail + " n=" + moved.size());
                ArrayList<Rect> slotBounds = FreeformSessions.slots;
                // Entries of the slot list are replaced in place; the list is never grown or
                // shrunk here.
                for (int i = 0; i < slotBounds.size() && i < slots.length; i++) slotBounds.set(i, new Rect(slots[i]));
                // The moved windows are handed to FreeformTickTask on a named background thread,
                // keeping that work off the UI thread.
                new Thread(new FreeformTickTask(moved, app, 1), "xp-freeform-relayout").start();
            }
        }
        refreshUi();
    }

    public final void refreshUi() {
        // status is still null when onCreate returned early, so nothing else here can run safely.
        if (status == null) return;
        for (int i = 0; i < MAX_SLOTS; i++) {
            // Hidden slots keep their package; only the tile visibility changes.
            boolean visible = i < windowCount;
            tile[i].setVisibility(visible ? View.VISIBLE : View.GONE);
            String labelText = appLabel(pkg[i]);
            // Example: slot 1 is pending with reason "x", so its label reads "App（未打开：x，点此重选）"; a
            // null reason drops the colon part.
            if (visible && FreeformSessions.isActive() && i < freeformSlotCount() && FreeformSessions.isPending(i)) {
                String reason = freeformSlotReason(i);
                labelText += "（未打开" + (reason == null ? "" : "：" + reason) + "，点此重选）";
            }
            label[i].setText(labelText);
        }
        modeTwoBtn.setBackground(modeBg(windowCount == 2));
        modeThreeBtn.setBackground(modeBg(windowCount == 3));
        modeTwoBtn.setTextColor(windowCount == 2 ? ThemeColors.onAccent() : ThemeColors.textPrimary());
        modeThreeBtn.setTextColor(windowCount == 3 ? ThemeColors.onAccent() : ThemeColors.textPrimary());
        open.setText(windowCount == 3 ? "打开三窗" : "打开双窗");
        // Close is only dimmed to 0.5 when no session is active; its listener stays attached.
        close.setAlpha(FreeformSessions.isActive() ? 1f : 0.5f);
        if (FreeformSessions.isActive()) {
            int opened = freeformSlotCount();
            StringBuilder sb = new StringBuilder("多窗进行中：").append(opened).append(" 窗");
            List<String> opened2 = new ArrayList<>();
            // The names shown come from the running windows' packages, not from the pkg array, so
            // they show what actually opened.
            for (int i = 0; i < FreeformSessions.windows.size(); i++) opened2.add(freeformSlotPackage(i));
            for (int i = 0; i < opened2.size(); i++) sb.append(i == 0 ? "  ·  " : " · ").append(appLabel(opened2.get(i)));
            for (int i = 0; i < opened2.size(); i++) {
                if (FreeformSessions.isPending(i)) sb.append("。第 ").append(i + 1).append(" 窗未打开：")
                        .append(freeformSlotReason(i)).append("，窗口位保留，重选后再点打开");
            }
            sb.append("；每个窗口右上角有 ← 和 ×。只有点 × 才合并：三窗关一窗合并成两窗，两窗再关一窗剩下的铺满可用区。");
            status.setText(sb.toString());
        } else status.setText("freeform 固定两窗或三窗：两窗各半、三窗三等分。每个窗口自带 ←（退出该窗）与 ×（关掉该窗），按钮跟着窗口走；投送依赖本机 ADB。");
    }

    public final GradientDrawable modeBg(boolean active) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(active ? AppColors.current.accent : ThemeColors.surfaceColor());
        // 14dp is converted to pixels; for example, density 2 gives a 28px corner.
        g.setCornerRadius(Math.round(14 * getResources().getDisplayMetrics().density));
        return g;
    }
    public final String appLabel(String p) {
        if (p == null || p.length() == 0) return "点此选择";
        // Any lookup failure, such as an uninstalled package, falls back to showing the raw
        // package name.
        try { return getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(p, 0)).toString(); }
        catch (Throwable e) { return p; }
    }
    /**
     * Never returns null; for example, ("", null) gives "".
     */
    private static String firstNonEmpty(String a, String b) { return a != null && a.length() > 0 ? a : b == null ? "" : b; }

    /**
     * While sessions are disabled this counts as 0 even if the windows list is not empty.
     */
    private int freeformSlotCount() { return FreeformSessions.enabled ? FreeformSessions.windows.size() : 0; }
    private String freeformSlotPackage(int idx) {
        // An out-of-range index gives "", which appLabel turns into the pick prompt.
        return idx >= 0 && idx < FreeformSessions.windows.size() ? FreeformSessions.windows.get(idx).pkg : "";
    }
    private String freeformSlotReason(int idx) {
        return idx >= 0 && idx < FreeformSessions.windows.size() ? FreeformSessions.windows.get(idx).reason : null;
    }
}
