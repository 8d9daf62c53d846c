/*
 * Handles taps in three app grids, chosen by kind: 0 is the split-screen window picker shown in a
 * floating overlay, 1 is the all-apps page, and any other value is the card picker. For kind 0,
 * the tapped app is written into SplitManager's shared package and label arrays at
 * SplitController.pendingSlot. The arrays are then saved to prefs, and a SplitTask thread is
 * started with the old and new package. Kind 1 either toggles the app in a selection capped at
 * three, returns it as an activity result, or hands a launch intent to SplitResidues. Other kinds
 * toggle or create a CardSpec, then save the card list.
 */
package app.split;

import app.aircon.ui.DialogUtils;

import app.launcher.WallpaperItem;

import app.labels.AppManager;

import perf.CardSpec;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Toast;

import com.welrerio.launcher.AllAppsActivity;
import com.welrerio.launcher.CardPickerActivity;

import java.util.ArrayList;

/** 选应用网格的点击处理：0 分屏选窗，1 全部应用页，其余为卡片选择页。 */
public final class AppPickClickListener implements android.widget.AdapterView.OnItemClickListener {

    /**
     * kind selects the branch in onItemClick; target is cast to GridView, AllAppsActivity or
     * CardPickerActivity by kind, so the two must be given as a matching pair.
     */
    public final int kind;
    public final KeyEvent.Callback target;

    public AppPickClickListener(KeyEvent.Callback t, int k) { this.kind = k; this.target = t; }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int pos, long id) {
        switch (kind) {
            case 0: {
                // The item comes from the picker grid's own adapter; SlotAdapter kind 0 returns
                // null outside its range, and the instanceof test turns that into a no-op.
                android.widget.GridView g = (android.widget.GridView) target;
                Object item = g.getAdapter().getItem(pos);
                if (!(item instanceof WallpaperItem)) return;
                WallpaperItem entry = (WallpaperItem) item;
                // The picker overlay is removed before any check runs, so a rejected choice still
                // closes it.
                SplitController.removeView(SplitController.pickerView);
                SplitController.pickerView = null;
                Context c = SplitController.context;
                int cur = SplitController.pendingSlot;
                String pkg = entry.path;
                String label = entry.label;
                android.os.Handler h = SplitManager.mainHandler;
                // The slot must lie in 0..2, the three-window limit, and an empty package name is
                // refused.
                if (c == null || pkg == null || pkg.length() == 0 || cur < 0 || cur >= 3) return;
                Context appCtx = c.getApplicationContext() != null
                        ? c.getApplicationContext() : c;
                // Only active slots below appCount are compared, and the slot being replaced is
                // skipped, so picking an app again for its own slot passes. Example: appCount 2,
                // packages {A, B}, cur 1, pick A gives the notice and nothing changes.
                for (int i = 0; i < SplitManager.appCount; i++) {
                    if (i != cur && pkg.equals(SplitManager.packages[i])) {
                        SplitManager.notifySplitChanged(appCtx, "别的窗已经是这个应用了");
                        return;
                    }
                }
                // A slot at or past appCount means a window is being added; with appCount 2 and
                // cur 2, appCount becomes 3.
                boolean extendOne = cur >= SplitManager.appCount;
                // The old package is read before it is overwritten, because SplitTask receives
                // both the old and the new package.
                String oldPkg = SplitManager.packages[cur];
                if (extendOne) SplitManager.appCount = cur + 1;
                SplitManager.packages[cur] = pkg;
                SplitManager.labels[cur] = (label != null) ? label : "";
                // Prefs are written on this thread before the background task starts, so the saved
                // state already holds the new slot.
                SplitManager.saveSplitPrefs(appCtx);
                new Thread(new SplitTask(extendOne, oldPkg, pkg, appCtx, label), "xp-split-replace").start();
                return;
            }
            case 1: {
                // Both ends of pos are checked before indexing act.apps.
                if (pos < 0) return;
                AllAppsActivity act = (AllAppsActivity) target;
                if (pos >= act.apps.size()) return;
                WallpaperItem entry = act.apps.get(pos);
                if (act.splitSelectMode) {
                    java.util.ArrayList<String> sel = act.selectedPackages;
                    // Tapping a selected app deselects it. The package and label lists stay
                    // index-aligned, so both lose the same index.
                    int existingIndex = sel.indexOf(entry.path);
                    java.util.ArrayList<String> labels = act.selectedLabels;
                    if (existingIndex >= 0) {
                        sel.remove(existingIndex);
                        labels.remove(existingIndex);
                        act.adapter.notifyDataSetChanged();
                        act.refreshSelection();
                        act.refreshButtons();
                        return;
                    }
                    if (sel.size() >= 3) {
                        Toast.makeText(act, "分屏最多三窗：请取消一个再选", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String path = entry.path;
                    // A positive value from castDisplayOf sends the choice through a confirmation
                    // dialog, whose MainTask(27) receives the entry; the app is not added on this
                    // path.
                    int vpos = AppManager.castDisplayOf(act, path);
                    String label = entry.label;
                    if (vpos > 0) {
                        String spot = AppManager.getSlotName(vpos);
                        DialogUtils.showMessage(act, "该应用正在投屏",
                                "「" + label + "」已投屏到" + spot + "，如果选择开启分屏，会退出" + spot + "投屏。继续选择吗？",
                                "继续选择", false,
                                new MainTask(27, act, entry, false));
                        return;
                    }
                    // The contains check keeps the selection free of duplicates.
                    if (!sel.contains(path)) {
                        sel.add(path);
                        labels.add(label);
                        act.adapter.notifyDataSetChanged();
                        act.refreshSelection();
                        act.refreshButtons();
                    }
                    return;
                }
                if (act.pickMode) {
                    // In pick mode the result carries the package, the launch activity's class
                    // name (empty when there is no launch intent or component), the label and
                    // act.pickSlot. The activity then finishes.
                    android.content.Intent i = new android.content.Intent();
                    i.putExtra("pkg", entry.path);
                    android.content.Intent ri = launcher.LauncherUtils.launchIntent(act, entry.path);
                    String act2 = (ri != null && ri.getComponent() != null) ?
                            ri.getComponent().getClassName() : "";
                    i.putExtra("act", act2);
                    i.putExtra("label", entry.label);
                    i.putExtra("slot", act.pickSlot);
                    act.setResult(android.app.Activity.RESULT_OK, i);
                    act.finish();
                    return;
                }
                // A null launch intent means the package has no launchable activity, so only a
                // toast is shown.
                android.content.Intent launch = launcher.LauncherUtils.launchIntent(act, entry.path);
                String appLabel = entry.label;
                if (launch == null) {
                    Toast.makeText(act, "启动失败：" + appLabel, Toast.LENGTH_SHORT).show();
                    return;
                }
                launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                // The intent is not started here; it is passed with the label to a BackgroundTask
                // given to clearResidueAsync.
                SplitResidues.clearResidueAsync(act, entry.path, new BackgroundTask(act, launch, appLabel, 8));
                return;
            }
            default: {
                if (pos < 0) return;
                CardPickerActivity act = (CardPickerActivity) target;
                if (pos >= act.apps.size()) return;
                WallpaperItem entry = act.apps.get(pos);
                // The card key joins the package and its mapped activity name, or an empty string
                // when unmapped; SlotAdapter builds the same key to pick its badge.
                String actLabel = act.activityByPackage.containsKey(entry.path) ? act.activityByPackage.get(entry.path) : "";
                String key = CardSpec.keyOf(entry.path, actLabel);
                CardSpec found = null;
                for (CardSpec s : act.cards) {
                    if (key.equals(s.id)) { found = s; break; }
                }
                // An existing card is toggled rather than removed, so it keeps its order value. A
                // new card starts enabled with act.nextOrder().
                if (found != null) {
                    found.enabled = !found.enabled;
                    String l = found.enabled ? "已添加：" : "已移除：";
                    Toast.makeText(act, l + entry.label, Toast.LENGTH_SHORT).show();
                } else {
                    CardSpec ns = new CardSpec(key, true,
                            act.nextOrder(), entry.path, actLabel, entry.label);
                    act.cards.add(ns);
                    Toast.makeText(act, "已添加：" + entry.label, Toast.LENGTH_SHORT).show();
                }
                // The cards are saved first, then the grid and the count are refreshed so badges
                // and totals match the saved list.
                act.saveCards();
                act.adapter.notifyDataSetChanged();
                act.refreshCount();
                return;
            }
        }
    }
}
