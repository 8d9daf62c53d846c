/*
 * An accessibility service that reacts to window-state changes from the two packages in
 * ASSISTANT_PKGS. Unless the change comes within 2 seconds of lastVoiceAt, it records the window
 * class in lastVoiceEvent and posts a DeferredAction 300 ms later carrying KEYCODE_VOICE_ASSIST
 * and that class. confirmKey checks the active window's root first, then every window's root, for
 * either package. inst exposes the connected service to the static screenAction.
 */
package com.welrerio.launcher.xiaoxiao;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import app.toast.DeferredAction;
import app.voice.VoiceHelper;

import java.util.List;

/**
 * 晓晓的无障碍服务：方向盘语音键会拉起原车语音助手（小零）的窗口，这里看到它的窗口出现就
 * 稍等片刻再确认它仍在前台（DeferredAction 2 → confirmKey），确认后当作一次语音键交给晓晓；
 * 也给语音指令提供「回主页」「返回」和读当前窗口节点。
 */
public final class DoubaoA11y extends AccessibilityService {
    private static final String TAG = "XpDoubao";
    /** 原车语音助手的包。 */
    static final String[] ASSISTANT_PKGS = {"com.leapmotor.leapmotoriflyspeechservice", "com.leapmotor.aispeech"};

    /**
     * Set on connect and cleared on destroy only if it still refers to this instance.
     */
    public static volatile DoubaoA11y inst;
    public static volatile long lastVoiceAt;
    public static volatile String lastVoiceEvent = "";

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        inst = this;
        lastVoiceEvent = "无障碍已连上";
        Log.i(TAG, "DoubaoA11y connected");
        VoiceHelper.writeBootTrace(this, "a11y connected");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence pkg = event.getPackageName();
        if (pkg == null || !isAssistant(pkg.toString())) return;
        String cls = event.getClassName() == null ? "" : event.getClassName().toString();
        // 刚接管过（我们关小零时它的窗口也会变），2 秒内的窗口变化不算按键
        if (System.currentTimeMillis() - lastVoiceAt < 2000L) return;
        lastVoiceEvent = "原车助手窗口 " + cls;
        // 窗口刚出来时可能只是一闪（播报、通知），过 300ms 还在前台才算按了语音键
        handler.postDelayed(new DeferredAction(this, KeyEvent.KEYCODE_VOICE_ASSIST, cls, 2), 300L);
    }

    /** 原车助手的窗口此刻仍在前台（活动窗口或可交互窗口之一），才算一次语音键。 */
    public boolean confirmKey(int keyCode) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        // The active window is checked first, and only if it does not belong to either package is
        // the window list scanned.
        if (root != null && root.getPackageName() != null && isAssistant(root.getPackageName().toString())) return true;
        try {
            List<AccessibilityWindowInfo> windows = getWindows();
            for (AccessibilityWindowInfo w : windows) {
                AccessibilityNodeInfo r = w.getRoot();
                if (r != null && r.getPackageName() != null && isAssistant(r.getPackageName().toString())) return true;
            }
        } catch (Throwable t) {
            // Any failure while reading windows is logged, and the method falls through to false.
            Log.w(TAG, "confirmKey windows: " + t);
        }
        Log.i(TAG, "key " + keyCode + " 不确认：原车助手不在前台");
        return false;
    }

    /** "home" 回主页，"back" 返回上一屏；服务没连上返回 false。 */
    public static boolean screenAction(String action) {
        DoubaoA11y s = inst;
        if (s == null) return false;
        // Any action other than "home", including null, performs back.
        return s.performGlobalAction("home".equals(action) ? GLOBAL_ACTION_HOME : GLOBAL_ACTION_BACK);
    }

    static boolean isAssistant(String pkg) {
        // Only an exact package-name match counts.
        for (String p : ASSISTANT_PKGS) if (p.equals(pkg)) return true;
        return false;
    }

    @Override
    public void onInterrupt() {
        Log.i(TAG, "DoubaoA11y interrupt");
    }

    @Override
    public void onDestroy() {
        if (inst == this) inst = null;
        super.onDestroy();
    }
}
