/*
 * Runs one of several background jobs chosen by kind and hands results back by posting tasks to
 * handlers. Kind 0 runs a Camera360 rule, 1 resolves a wallpaper page, 2 confirms or drops a
 * voice-key signal, 3 lists audio files under the voice directory, and 4 shows a centred text hint
 * on a given display. Any other kind, including 5 from the window constructor, focuses a freeform
 * task and then sends back. The fields context and payload are untyped, and their roles depend on
 * the constructor: the last two constructors put the Context in payload.
 */
package app.toast;

import adb.AdbHelper;
import adb.AdbProvider;
import adb.provider.AmStackParser;
import app.ixrivia.IxriViaManager;
import app.launcher.LogUtil;
import app.launcher.UiTask;
import app.split.MainTask;
import app.voice.VoiceHelper;
import app.freeform.FreeformSessions;
import app.freeform.FreeformWindowInfo;
import app.freeform.StackTask;

import android.view.Gravity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrerio.launcher.XpSpaceSettingsActivity;
import com.welrerio.launcher.ui.WallpaperPager;
import com.welrerio.launcher.xiaoxiao.DoubaoA11y;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

// 各类后台动作：执行规则、解码壁纸、确认语音键、列出提示音文件、副屏提示条、自由窗口返回
public final class DeferredAction implements Runnable {
  private static final String TAG_360 = "XpSpace";
  /**
   * Selects the branch in run; the last two constructors fix it to 5 and 4, and the first two take
   * it from the caller.
   */
  public final int kind;
  public final Object context;
  public final Object payload;
  /**
   * Reused per kind as a page index, key code, display id or freeform task id; for the freeform
   * case a negative id means look the task up.
   */
  public final int number;

  public DeferredAction(ContextWrapper owner, int number, String name, int kind) {
    this.kind = kind;
    context = owner;
    this.number = number;
    payload = name;
  }

  public DeferredAction(Object owner, Object data, int number, int kind) {
    this.kind = kind;
    context = owner;
    payload = data;
    this.number = number;
  }

  public DeferredAction(int number, Context appContext, FreeformWindowInfo window) {
    this.kind = 5;
    this.number = number;
    payload = appContext;
    context = window;
  }

  public DeferredAction(Context appContext, String text, int number) {
    this.kind = 4;
    payload = appContext;
    this.number = number;
    context = text;
  }

@Override
public final void run() {
  switch (kind) {
    case 0:
      final CarCheck carCheck = (CarCheck) payload;
      // Any failure inside the rule is logged with the rule key and swallowed, so it does not
      // propagate out of run.
      try {
        ((Camera360) context).runRule(carCheck, number);
      } catch (final Throwable t) {
        Log.w(TAG_360, "规则执行失败 " + carCheck.key + ": " + t);
      }
      break;
    case 1:
      final int number = this.number;
      final WallpaperPager wallpaperPager = (WallpaperPager) context;
      final String name = (String) payload;
      Object o = null;
      try {
        // A name is tried first; when it finds no page, index number % 6 and then page 0 are
        // tried, so number 8 falls back to page 2.
        if (name == null) {
          o = WallpaperPager.pageByIndex(wallpaperPager, number);
        } else {
          o = WallpaperPager.pageByName(wallpaperPager, name);
        }
        if (o == null && name != null) {
          o = WallpaperPager.pageByIndex(wallpaperPager, number % 6);
          if (o == null) {
            o = WallpaperPager.pageByIndex(wallpaperPager, 0);
          }
        }
      } catch (final Throwable t2) {
        Log.w("XpWall", "壁纸解码失败 page=" + number + ": " + t2);
      }
      // Posted even when decoding failed or found nothing, so the MainTask receives null in that
      // case.
      wallpaperPager.handler.post(new MainTask(3, this, o, false));
      break;
    case 2:
      final DoubaoA11y doubaoA11y = (DoubaoA11y) context;
      final int keyCode = this.number;
      final String qtiReq = (String) payload;
      // Only a key that confirmKey accepts triggers the voice handler; otherwise the signal is
      // logged and written to the boot trace with the class name held in payload.
      if (!doubaoA11y.confirmKey(keyCode)) {
        Log.i("XpDoubao", "窗口信号丢弃：不算按键 cls=" + qtiReq);
        VoiceHelper.writeBootTrace(doubaoA11y, "win-ignored not-foreground cls=" + qtiReq);
      } else {
        Log.i("XpDoubao", "窗口信号确认按键 cls=" + qtiReq);
        VoiceHelper.onVoiceKey(doubaoA11y, "a11y-state");
      }
      break;
    case 3:
      final int defaultMode = XpSpaceSettingsActivity.DEFAULT_MODE;
      final ArrayList<String> list = new ArrayList<String>();
      final File[] listFiles = new File("/sdcard/welrerio/voice/").listFiles();
      if (listFiles != null) {
        final String[] array = new String[listFiles.length];
        int count = 0;
        // Extensions are compared in lower case, so .MP3 also matches, but the stored and sorted
        // names keep their original case.
        for (final File file : listFiles) {
          if (file != null && file.isFile()) {
            final String lowerCase = file.getName().toLowerCase();
            if (lowerCase.endsWith(".mp3") || lowerCase.endsWith(".wav") || lowerCase.endsWith(".ogg") || lowerCase.endsWith(".m4a") || lowerCase.endsWith(".aac")) {
              array[count++] = file.getName();
            }
          }
        }
        // array was sized for every directory entry; copyOf trims it to the matched count before
        // sorting.
        final String[] copy = Arrays.copyOf(array, count);
        Arrays.sort(copy);
        list.addAll(Arrays.asList(copy));
      }
      ((XpSpaceSettingsActivity) context).mainHandler.post(new UiTask(this, list, 14));
      break;
    case 4:
      try {
        final DisplayManager displayManager = (DisplayManager) ((Context)payload).getSystemService("display");
        Display display = null;
        if (displayManager != null) {
          display = displayManager.getDisplay(this.number);
        }
        // A missing or invalid display falls back to the ordinary toast; so do a missing
        // WindowManager and any exception thrown below.
        if (display == null || !display.isValid()) {
          IxriViaManager.showToast((Context)payload, (String) context);
        } else {
          // The view is built from a context bound to the target display so the overlay is added
          // on that display rather than the default one.
          final Context createDisplayContext = ((Context) payload).createDisplayContext(display);
          final WindowManager windowManager = (WindowManager) createDisplayContext.getSystemService("window");
          if (windowManager == null) {
            IxriViaManager.showToast((Context) payload, (String) context);
          } else {
            final TextView textView = new TextView(createDisplayContext);
            textView.setText((String) context);
            textView.setTextSize(15.0f);
            textView.setTextColor(-1);
            textView.setGravity(Gravity.CENTER);
            final int padH = IxriViaManager.dpToPx(createDisplayContext, 18);
            final int padV = IxriViaManager.dpToPx(createDisplayContext, 12);
            textView.setPadding(padH, padV, padH, padV);
            final GradientDrawable background = new GradientDrawable();
            background.setColor(-654311424);
            background.setCornerRadius((float)IxriViaManager.dpToPx(createDisplayContext, 14));
            textView.setBackground(background);
            // The window wraps its content, is an application overlay, and neither takes focus nor
            // receives touches, so the hint does not block what lies underneath.
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(-2, -2, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            layoutParams.gravity = 17;
            // The lock on IxriViaManager.class keeps the shared hintView and windowManager pair
            // consistent: the previous hint is removed through the manager that added it, errors
            // from that removal are ignored, and the new view and its manager replace them.
            synchronized (IxriViaManager.class) {
              if (IxriViaManager.hintView != null) {
                try {
                  if (IxriViaManager.windowManager != null) {
                    IxriViaManager.windowManager.removeView(IxriViaManager.hintView);
                  }
                } catch (final Throwable t3) {}
              }
              windowManager.addView(textView, layoutParams);
              IxriViaManager.hintView = textView;
              IxriViaManager.windowManager = windowManager;
            }
            // After 2.6 s a UiTask of kind 19 is posted with this same WindowManager and view.
            IxriViaManager.mainHandler.postDelayed(new UiTask(19, windowManager, textView, false), 2600L);
          }
        }
      } catch (final Throwable t4) {
        LogUtil.e("副屏提示条失败: ", t4, "XpIxriVia");
        IxriViaManager.showToast((Context) payload, (String) context);
      }
      break;
    default:
      // A negative task id is resolved by matching the window's package in the text stored for am
      // stack list; if no valid stack task is found the id stays negative and nothing is sent.
      int taskId = this.number;
      final AdbProvider adb = AdbHelper.provider;
      // Without an ADB provider no command can be issued, so the action ends quietly.
      if (adb == null) {
        break;
      }
      if (taskId < 0) {
        final StackTask parseStackList = AmStackParser.findStackTask(adb.getStoredValue((Context) payload, "am stack list"), ((FreeformWindowInfo) context).pkg);
        if (parseStackList != null && parseStackList.valid) {
          taskId = parseStackList.taskId;
        }
      }
      if (taskId >= 0) {
        final String storedValue = adb.getStoredValue((Context) payload, "am task focus " + taskId);
        Log.i("XpFreeform2", "back focus task=" + taskId + " out=" + storedValue);
        // Back (key event 4) is sent only when the focus command produced output, after a 180 ms
        // pause of FreeformSessions.
        if (storedValue != null) {
          FreeformSessions.pause(180L);
          adb.getStoredValue((Context) payload, "input keyevent 4");
        }
      }
  }
}
}
