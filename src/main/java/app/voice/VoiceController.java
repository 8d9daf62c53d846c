/*
 * Takes over in-car voice listening and routes what the user says. armVoice checks a feature gate,
 * silences the stock assistant through broadcasts, binds the speech service and schedules the
 * first listen. Each recognized sentence goes to handleRecognizedText, which tries these in order:
 * exit phrases, pure continuous-mode commands, up to five local commands, weather questions,
 * learned answers and car-data questions, then falls back to a model prompt listing matching
 * built-in features. Replies go through speakReply, which records the exchange and waits for the
 * microphone to be free. All state lives in static volatile fields shared across threads;
 * continueListening counts rounds against the limits that applyContinuousMode sets.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import adb.provider.LyricsSource;
import app.adbwifi.DisplayTask;
import app.adbwifi.ProjectionResultCallback;
import app.adbwifi.VoiceCallback;
import app.license.OnlineLicense;
import app.speech.SpeechProxyApi;
import app.speech.SpeechToTextProxy;
import app.split.BackgroundTask;
import app.split.BackgroundTask2;
import app.launcher.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds only static members, so every caller shares the same session state through the fields
 * below.
 */
public abstract class VoiceController {

    /**
     * Set true by armVoice and cleared only by restoreXiaoLing.
     */
    public static volatile boolean voiceArmed;
    /**
     * Set at arm time and on each recognition restart, and zeroed on exit; isVoiceActive treats
     * any positive value as an active session.
     */
    public static volatile long armTimeMillis;
    public static volatile long sessionStartMillis;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile boolean continuousMode;
    /**
     * Rounds taken in the current continuous session; reset to 0 on arm, on the "always" command
     * and on exit.
     */
    public static volatile int roundCount;
    /**
     * Incremented on every arm; armVoice passes its current value to the delayed task it posts.
     */
    public static volatile int armCount;
    public static volatile HandlerThread workerThread;
    /**
     * The default of 5 rounds and 8 seconds matches the fallback branch of applyContinuousMode.
     */
    public static volatile int maxRounds = 5;
    public static volatile long silenceTimeoutMillis = 8000L;

    public static volatile Context appContext;
    public static volatile String pendingSpeech;
    public static volatile boolean replyPending;
    /**
     * speakReply sets this to 60 seconds after the reply starts.
     */
    public static volatile long replyDeadline;
    public static volatile boolean exitRequested;
    public static volatile PostingObserver speechRecognizer;
    /**
     * Used as the after-speech action in every reply branch except those that turned continuous
     * listening off, which use finishAction.
     */
    public static final TaskRunnable2 continueAction = new TaskRunnable2(6);
    public static final TaskRunnable2 finishAction = new TaskRunnable2(7);
    /**
     * Stripped repeatedly from both ends of what is left after a mode phrase is removed. For
     * example, "然后一直听吧" loses "一直听", giving "然后吧"; "然后" is then stripped from the front and "吧"
     * from the end, leaving an empty string, so the sentence counts as a pure mode command.
     */
    public static final String[] connectives = {
            "然后", "接着", "并且", "顺便", "同时", "再", "吧", "呢", "啊", "呀",
            "，", ",", "。", "、", " ", "好", "好的", "嗯", "行", "可以",
            "知道了", "麻烦", "请"
    };
    public static final String[] wakeWords = {
            "在呢", "在吗", "我在呢", "请说", "请讲", "听着呢", "你好", "你好啊",
            "我在", "晓晓在", "晓晓在呢"
    };
    /**
     * Written for every recognized sentence; speakReply pairs it with the reply when it writes the
     * history.
     */
    public static volatile String lastRecognized;
    public static volatile boolean sessionActive;
    public static volatile int lastRoundIndex = -1;
    /**
     * Matched as substrings after spaces, commas and periods are removed, so "不用 你了" still matches
     * "不用你了".
     */
    public static final String[] exitPhrases = {
            "退下", "不用你了", "你不用了", "没你事了",
            "停止聆听", "停止对话", "结束对话", "别回答了", "别答了", "别说了", "别再说了",
            "你可以走了"};
    /**
     * Compared against a 90 second window to decide whether a short sentence is a weather
     * follow-up.
     */
    public static volatile long lastQueryMillis;

    /**
     * The second parameter is a mode string: "off", "always" or anything else, which selects the
     * default five-round mode. When the feature gate is off, the method returns before any state
     * changes.
     */
    public static void armVoice(Context context, String continuousMode) {
        Context appCtx = context.getApplicationContext();
        if (!OnlineLicense.isFeatureEnabled(appCtx, "xiaoxiao")) {
            Log.i("XpDoubao", "voice 接管被停用（服务端灰度）");
            return;
        }
        TtsBridge.stopSpeak();
        TtsBridge.bindRemoteService(appCtx);
        // 缓存为空或超过 10 分钟时在后台刷新
        if (ApiClient.cachedResult == null || System.currentTimeMillis() - ApiClient.cachedAtMillis >= 600000L) {
            Context longLived = appCtx.getApplicationContext();
            new Thread(new BackgroundTask2(longLived, 25)).start();
        }

        // One timestamp serves as both arm time and session start, so the two fields agree
        // exactly.
        long armMs = System.currentTimeMillis();
        armTimeMillis = armMs;
        sessionStartMillis = armMs;
        VoiceHelper.writeBootTrace(appCtx, "voice arm（接管聆听）");
        pendingSpeech = null;
        // armCount is bumped before the flag is set; the value is captured below as armId for the
        // delayed task.
        armCount++;
        voiceArmed = true;
        // Applied before roundCount is reset so the new mode starts from round 0.
        applyContinuousMode(continuousMode);
        roundCount = 0;
        appContext = appCtx;
        VoiceCommandRouter.seatRole = null;
        ToastHelper.show(appCtx, "正在听…", 0L);
        Log.i("XpDoubao", "voice arm: 关小零听写 → 开麦（问候语留给小零，连续聆听=" + continuousMode + "）");

        // Any dialog is cancelled before stopXiaoLingTts runs, because that method returns early
        // while SpeechToTextController.dialogActive is set.
        SpeechToTextController.cancelDialog();
        stopXiaoLingTts(appCtx, true);
        // 只在服务未连上且未绑定时才绑定
        if (SpeechToTextController.speechService == null
                && !SpeechToTextController.serviceBound) {
            SpeechToTextController.bindSpeechService(appCtx);
        }
        // This snapshot of armCount goes to the task that runs 120 ms later.
        int armId = armCount;
        mainHandler.postDelayed(new DisplayTask(appCtx, armId, 3), 120L);
    }

    /**
     * Code 1 saves and applies "always" and restarts the round count; code 2 saves and applies
     * "off"; any other code does nothing.
     */
    public static void handleVoiceCommand(Context context, int controlCode) {
        if (controlCode == 1) {
            VoiceHelper.setContMode(context, "always");
            applyContinuousMode("always");
            roundCount = 0;
            Log.i("XpDoubao", "voice 指令：开始连续聆听（一直听）");
        } else if (controlCode == 2) {
            VoiceHelper.setContMode(context, "off");
            applyContinuousMode("off");
            Log.i("XpDoubao", "voice 指令：关闭连续聆听");
        }
    }

    /**
     * "off" allows 0 extra rounds with 8 s of silence, "always" allows Integer.MAX_VALUE rounds
     * with 30 s, and anything else, including null, allows 5 rounds with 8 s.
     */
    public static void applyContinuousMode(String mode) {
        if ("off".equals(mode)) {
            continuousMode = false;
            maxRounds = 0;
            silenceTimeoutMillis = 8000L;
        } else if ("always".equals(mode)) {
            continuousMode = true;
            maxRounds = Integer.MAX_VALUE;
            silenceTimeoutMillis = 30000L;
        } else {
            continuousMode = true;
            maxRounds = 5;
            silenceTimeoutMillis = 8000L;
        }
    }

    /**
     * The mic counts as busy only when the global setting "SPEECH_SPEAK" is exactly "1"; a missing
     * value or a read failure counts as free.
     */
    public static boolean isMicBusy(Context context) {
        try {
            return "1".equals(Settings.Global.getString(
                    context.getContentResolver(), "SPEECH_SPEAK"));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Polls every 100 ms while the mic is busy, handing each retry the same armAtMs. Once 1500 ms
     * have passed since then, it logs and runs the action anyway. For example, a mic busy for 2 s
     * gets about 15 polls before the forced start.
     */
    public static void runWhenMicFree(Context context, long armAtMs, Runnable action) {
        if (isMicBusy(context)) {
            long waitedMs = System.currentTimeMillis() - armAtMs;
            if (waitedMs < 1500L) {
                mainHandler.postDelayed(new DispatchTask(context, armAtMs, action), 100L);
                return;
            }
            Log.i("XpDoubao", "voice 小零占用麦克风太久（" + waitedMs + "ms），直接开麦");
        }
        action.run();
    }

    /**
     * The question and answer go into the history only when a question was recognized and the
     * reply is non-empty. The history is trimmed first, then both entries are added under the
     * list's lock so they stay adjacent.
     */
    public static void speakReply(Context context, String text, Runnable afterSpeak) {
        String q = lastRecognized;                              // 这句回答对应的提问
        if (q != null && text != null && text.length() > 0) {
            AiAssistant.trimHistory();
            synchronized (AiAssistant.history) {
                AiAssistant.history.add(new String[]{"user", q});
                AiAssistant.history.add(new String[]{"assistant", text});
            }
            AiAssistant.lastHistoryTime = System.currentTimeMillis();
        }
        // Marks a reply as in flight, with a 60 s deadline, before speaking starts.
        replyPending = true;
        replyDeadline = System.currentTimeMillis() + 60000L;
        speakReplyNow(context, text, new app.split.TaskRunnable(afterSpeak, 10), System.currentTimeMillis());
    }

    /**
     * startedAt stays fixed across retries, so the 2500 ms limit counts from the first attempt.
     * Retries run every 80 ms; a mic busy for 3 s makes the reply start at about 2.5 s.
     */
    public static void speakReplyNow(Context context, String text, app.split.TaskRunnable afterSpeak,
                                     long startedAt) {
        // 小零还在说话时最多等 2.5 秒再开口
        long waited = System.currentTimeMillis() - startedAt;
        if (waited < 2500L && isMicBusy(context)) {
            mainHandler.postDelayed(new TaskRunnable(context, text, afterSpeak, startedAt), 80L);
            return;
        }
        if (waited > 0L) Log.i("XpDoubao", "等小零说完 " + waited + "ms 后开口");
        TtsBridge.speak(context, text, new app.split.TaskRunnable(afterSpeak, 11));
    }

    /**
     * True if any one of four signals shows a session: an arm time, the armed flag, continuous
     * mode, or a listening recognizer.
     */
    public static boolean isVoiceActive() {
        return armTimeMillis > 0L || voiceArmed || continuousMode || SpeechToTextController.listening;
    }

    /**
     * Sends STOP_SPEECH and then CLOSE to the speech service package, each in its own try so a
     * failure in one does not stop the other. When delayed is true, a follow-up task is posted 400
     * ms later.
     */
    public static void stopXiaoLingTts(Context context, boolean delayed) {
        // 我们自己的听写会话还在时不发 CLOSE，否则会打断自己的会话
        if (SpeechToTextController.dialogActive) {
            Log.i("XpDoubao", "voice 关小零跳过：我们的听写还活着（发了 CLOSE 会打死自己的会话）");
            return;
        }
        try {
            Intent stopIntent = new Intent("com.leapmotor.message.speech");
            stopIntent.setPackage("com.leapmotor.leapmotoriflyspeechservice");
            stopIntent.putExtra("messageType", "STOP_SPEECH");
            context.sendBroadcast(stopIntent);
            Log.i("XpDoubao", "stopXiaoLingTts sent");
        } catch (Throwable t) {}
        try {
            Intent closeIntent = new Intent("com.leapmotor.message.speech");
            closeIntent.setPackage("com.leapmotor.leapmotoriflyspeechservice");
            closeIntent.putExtra("messageType", "CLOSE");
            context.sendBroadcast(closeIntent);
        } catch (Throwable t) {}
        if (delayed) {
            mainHandler.postDelayed(new BackgroundTask2(context, 24), 400L);
        }
    }

    /**
     * Punctuation and spaces are removed before matching. Stop phrases are checked first, because
     * "关闭连续聆听" also contains the start phrase "连续聆听". The result carries code 2 or 1 and the
     * matched phrase, which callers read back as displayId and packageName.
     */
    public static ProjectionResultCallback parseContinuousCommand(String text) {
        if (text == null) return null;
        String clean = text.replace(" ", "").replace("，", "").replace(",", "")
                .replace("。", "").replace("！", "").replace("!", "");
        String[] stopWords = {"关闭连续聆听", "不要连续聆听", "别连续了", "不用连着听",
                "一次一句", "说一句就行", "不用接着听", "不要接着听"};
        for (int i = 0; i < stopWords.length; i++) {
            if (clean.contains(stopWords[i]))
                return new ProjectionResultCallback(2, stopWords[i]);
        }
        String[] startWords = {"开始连续聆听", "开启连续聆听", "进入连续聆听", "连续聆听",
                "一直听", "接着听着", "继续听着", "多听一会"};
        for (int i = 0; i < startWords.length; i++) {
            if (clean.contains(startWords[i]))
                return new ProjectionResultCallback(1, startWords[i]);
        }
        return null;
    }

    /**
     * Does nothing outside continuous mode. In the default mode, calls one to five each take a
     * round, and the sixth finds roundCount equal to maxRounds and turns continuous mode off. The
     * toast shows the timeout in whole seconds, 8 or 30.
     */
    public static void continueListening() {
        if (!continuousMode) return;
        if (roundCount >= maxRounds) {
            continuousMode = false;
            Log.i("XpDoubao", "voice 连续轮次用尽，结束");
            return;
        }
        roundCount++;
        Log.i("XpDoubao", "voice 第 " + roundCount + " 轮聆听");
        ToastHelper.show(appContext, "继续听…（" + silenceTimeoutMillis / 1000L + " 秒内可直接说下一句）", 0L);
        stopXiaoLingTts(appContext, true);

        long restartMs = System.currentTimeMillis();
        // Recognition restarts 120 ms later, and the task receives the restart timestamp.
        mainHandler.postDelayed(new DeadlineRunnable(restartMs), 120L);
    }

    /**
     * Starts a fresh recognition session with a new "xp"-prefixed session id and a new result
     * callback, resetting the exit flag. The silence timeout falls back to 8000 ms when the
     * configured value is 1000 ms or less.
     */
    public static void restartRecognition(Context context) {
        armTimeMillis = System.currentTimeMillis();
        exitRequested = false;
        long timeout = silenceTimeoutMillis;
        VoiceCallback callback = new VoiceCallback(context, 2);
        SpeechToTextController.listening = true;
        SpeechToTextController.dialogActive = true;
        SpeechToTextController.resultCallback = callback;
        SpeechToTextController.resultDelivered = false;
        SpeechToTextController.sessionId = "xp" + System.currentTimeMillis();
        Handler timeoutHandler = SpeechToTextController.mainHandler;
        TaskRunnable2 timeoutTask = SpeechToTextController.timeoutTask;
        // The old timeout is removed first, so only one timeout is pending per session.
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, timeout <= 1000L ? 8000L : timeout);
        // 优先复用已连接的识别服务；出错则解绑并重新绑定
        SpeechProxyApi service = SpeechToTextController.speechService;
        // On success the method returns here, which skips the bind path below. If registering or
        // starting throws, the service reference is dropped, the binding is undone if one exists,
        // and the code falls through to bind again.
        if (service != null) {
            try {
                String sessionId = SpeechToTextController.sessionId;
                SpeechTextResultStub asrCallback = SpeechToTextController.resultStub;
                ((SpeechToTextProxy) service).registerCallback(sessionId, asrCallback);
                SpeechProxyApi current = SpeechToTextController.speechService;
                String currentSessionId = SpeechToTextController.sessionId;
                ((SpeechToTextProxy) current).startRecognition(currentSessionId);
                SpeechToTextController.startTimeMillis = System.currentTimeMillis();
                Log.i("XpDoubao", "asr started(svc) sid=" + SpeechToTextController.sessionId);
                return;
            } catch (Throwable t) {
                Log.e("XpDoubao", "asr restart exception, rebind", t);
                SpeechToTextController.speechService = null;
                SpeechToTextController.startOnBind = false;
                if (SpeechToTextController.serviceBound) {
                    try {
                        context.getApplicationContext().unbindService(SpeechToTextController.serviceConnection);
                    } catch (Throwable ignored) {}
                }
                SpeechToTextController.serviceBound = false;
            }
        }
        // startOnBind is set before binding so the connection handler can tell a start is wanted.
        SpeechToTextController.startOnBind = true;
        SpeechToTextController.bindSpeechService(context);
    }

    /**
     * Handles a recognized sentence in a fixed order, and the first stage that matches returns. A
     * null text skips the exit and command stages and stops before the weather check.
     */
    public static void handleRecognizedText(Context context, String text) {
        String q = text;
        lastRecognized = text;
        if (text != null) {
            String norm = text.replace(" ", "").replace("，", "").replace(",", "").replace("。", "");
            // The first exit phrase found ends everything: continuous mode, rounds, arm time,
            // pending speech, TTS and the dialog.
            for (int i = 0; i < exitPhrases.length; i++) {
                if (norm.contains(exitPhrases[i])) {
                    continuousMode = false;
                    roundCount = 0;
                    armTimeMillis = 0L;
                    exitRequested = true;
                    pendingSpeech = null;
                    TtsBridge.stopSpeak();
                    SpeechToTextController.cancelDialog();
                    restoreXiaoLing();
                    String compact = text.replace(" ", "");
                    // Only these wordings also save "off" as the mode; "退下" ends this session but
                    // leaves the saved mode alone.
                    if (compact.contains("停止聆听") || compact.contains("停止对话") || compact.contains("停止听")) {
                        VoiceHelper.setContMode(context, "off");
                        applyContinuousMode("off");
                        Log.i("XpDoubao", "voice 指令：连续聆听已整体关闭");
                    }
                    Log.i("XpDoubao", "voice 收到退出指令，结束连续聆听");
                    ToastHelper.show(context, "收到，退下了", 2500L);
                    speakReply(context, "好，退下了", new TaskRunnable2(5));
                    return;
                }
            }
            // A second exit form requires an assistant name together with a stop verb. For
            // example, "晓晓停止听" matches here and, because it contains "停止听", also saves "off".
            if ((norm.contains("晓晓") || norm.contains("助手"))
                    && (norm.contains("退出") || norm.contains("关闭") || norm.contains("关掉") || norm.contains("停止"))) {
                continuousMode = false;
                roundCount = 0;
                armTimeMillis = 0L;
                exitRequested = true;
                pendingSpeech = null;
                TtsBridge.stopSpeak();
                SpeechToTextController.cancelDialog();
                restoreXiaoLing();
                String compact = text.replace(" ", "");
                if (compact.contains("停止聆听") || compact.contains("停止对话") || compact.contains("停止听")) {
                    VoiceHelper.setContMode(context, "off");
                    applyContinuousMode("off");
                    Log.i("XpDoubao", "voice 指令：连续聆听已整体关闭");
                }
                Log.i("XpDoubao", "voice 收到退出指令，结束连续聆听");
                ToastHelper.show(context, "收到，退下了", 2500L);
                speakReply(context, "好，退下了", new TaskRunnable2(5));
                return;
            }
        }
        // Every sentence that is not an exit cancels the dialog and silences the stock assistant
        // without the delayed follow-up.
        SpeechToTextController.cancelDialog();
        stopXiaoLingTts(context, false);
        ToastHelper.show(context, "听到：" + text, 0L);
        ProjectionResultCallback ctrl = parseContinuousCommand(text);
        if (ctrl != null && text != null) {
            // 去掉模式指令本身和前后的连接词、语气词，看是否还剩别的内容
            String remainder = text.replace(" ", "").replace("，", "").replace(",", "")
                    .replace("。", "").replace("！", "").replace("!", "").replace(ctrl.packageName, "");
            boolean stripped = true;
            while (stripped) {
                stripped = false;
                for (int ci = 0; ci < connectives.length; ci++) {
                    if (remainder.startsWith(connectives[ci])) { remainder = remainder.substring(connectives[ci].length()); stripped = true; }
                    if (remainder.endsWith(connectives[ci])) { remainder = remainder.substring(0, remainder.length() - connectives[ci].length()); stripped = true; }
                }
            }
            // Nothing is left but the mode phrase and filler, so the mode is applied, confirmed
            // aloud, and processing stops.
            if (remainder.length() == 0) {
                handleVoiceCommand(context, ctrl.displayId);
                ToastHelper.show(context, "听到：" + text, 3000L);
                speakReply(context, ctrl.displayId == 1
                                ? "好，我一直在听" : "好，一句一句来",
                        ctrl.displayId == 2 ? finishAction : continueAction);
                return;
            }
        }
        // First splits on sequencing words. "接着" is not split when followed by 听 or 放, and "再" is
        // not split after 不, 别 or 没 or before 来. Each segment is then split on 和, 跟, 与, 还有 and
        // punctuation. For example, "打开空调然后关窗和开灯" becomes [["打开空调"], ["关窗", "开灯"]], giving three
        // commands.
        String cmdMulti = null;
        if (text != null) {
            // 按连接词和分隔符拆成多条指令，最多执行 5 条
            StringBuilder multi = new StringBuilder();
            int cmdCount = 0;
            boolean truncated = false;
            String[] segs = text.split("然后|并且|顺便|同时|并|接着(?!听|放)|(?<![不别没])再(?!来)");
            String[][] parts = new String[segs.length][];
            for (int s = 0; s < segs.length; s++) parts[s] = segs[s].split("和|跟|与|、|，|,|。|;|；|还有");
            outer:
            for (int si = 0; si < parts.length; si++) {
                // Blank pieces do not count. After five counted pieces, reaching any further piece
                // sets truncated and stops both loops.
                if (cmdCount >= 5) { truncated = true; break; }
                for (int pi = 0; pi < parts[si].length; pi++) {
                    if (cmdCount >= 5) { truncated = true; break outer; }
                    String part = parts[si][pi];
                    if (part == null || part.trim().length() == 0) continue;
                    cmdCount++;
                    String r = VoiceCommandRouter.processVoiceText(context, part.trim());
                    // If a piece is not understood, it is tried joined with the next piece, which
                    // covers a name that was split at a connector. On success the next piece is
                    // skipped without being counted.
                    if (r == null && pi + 1 < parts[si].length && parts[si][pi+1] != null
                            && parts[si][pi+1].trim().length() > 0) {
                        String combined = part.trim() + parts[si][pi+1].trim();
                        String r2 = VoiceCommandRouter.processVoiceText(context, combined);
                        if (r2 != null) { r = r2; pi++; }
                    }
                    if (r != null) { if (multi.length() > 0) multi.append("；"); multi.append(r); }
                }
            }
            // The truncation notice is added only when at least one command produced a result.
            if (multi.length() > 0 && truncated) multi.append("；（多指令最多执行 ").append(5).append(" 条，其余忽略）");
            if (multi.length() > 0) cmdMulti = multi.toString();
        }
        // A mode phrase mixed with other content still changes the mode. Its confirmation is
        // appended only when local commands ran; otherwise the sentence continues to the later
        // stages.
        if (ctrl != null) {
            handleVoiceCommand(context, ctrl.displayId);
            if (cmdMulti != null) {
                cmdMulti = cmdMulti + (ctrl.displayId == 1 ? "；好，我一直在听" : "；好，一句一句来");
            }
        }
        if (cmdMulti != null) {
            Log.i("XpDoubao", "voice local " + cmdMulti);
            ToastHelper.show(context, "听到：" + text + "\n已执行：" + cmdMulti, 4000L);
            speakReply(context, cmdMulti,
                    ctrl != null && ctrl.displayId == 2 ? finishAction : continueAction);
            return;
        }
        if (text == null) return;
        // A sentence counts as a weather query if the weather check accepts it, or if it is a
        // follow-up: at most 14 characters, within 90 s of lastQueryMillis, and containing a day
        // word or one of the listed follow-up words.
        if (ApiClient.isWeatherQuery(text)
                || (System.currentTimeMillis() - lastQueryMillis < 90000L
                && text.length() <= 14
                && (ApiClient.extractDay(text) != null || text.contains("今晚") || text.contains("白天")
                || text.contains("几点") || text.contains("时候") || text.contains("呢")))) {
            // 追问（"今晚"这种无城市词）沿用上一句问题
            if (!ApiClient.isWeatherQuery(text)) {
                // A follow-up is rewritten into a full question. With no day found, the day
                // defaults to "今天"; with no rain, snow or temperature word, the question becomes
                // "今天天气怎么样", and otherwise the day is prefixed to the text.
                String day = ApiClient.extractDay(text);
                if (day == null) {
                    day = "今天";
                }
                q = !text.contains("下雨") && !text.contains("下雪") && !text.contains("气温")
                        ? day + "天气怎么样" : day + text;
            }
            EdgeFallback gate = new EdgeFallback(context, text);
            Context dingCtx = context.getApplicationContext();
            // The rewritten question goes to the worker thread, while the gate keeps the original
            // text.
            new Thread(new BackgroundTask(3, q, dingCtx, gate)).start();
            return;
        }
        String learned = null;
        // Excluded sentences skip the learned lookup. For a hit, entry 1 is spoken, and entries 0
        // and 2 only appear in the log.
        if (!LearnController.isExcluded(text)) {
            String[] hit = LearnController.lookup(context, text);
            if (hit != null) {
                Log.i("XpDoubao", "learn hit " + text + " ← " + hit[0] + "（" + hit[2] + "）");
                learned = hit[1];
            }
        }
        if (learned != null) {
            ToastHelper.show(context, "听到：" + text + "\n答：" + truncate(learned), 8000L);
            speakReply(context, learned, continueAction);
            return;
        }
        // 车况类问句交给原车播报
        String cardKey = null;
        String trimmed = text.trim();
        // Car-data matching is attempted only for sentences that contain a question marker. The
        // first group with any keyword in the sentence wins, and its first entry becomes the key.
        if (trimmed.length() > 0
                && (trimmed.contains("多少") || trimmed.contains("多远") || trimmed.contains("吗")
                || trimmed.contains("呢") || trimmed.contains("什么") || trimmed.contains("怎样")
                || trimmed.contains("咋样") || trimmed.contains("正常") || trimmed.contains("有没")
                || trimmed.contains("查"))) {
            String[][] cardGroups = ApiClient.carDataKeywords;
            outer:
            for (int g = 0; g < cardGroups.length; g++) {
                for (int k = 0; k < cardGroups[g].length; k++) {
                    if (trimmed.contains(cardGroups[g][k])) { cardKey = cardGroups[g][0]; break outer; }
                }
            }
        }
        if (cardKey != null) {
            Log.i("XpDoubao", "voice cardata 交给原车回答：" + cardKey);
            ToastHelper.show(context, "听到：" + text + "\n这项由车机实时计算，交给原车播报", 6000L);
            // Continuous mode ends and the takeover is released so the stock system can answer.
            continuousMode = false;
            restoreXiaoLing();
            LyricsSource lm = new LyricsSource(2);
            String cmd = ApiClient.buildCommand("vehicleInfo", cardKey, null);
            // If sending fails, the query is settled at once with null. Otherwise the key and
            // callback are stored and a check is posted 1200 ms later.
            if (!ApiClient.send(context, cmd)) LyricsSource.logSettlement(cardKey, null);
            else {
                ApiClient.pendingCarDataKey = cardKey;
                ApiClient.pendingCarDataCallback = lm;
                ApiClient.getHandler().postDelayed(new TaskRunnable2(0), 1200L);
                LogUtil.logAppended(new StringBuilder("cardata 查询 ").append(cardKey),
                        "（等 1200ms 内的 tojourney 广播）", "XpDoubao");
            }
            return;
        }
        // 收集车机自带功能的候选名称，交给模型从中选择
        String heard = VoiceHelper.normalizeKey(text);
        List<OemEntry> cands;
        if (heard.length() == 0) {
            cands = new ArrayList<OemEntry>();
        } else {
            LinkedHashMap<String, OemEntry> seen = new LinkedHashMap<String, OemEntry>();
            // 按字序匹配短语，允许字间有少量间隙
            String[][] idioms = ApiClient.oemPhrases;
            for (int j = 0; j < idioms.length; j++) {
                String ik = VoiceHelper.normalizeKey(idioms[j][0]);
                if (ik.length() < 2) continue;
                int gapBudget = ik.length() + 3;
                scan:
                for (int hp = 0; hp < heard.length(); hp++) {
                    if (heard.charAt(hp) != ik.charAt(0)) continue;
                    int pos = hp;
                    for (int k = 1; k < ik.length(); k++) {
                        pos = heard.indexOf(ik.charAt(k), pos + 1);
                        if (pos < 0 || pos - hp >= gapBudget) continue scan;
                    }
                    OemEntry face = VoiceHelper.findOemEntry(idioms[j][1], 1.0);
                    if (face != null) {
                        OemEntry cur = seen.get(face.name);
                        // Duplicates are merged by name, keeping the higher score.
                        if (cur == null || face.score > cur.score) seen.put(face.name, face);
                    }
                    break;
                }
            }
            // 别名：整体包含得 0.95，否则按双字片段命中比例打分
            String[][] al = ApiClient.oemAliases;
            for (int j = 0; j < al.length; j++) {
                String alias = VoiceHelper.normalizeKey(al[j][1]);
                double score = alias.length() >= 2 && heard.contains(alias) ? 0.95 : 0.0;
                if (score == 0.0 && heard.length() >= 2 && alias.length() >= 2) {
                    int hits = 0, total = 0;
                    for (int k = 0; k + 2 <= alias.length(); k++) {
                        total++;
                        if (heard.contains(alias.substring(k, k + 2))) hits++;
                    }
                    if (total > 0) score = hits / (double) total;
                }
                if (score < 0.5) continue;
                OemEntry face = VoiceHelper.findOemEntry(al[j][1], score);
                if (face != null) {
                    OemEntry cur = seen.get(face.name);
                    if (cur == null || face.score > cur.score) seen.put(face.name, face);
                }
            }
            cands = new ArrayList<OemEntry>(seen.values());
            // After sorting, at most 12 candidates are kept.
            Collections.sort(cands, new BoundsComparator(4));
            if (cands.size() > 12) cands = cands.subList(0, 12);
        }
        String oemWhitelist = null;
        if (!cands.isEmpty()) {
            StringBuilder wl = new StringBuilder();
            // Names are joined with "、". oemWhitelist stays null when there are no candidates.
            for (int wi = 0; wi < cands.size(); wi++) wl.append(wi > 0 ? "、" : "").append(cands.get(wi).name);
            oemWhitelist = wl.toString();
        }
        askOemFeatureChoice(context, text, oemWhitelist);
    }

    /**
     * The feature list and its answer format are added to the prompt only when the whitelist is
     * non-empty; otherwise the plain prompt is sent.
     */
    public static void askOemFeatureChoice(Context context, String text, String whitelist) {
        EdgeFallback gate = new EdgeFallback(context, text);
        String prompt = AiAssistant.buildPrompt(context, text);
        if (whitelist != null && whitelist.length() > 0) {
            prompt += "\n车机自己还认这些功能（只能原样选其中一个，禁止改字、禁止自造）：" + whitelist
                    + "\n用户要的正是其中之一 → 输出 \"OEM:功能名|OPEN\"，关闭 |CLOSE，设置 |SET；不是其中之一 → 照旧走 CMD/ANS/CHAT，不要硬选。";
        }
        AiAssistant.ask(gate, context, prompt, text);
    }

    /**
     * Null becomes "". Text over 80 characters is cut to its first 80 followed by "…", so 100
     * characters become 81.
     */
    public static String truncate(String text) {
        if (text == null) return "";
        return text.length() > 80 ? text.substring(0, 80) + "…" : text;
    }

    /**
     * Repeated calls are harmless: after the first, the flag is false and the method returns at
     * once.
     */
    public static void restoreXiaoLing() {
        if (!voiceArmed) return;
        voiceArmed = false;
        Log.i("XpDoubao", "voice 接管结束，小零恢复");
    }

}
