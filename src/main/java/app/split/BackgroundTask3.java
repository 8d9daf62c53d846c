/*
 * Runs one of four jobs, chosen by which constructor built it. Each constructor fixes mode and
 * packs its arguments into the untyped slots arg1 to arg4, and run() casts them back according to
 * mode. Mode 0 clears leftover freeform stacks for a package, then posts a callback. Mode 1 asks
 * the chat model for a day and an answer and posts the parsed result to the main looper. Mode 2
 * loads a window list into the static FreeformSessions state and schedules its follow-up tasks.
 * Mode 3 queries the app list and hands it to a DeferredTask, so a constructor and its case must
 * change together.
 */
package app.split;

import app.voice.RequestHolder;

import app.launcher.ActivityTracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import adb.AdbProvider;
import app.adbwifi.ActivityTask;
import app.floatwindow.FloatWindowUtils;
import app.freeform.FreeformSessions;
import app.freeform.FreeformWindowInfo;
import app.labels.AppListState;
import app.labels.DeferredTask;
import app.voice.AiAssistant;
import app.voice.TaskRunnable2;

import java.util.ArrayList;

public final class BackgroundTask3 implements Runnable {
    /**
     * The slot types are fixed only by the constructor that filled them and the matching case in
     * run(), so a mismatch surfaces as a ClassCastException at run time.
     */
    public final int mode; public final Context context; public final Object arg1;
    public final Object arg2; public final Object arg3; public final Object arg4;

    /**
     * Mode 0: arg1 is the provider, arg2 the package, and arg3 the handler that receives arg4 once
     * cleanup ends.
     */
    public BackgroundTask3(Context context, AdbProvider adbProvider, String pkg, Handler h, Runnable r) {
        this.mode = 0; this.context = context; this.arg1 = adbProvider; this.arg2 = pkg; this.arg3 = h; this.arg4 = r;
    }
    /**
     * Mode 2: arg1 is the activity (may be null), arg2 the window list, arg3 the free area, and
     * arg4 the slot rects matched to windows by index.
     */
    public BackgroundTask3(Activity activity, Context context, ArrayList wins, Rect freeArea, Rect[] slots) {
        this.mode = 2; this.arg1 = activity; this.context = context; this.arg2 = wins; this.arg3 = freeArea; this.arg4 = slots;
    }
    /**
     * Mode 1: the parameters land crosswise, with pkgLabel in arg1 and whenTag in arg2; run()
     * reads arg1 as the package text and arg2 as the day input.
     */
    public BackgroundTask3(Context context, String whenTag, String pkgLabel, String allLabels, RequestHolder callback) {
        this.mode = 1; this.context = context; this.arg2 = whenTag; this.arg1 = pkgLabel; this.arg3 = allLabels; this.arg4 = callback;
    }
    /**
     * Mode 3: run() reads only the context and the handler in arg3; the dialog, list state and
     * text view reach the DeferredTask only through this reference.
     */
    public BackgroundTask3(Context context, Handler h, AlertDialog dialog, AppListState keyword, TextView whenTag) {
        this.mode = 3; this.context = context; this.arg3 = h; this.arg1 = dialog; this.arg2 = keyword; this.arg4 = whenTag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: { // 启动前收掉该包残留的 freeform 栈，再投递回调
                Context ctx = this.context; String pkg = (String) this.arg2;
                try {
                    // Returns how many stacks were removed. The 350 ms pause happens only when at
                    // least one went, and it blocks whichever thread runs this task.
                    int n = SplitResidues.removeFreeformStacks(ctx, pkg, (AdbProvider) this.arg1);
                    if (n > 0) { Log.i("XpSplitResidue", "启动前收掉 " + pkg + " 的 freeform 栈 x" + n); Thread.sleep(350); }
                } catch (Throwable t) { Log.w("XpSplitResidue", "收残留失败 " + pkg + ": " + t); }
                // Reached even when removal threw, so the residue record is dropped and the
                // callback is posted in every case.
                SplitResidues.forgetResidue(ctx, pkg);
                ((Handler) this.arg3).post((Runnable) this.arg4);
                break;
            }
            case 1: { // 向模型询问日期与答案：按 DAY:/ANS: 行解析，结果回主线程
                Context ctx = this.context; String pkg = (String) this.arg1;
                String dayIn = (String) this.arg2; String transcript = (String) this.arg3;
                String day = null; String answer = null; String err = null;
                try {
                    // The package text and transcript are sent joined by a newline, while dayIn is
                    // passed as its own argument.
                    String raw = AiAssistant.requestChat(ctx, dayIn, pkg + "\n" + transcript, true);
                    Log.i("XpDoubao", "weather day raw: " + (raw == null ? "null" : raw.replace("\n", " ⏎ ")));
                    StringBuilder gap = new StringBuilder();
                    // A null reply parses as empty text. Lines match case-insensitively on their
                    // first four characters, and a later DAY: or ANS: line replaces an earlier
                    // one.
                    for (String ln : (raw == null ? "" : raw).split("\\r?\\n")) {
                        ln = ln.trim();
                        if (ln.regionMatches(true, 0, "DAY:", 0, 4)) day = ln.substring(4).trim().replace("`", "");
                        else if (ln.regionMatches(true, 0, "ANS:", 0, 4)) answer = AiAssistant.cleanText(ln.substring(4));
                        else if (ln.length() > 0) gap.append(ln).append(' '); // 没有 ANS: 行时拼成答案
                    }
                    if (answer == null && gap.length() > 0) answer = AiAssistant.cleanText(gap.toString());
                    if (day == null && raw != null) { // 没有 DAY: 行时在原文里找第一个 YYYY-MM-DD
                        int i = 0; String cand;
                        // Slides a 10-character window over the raw reply. It matches when
                        // positions 4 and 7 are '-' and the other eight are digits, so a
                        // dddd-dd-dd run inside a longer line is found; the first match wins.
                        while (i + 10 <= raw.length()) {
                            boolean ok = raw.charAt(i + 4) == '-' && raw.charAt(i + 7) == '-';
                            for (int j = 0; ok && j < 10; j++) {
                                char c = raw.charAt(i + j);
                                if (j != 4 && j != 7 && (c < '0' || c > '9')) ok = false;
                            }
                            cand = ok ? raw.substring(i, i + 10) : null;
                            if (cand != null) { day = cand; Log.i("XpDoubao", "weather day 兜底扫出 " + day); break; }
                            i++;
                        }
                    }
                    // NONE 或不足 10 位的日期视为没有日期
                    if (day != null && (day.equals("NONE") || day.length() < 10)) day = null;
                    // An error is set only when both parts are missing, so a reply with an answer
                    // but no day still counts as success.
                    if (day == null && answer == null) err = "模型没给出日期";
                } catch (Throwable t) { err = t.getClass().getSimpleName() + ": " + t.getMessage(); }
                // Results go to the main looper, not a caller-supplied handler; ActivityTask
                // receives this task, the three results and the code 4.
                new Handler(Looper.getMainLooper()).post(new ActivityTask(this, day, answer, err, 4));
                break;
            }
            case 2: { // 开始一轮 freeform 会话：记录窗口与槽位并投递后续任务
                ArrayList winsFF = FreeformSessions.windows;
                Activity ffAct = (Activity) this.arg1; Context ctx = this.context;
                FreeformSessions.activity = ffAct; FreeformSessions.context = ctx;
                // Window focus is sampled once here, and a null activity counts as unfocused.
                FreeformSessions.focused = ffAct != null && ffAct.hasWindowFocus();
                ArrayList<FreeformWindowInfo> wins = (ArrayList) this.arg2;
                Rect freeArea = (Rect) this.arg3; Rect[] ctrlSlots = (Rect[]) this.arg4;
                FreeformSessions.windowCount = wins.size();
                // bounds and workArea get separate copies, so changing one later leaves the other
                // and the caller's rect untouched.
                FreeformSessions.bounds = new Rect(freeArea);
                FreeformSessions.workArea = new Rect(freeArea);
                ArrayList<Rect> slots = FreeformSessions.slots; slots.clear();
                int failAt = 0;
                // Each window gets exactly one slot at its own index: the caller's rect when the
                // array reaches that index, otherwise a copy of the window's defaultRect. For
                // example, three windows and two slots give slots 0 and 1 from the array and slot
                // 2 from the third window. Failed windows are marked not shown and not ready, and
                // are counted in failAt.
                for (int i = 0; i < wins.size(); i++) {
                    FreeformWindowInfo fw = wins.get(i);
                    if (fw.failed) failAt++;
                    boolean ok = !fw.failed; fw.shown = ok; fw.ready = ok;
                    slots.add(new Rect(i < ctrlSlots.length ? ctrlSlots[i] : fw.defaultRect));
                }
                // The shared list takes the same FreeformWindowInfo objects, so the flags just set
                // are visible through it.
                winsFF.clear(); winsFF.addAll(wins);
                // Counters and flags reset, so the new session starts from tick 0 with no
                // foreground seen and not settled.
                FreeformSessions.active = true; FreeformSessions.tick = 0; FreeformSessions.attempts = 0;
                FreeformSessions.sawForeground = false; FreeformSessions.settled = false;
                FreeformSessions.windowManager = FloatWindowUtils.getWindowManager(ctx);
                Log.i("XpMW", "session begin n=" + wins.size() + " failed=" + failAt + " fgSeen="
                        + FreeformSessions.sawForeground);
                FreeformSessions.notifyChanged();
                Handler h2 = FreeformSessions.handler;
                // Removing first leaves only one pending copy of the session task, rescheduled
                // 1600 ms from now.
                h2.removeCallbacks(FreeformSessions.task);
                h2.postDelayed(FreeformSessions.task, 1600);
                h2.postDelayed(new TaskRunnable2(25), 800);
                // advance() runs right away on this thread, before either delayed task fires.
                FreeformSessions.advance();
                break;
            }
            default: { // 读取应用列表后投递回调
                // The app list is queried on the application context with the flags true and
                // false, then handed with this task to a DeferredTask on the arg3 handler.
                ArrayList apps = ActivityTracker.queryApps(this.context.getApplicationContext(), true, false);
                ((Handler) this.arg3).post(new DeferredTask(this, apps, 0));
                break;
            }
        }
    }
}
