/*
 * Runnable that carries one deferred action, chosen by actionId, together with a text argument and
 * the Context that action needs. run switches on actionId. Several branches show the text as a
 * toast, two send shell commands built from the text through the ADB provider, and two close
 * freeform stacks and reapply split bounds. One runs a web search and saves what was learned, and
 * any other id attaches a dash mask named by the text. Most branches catch Throwable and log or
 * drop it, so a failure ends only that one action.
 */
package app.split;

import adb.AdbHelper;
import adb.AdbProvider;
import app.labels.DashMask;
import app.launcher.LogUtil;
import app.voice.AiAssistant;
import app.voice.LearnController;
import app.voice.VoiceHelper;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class WindowActionTask implements Runnable {

    /**
     * Values 0 to 10 have their own case; every other value falls to the default mask branch.
     */
    public final int actionId;
    /**
     * Single argument read by every branch; its meaning depends on the action, such as a toast
     * message, a launch lookup key, a policy value or a query.
     */
    public final String text;
    public final Context context;

    public WindowActionTask(Context context, String text, int actionId) {
        this.actionId = actionId;
        this.context = context;
        this.text = text;
    }

    /**
     * Sets the same fields as the other constructor; only the parameter order differs, so the
     * argument types pick the overload.
     */
    public WindowActionTask(String text, Context context, int actionId) {
        this.actionId = actionId;
        this.text = text;
        this.context = context;
    }

    // actionId selects which deferred action runs with the given text
    @Override
    public final void run() {
        Toast toast;
        switch (this.actionId) {
            case 0:
                try {
                    // The command is sent only when the provider is non-null, reports auto
                    // bootstrap for this context, and a launch component is found for text.
                    AdbProvider provider = AdbHelper.provider;
                    FreeformSplitter.prepareAdb(provider);
                    if (provider != null && provider.isAutoBootstrap(context)) {
                        String component = FreeformSplitter.getLaunchComponent(context, text);
                        if (component != null) {
                            provider.getStoredValue(context, "am start --windowingMode 5 -f 0x10000000 -n " + component);
                            Log.i("XpFreeformSplit", "提到前台 " + text);
                        }
                    }
                } catch (Throwable e) {
                    LogUtil.logError(e, new StringBuilder("提窗失败: "), "XpFreeformSplit");
                }
                return;
            case 1:
                try {
                    // Toast errors are swallowed so a display failure never escapes run().
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
                return;
            case 2:
                try {
                    AdbProvider provider = AdbHelper.provider;
                    String policyValue = text;
                    // A null provider throws here and lands in the catch below, so nothing is
                    // written and the failure is logged.
                    provider.getStoredValue(context, "settings put global policy_control '" + policyValue + "'");
                    Log.i("XpSplitBars", "policy_control 已由 ADB 写入");
                } catch (Throwable e) {
                    LogUtil.logError("ADB 写 policy_control 失败: ", e, "XpSplitBars");
                }
                return;
            case 3:
                try {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
                return;
            case 4:
                String packagesToClose = text;
                Context appContext = context;
                try {
                    // Stacks are closed only for non-empty text; null or empty text skips straight
                    // to recomputing bounds.
                    if (packagesToClose != null && packagesToClose.length() > 0) {
                        FreeformSplitter.closeFreeformStacks(appContext, packagesToClose);
                    }
                    // Bounds are recomputed from the current split package array after closing, so
                    // the remaining windows are laid out again; a null result leaves the bounds
                    // unchanged.
                    int[][] boundsMap = FreeformSplitter.computeTaskBounds(appContext, SplitManager.getSplitPackageArray());
                    if (boundsMap != null) {
                        SplitManager.applyBounds(appContext, boundsMap);
                    }
                    // Only this branch reports the change; case 5 does the same close and relayout
                    // without a notification.
                    SplitManager.notifySplitChanged(appContext, "已关掉一扇窗");
                } catch (Throwable e) {
                    LogUtil.logError(e, new StringBuilder("关窗失败: "), "XpSplit");
                }
                return;
            case 5:
                String packageToRemove = text;
                Context splitContext1 = context;
                try {
                    if (packageToRemove != null && packageToRemove.length() > 0) {
                        FreeformSplitter.closeFreeformStacks(splitContext1, packageToRemove);
                    }
                    int[][] boundsMap2 = FreeformSplitter.computeTaskBounds(splitContext1, SplitManager.getSplitPackageArray());
                    if (boundsMap2 != null) {
                        SplitManager.applyBounds(splitContext1, boundsMap2);
                    }
                } catch (Throwable e) {
                    LogUtil.logError(e, new StringBuilder("收回第三屏失败: "), "XpSplit");
                }
                return;
            case 6:
                try {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {}
                return;
            case 7:
                try {
                    String materialQuery = text;
                    String searchResult = VoiceHelper.searchWeb(materialQuery);
                    // A null search result ends the step without asking the assistant, and a null
                    // summary is logged instead of saved.
                    if (searchResult != null) {
                        String summary = AiAssistant.answerFromMaterial(context, materialQuery, searchResult);
                        if (summary == null) {
                            Log.i("XpDoubao", "learn 无据可答，不存卡：" + materialQuery);
                        } else {
                            LearnController.saveLearned(context, materialQuery, summary);
                        }
                    }
                } catch (Throwable e) {
                    Log.e("XpDoubao", "learn fail " + e);
                } finally {
                    // Cleared in finally, so the flag resets after a save, an empty result or any
                    // Throwable.
                    LearnController.running = false;
                }
                return;
            case 8:
                // Unlike the other toast branches this one has no catch, so an exception from
                // makeText or show leaves run.
                toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                toast.show();
                return;
            case 9:
                try {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
                return;
            case 10:
                try {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
                return;
            default:
                String patternName = text;
                // No catch here either, so a failure while attaching the mask propagates out of
                // run.
                DashMask.attachMask(context, patternName);
        }
    }
}
