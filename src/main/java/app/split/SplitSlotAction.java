/*
 * Acts on one split slot: mode 0 raises its window on a background thread, other modes close it.
 * Both sync state first and ignore a null context or an index outside 0..appCount-1.
 */
package app.split;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public final class SplitSlotAction implements Runnable {
  public final int slotIndex;
  public final int mode;

  public SplitSlotAction(int slotIndex, int mode) {
    this.mode = mode;
    this.slotIndex = slotIndex;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        SplitController.syncState();
        final Context c = SplitController.context;
        final int idx = slotIndex;
        final Handler mh = SplitManager.mainHandler;
        if (c == null || idx < 0 || idx >= SplitManager.appCount) return;
        final String pkg = SplitManager.packages[idx];
        // A null or empty package leaves nothing to raise.
        if (pkg == null || pkg.length() == 0) return;
        final Handler fh = FreeformSplitter.mainHandler;
        Context raiseCtx = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        new Thread(new WindowActionTask(raiseCtx, pkg, 0), "xp-freeform-raise").start();
        return;
      default:
        SplitController.syncState();
        final Context ctx = SplitController.context;
        final int ci = slotIndex;
        final Handler mh2 = SplitManager.mainHandler;
        if (ctx == null || ci < 0 || ci >= SplitManager.appCount) return;
        Context rc = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Closing one of two windows would leave one, so the whole split stops.
        if (SplitManager.appCount <= 2) {
          // 剩两扇关掉一扇 → 整个分屏退出
          SplitManager.notifySplitChanged(rc, "只剩一扇窗就没有分屏了，直接退出");
          SplitManager.stopSplit(rc);
          return;
        }
        // Read before the arrays are rewritten so the close thread still gets it. Example: [A,B,C]
        // closing slot 1 keeps [A,C], giving [A,C,""] and appCount 2.
        final String gone = SplitManager.packages[ci];
        List<String> keptPkgs = new ArrayList<String>();
        List<String> keptLabels = new ArrayList<String>();
        for (int i = 0; i < SplitManager.appCount; i++) {
          if (i != ci) {
            keptPkgs.add(SplitManager.packages[i]);
            keptLabels.add(SplitManager.labels[i]);
          }
        }
        SplitManager.appCount = keptPkgs.size();
        for (int i = 0; i < 3; i++) {
          SplitManager.packages[i] = i < keptPkgs.size() ? keptPkgs.get(i) : "";
          SplitManager.labels[i] = i < keptLabels.size() ? keptLabels.get(i) : "";
        }
        SplitManager.saveSplitPrefs(rc);
        new Thread(new WindowActionTask(gone, rc, 4), "xp-split-close-slot").start();
        return;
    }
  }
}
