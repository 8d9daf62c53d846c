/*
 * Receives launcher control broadcasts and routes each one by its action string to a static
 * handler. The handlers run a stored automation rule by id, write island display preferences, open
 * a settings screen, project an app onto another display, switch dashboard mask groups, or go
 * through a large CAR_CONTROL dispatcher keyed by the "what" extra. onReceive swaps in the
 * application context first and wraps every handler in one catch-all, so a failing handler only
 * produces an error log. Several CAR_CONTROL branches hand their work to named threads instead of
 * running it inline, and most branches report their result only through log lines.
 */
package com.welrerio.launcher.system;

import app.toast.Camera360;

import app.split.BackgroundTask2;
import split.ProbeTask;
import app.split.ScheduledAction;
import app.split.SplitLauncher;
import app.split.SplitManager;

import app.adbwifi.ActivityTask;
import app.adbwifi.AdbWifiBootstrap;
import adbwifi.AlbumArtCallback;
import app.adbwifi.DisplayTask;
import adbwifi.LyricsProbeTask;
import adbwifi.NavTask;
import app.adbwifi.ProjectionResultCallback;
import app.adbwifi.VoiceCallback;

import adb.AdbClient;
import adb.AdbHelper;

import adb.provider.CarSignal;
import provider.DoorController;
import provider.DoorProvider;
import adb.provider.DoorSignalParser;

import app.voice.AiAssistant;
import app.voice.ApiClient;
import app.voice.KnowledgeBase;

import app.launcher.CarStateStore;
import app.launcher.LogUtil;
import app.launcher.TaskCard;
import app.launcher.TaskRepository;
import app.launcher.ThemeColors;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityWindowInfo;

import song.SongInfo;
import song.SongStore;

import com.welrerio.launcher.AllAppsActivity;
import com.welrerio.launcher.AppStoreActivity;
import com.welrerio.launcher.DesktopSettingsActivity;
import com.welrerio.launcher.DiagnosticsActivity;
import com.welrerio.launcher.FileManagerActivity;
import com.welrerio.launcher.FloatAmbientActivity;
import com.welrerio.launcher.IslandSettingsActivity;
import com.welrerio.launcher.PermissionCenterActivity;
import com.welrerio.launcher.ProjectionActivity;
import com.welrerio.launcher.SettingsActivity;
import com.welrerio.launcher.ThemeEditorActivity;
import com.welrerio.launcher.ThemeStoreActivity;
import com.welrerio.launcher.WorkLogActivity;
import com.welrerio.launcher.XpSpaceSettingsActivity;
import com.welrerio.launcher.a11y.XpDialogClicker;
import com.welrerio.launcher.lyric.LyricSettingsActivity;
import com.welrerio.launcher.lyrics.DesktopLyricView;
import com.welrerio.launcher.settings.AboutActivity;

import perf.AdbChannelStatus;
import perf.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import media.AlbumArtLoader;
import albumart.MediaRepository;
import albumart.TrackInfo;

import model.PassengerLyricOverlay;

import app.labels.AppManager;
import app.labels.DashMask;

import app.ixrivia.IxriViaManager;

import app.floatwindow.FloatWindowUtils;

import island.IslandManager;
import island.IslandPrefs;

/**
 * Holds no instance state besides the constant tag, so every handler is static and can be called
 * directly with any Context and Intent.
 */
public final class XpControlReceiver extends BroadcastReceiver {

  /**
   * Log tag shared by most handlers; a few branches log under XpDoubao, XpInstall or XpTask
   * instead.
   */
  private static final String TAG = "XpCtl";

  /** 触发一条指定规则（按 id）。只看 id 命中，不看启用位与条件。 */
  public static void runAutomation(Context context, Intent intent) {
    // A null or empty id takes the else branch and only logs a warning; no tasks are loaded then.
    String s = intent.getStringExtra("id");
    if (s != null && s.length() != 0) {
      boolean ran = false;
      try {
        // Initialisation runs before every load here, so this path does not rely on another caller
        // having initialised the repository first.
        TaskRepository.init(context);
        Iterator it = TaskRepository.loadTasks().iterator();
        while (it.hasNext()) {
          TaskCard card = (TaskCard) it.next();
          // Null entries are skipped, and the id is compared with each card's label; thanks to the
          // break only the first matching card runs, so a later card with the same label is never
          // reached.
          if (card != null && s.equals(card.label)) {
            TaskRepository.run(card);
            ran = true;
            break;
          }
        }
      } catch (java.lang.Throwable t) {
        // If run itself throws, ran is still false, so the not-found warning below is logged as
        // well even though the id matched.
        LogUtil.error("AUTOMATION_RUN 执行失败: ", t, TAG);
      }
      if (ran) {
        Log.i(TAG, "AUTOMATION_RUN id=" + s + " → 已执行（只看 id 命中，不看启用位与条件）");
      } else {
        Log.w(TAG, "AUTOMATION_RUN id=" + s + " → 未执行：没有这个 id 的规则（可用 XpTaskEngine.exportJson 核对）");
      }
    } else {
      Log.w(TAG, "AUTOMATION_RUN 缺 extra id（字符串），未执行");
    }
  }

  public static void handleCarControl(final Context context, Intent intent) {
    // what selects the branch; a null or unrecognised value falls through to the final else and
    // only logs.
    String stringExtra = intent.getStringExtra("what");
    Object d = null;
    try {
      // on is read as a raw object so boolean, numeric and string extras are all accepted; a
      // throwable while reading the extras leaves it null, which decodes as off.
      Bundle extras = intent.getExtras();
      if (extras != null) {
        d = extras.get("on");
      }
    } catch (java.lang.Throwable t) {
      d = null;
    }
    boolean on = false;
    // Decoding: a Boolean is used as is; a Number is on when intValue is non-zero, so 2 is on but
    // 0.5 truncates to 0 and is off; a String is trimmed, lowercased and matched against the
    // listed words. Any other type, or a missing extra, is off.
    if (d instanceof Boolean) {
      on = ((Boolean) d).booleanValue();
    } else if (d instanceof Number) {
      on = (((Number) d).intValue() != 0 ? true : false);
    } else if (d instanceof String) {
      String lowerCase = ((String) d).trim().toLowerCase();
      boolean saysOn =
          lowerCase.equals("true")
              || lowerCase.equals("1")
              || lowerCase.equals("on")
              || lowerCase.equals("yes")
              || lowerCase.equals("开")
              || lowerCase.equals("开启");
      if (saysOn || lowerCase.equals("打开")) {
        on = true;
      }
    }
    // The sent flag in these logs only means sendBroadcast returned without throwing, not that
    // anything acted on the request.
    if ("window".equals(stringExtra)) {
      Log.i(
          TAG,
          "CAR_CONTROL what=window on="
              + on
              + " → com.leapmotor.speech.tocarcontrol type=WINDOW_LOCK state="
              + (on ? 1 : 0)
              + " sent="
              + sendCarControl(context, "WINDOW_LOCK", on));
      return;
    } else if ("child".equals(stringExtra)) {
      // The child lock takes two routes: the strCarChildLock global setting and a CHILD_LOCK
      // broadcast. The broadcast goes out even when the setting write fails, because it is sent
      // inside the first log call, which runs before b is checked.
      boolean b = false;
      String str = "";
      try {
        // putString throws a SecurityException when the app lacks permission to write global
        // settings; the message is kept in str for the warning below and b stays false.
        b = Settings.Global.putString(context.getContentResolver(), "strCarChildLock", on ? "1" : "0");
      } catch (java.lang.Throwable e) {
        str = " 异常=" + e;
      }
      Log.i(
          TAG,
          "CAR_CONTROL what=child on="
              + on
              + " → Settings.Global strCarChildLock="
              + (on ? "1" : "0")
              + " ok="
              + b
              + " 广播 type=CHILD_LOCK state="
              + (on ? 1 : 0)
              + " sent="
              + sendCarControl(context, "CHILD_LOCK", on));
      // A successful write returns here; only a false result or an exception reaches the warning.
      if (b) {
        return;
      }
      Log.w(
          TAG,
          "CAR_CONTROL what=child 写 Settings.Global strCarChildLock 失败（需要 WRITE_SECURE_SETTINGS，检查 pm grant / 授权自愈）"
              + str);
      return;
    } else if ("pedestrian".equals(stringExtra)) {
      Log.i(
          TAG,
          "CAR_CONTROL what=pedestrian on="
              + on
              + " → com.leapmotor.speech.tocarcontrol type=PEDESTRIANS_ALERT state="
              + (on ? 1 : 0)
              + " sent="
              + sendCarControl(context, "PEDESTRIANS_ALERT", on));
      return;
    } else if ("lamp".equals(stringExtra)) {
      // The type extra is passed through unchecked, possibly null, with state 1 or 0; the logged
      // value is whatever setLightState returns.
      String type = intent.getStringExtra("type");
      Log.i(
          TAG,
          "CAR_CONTROL what=lamp type="
              + type
              + " state="
              + (on ? 1 : 0)
              + " sent="
              + ApiClient.setLightState(context, type, on ? 1 : 0));
      return;
    } else if ("split".equals(stringExtra)) {
      // split changes nothing; it only logs the clicker's status text.
      String c = XpDialogClicker.getStatus();
      Log.i(TAG, "CAR_CONTROL what=split → " + c);
      return;
    } else {
      // policy skips this whole chain and reaches the background task after it; every other value
      // returns from inside the chain before that point.
      if (!"policy".equals(stringExtra)) {
        if ("radio".equals(stringExtra)) {
          String action = intent.getStringExtra("action");
          String station = intent.getStringExtra("station");
          // The radio action defaults to play when absent, and station may be null. The task gets
          // the application context plus the original intent and runs on thread xp-radio.
          new Thread(
                  new ActivityTask(context.getApplicationContext(), action != null
                  ? action
                  : "play", intent, station),
                  "xp-radio")
              .start();
          return;
        } else if ("nav".equals(stringExtra)) {
          // dest and pick are passed to NavTask as read, nulls included.
          final String dest = intent.getStringExtra("dest");
          final String pick = intent.getStringExtra("pick");
          final Context applicationContext = context.getApplicationContext();
          new Thread(
                  new NavTask(
                      pick, applicationContext, dest),
                  "xp-nav")
              .start();
          return;
        } else {
          if ("ask".equals(stringExtra)) {
            String question = intent.getStringExtra("q");
            // A null, empty or whitespace-only question logs a warning and stops. Otherwise the
            // trimmed text is used both to build the prompt and as the plain question.
            if (question != null && question.trim().length() != 0) {
              Context applicationContext = context.getApplicationContext();
              // The static trace flag is set before asking and is not reset anywhere in this
              // class, so it stays on for later calls in this process.
              AiAssistant.traceEnabled = true;
              Log.i(
                  "XpDoubao",
                  LogUtil.concat("CAR_CONTROL ask q=", question, " kb=")
                      .append(KnowledgeBase.getStatusText(applicationContext))
                      .toString());
              String trim = question.trim();
              AiAssistant.ask(
                  new VoiceCallback(applicationContext, 0),
                  applicationContext,
                  AiAssistant.buildPrompt(applicationContext, trim),
                  trim);
              return;
            }
            Log.w(TAG, "CAR_CONTROL what=ask 缺 q");
            return;
          } else if ("adbbootstrap".equals(stringExtra)) {
            final Context applicationContext = context.getApplicationContext();
            // The log records whether the auto-bootstrap switch is on, but bootWirelessAdb is
            // called whatever that value is.
            Log.i(
                "XpDoubao",
                "CAR_CONTROL what=adbbootstrap 总闸="
                    + AdbHelper.isAutoBootstrapEnabled(applicationContext)
                    + " → 走开机自举链路");
            AdbWifiBootstrap.bootWirelessAdb(applicationContext, false);
            return;
          } else if ("shot".equals(stringExtra)) {
            new Thread(new ScheduledAction(23), "xp-shot").start();
            return;
          } else if ("cam360".equals(stringExtra)) {
            String mode = intent.getStringExtra("mode");
            // Only mode=close closes the view; any other value, including a missing mode, opens
            // it.
            if ("close".equals(mode)) {
              Log.i(TAG, "CAR_CONTROL what=cam360 → 退出 360");
              Camera360.close(context);
              return;
            } else {
              Log.i(TAG, "CAR_CONTROL what=cam360 → 打开 360");
              Camera360.open(context);
              return;
            }
          } else if ("theme".equals(stringExtra)) {
            Log.i(TAG, "CAR_CONTROL what=theme → 切一次主题");
            // The mode passed depends on isDark: dark gives 1, not dark gives 2.
            ThemeColors.setMode(context, ThemeColors.isDark() ? 1 : 2);
            return;
          } else if ("adbenable".equals(stringExtra)) {
            Log.i(TAG, "CAR_CONTROL what=adbenable → 打开原车 ADB 开关");
            AdbWifiBootstrap.requestAutoGrant(context, true);
            return;
          } else if ("adbprobe".equals(stringExtra)) {
            new Thread(new ProbeTask(context, 1), "xp-adb-probe").start();
            return;
          } else if ("splitdrag".equals(stringExtra)) {
            // The drag defaults to 960,540 → 700,540; y2 defaults to the resolved y1, so omitting
            // y2 gives a horizontal drag at the same height.
            int x1 = intent.getIntExtra("x1", 960);
            int y1 = intent.getIntExtra("y1", 540);
            int x2 = intent.getIntExtra("x2", 700);
            int y2 = intent.getIntExtra("y2", y1);
            Log.i(
                TAG,
                "CAR_CONTROL what=splitdrag "
                    + x1
                    + ","
                    + y1
                    + " -> "
                    + x2
                    + ","
                    + y2);
            boolean dragged = false;
            // Gestures need the connected accessibility service instance; when it is null the drag
            // is skipped and ok=false is logged.
            AccessibilityService service = XpDialogClicker.instance;
            if (service == null) {
              Log.w("XpInstall", "无障碍服务未连接，无法拖动");
            } else {
              try {
                // 从 (x1,y1) 直线拖到 (x2,y2)，时长 800ms
                Path path = new Path();
                path.moveTo(x1, y1);
                path.lineTo(x2, y2);
                GestureDescription.StrokeDescription stroke =
                    new GestureDescription.StrokeDescription(path, 0L, Math.max(60L, 800L));
                // dispatchGesture returns whether the gesture was accepted for dispatch; with no
                // callback passed, completion or cancellation is not reported.
                dragged =
                    service.dispatchGesture(
                        new GestureDescription.Builder().addStroke(stroke).build(), null, null);
              } catch (java.lang.Throwable e) {
                LogUtil.error("拖动失败: ", e, "XpInstall");
              }
            }
            Log.i(TAG, "CAR_CONTROL splitdrag ok=" + dragged);
            return;
          } else if ("splitopen".equals(stringExtra)) {
            Log.i(TAG, "CAR_CONTROL what=splitopen → 开分屏");
            SplitManager.startRememberedSplit(context);
            return;
          } else if ("splitexit".equals(stringExtra)) {
            Log.i(TAG, "CAR_CONTROL what=splitexit → 退出分屏");
            SplitManager.stopSplit(context);
            return;
          } else if ("splitpair".equals(stringExtra)) {
            String pkgs = intent.getStringExtra("pkgs");
            // pkgs is a comma-separated list; a missing or blank value stops here with a warning.
            if (pkgs == null || pkgs.trim().length() == 0) {
              Log.w(TAG, "CAR_CONTROL what=splitpair 缺少 pkgs=a,b");
              return;
            }
            // Splitting on commas turns pkgs=a,b into [a, b]; when labels is absent, the package
            // list doubles as the label list.
            List pkgList = Arrays.asList(pkgs.split(","));
            String labels = intent.getStringExtra("labels");
            List labelList = labels == null ? pkgList : Arrays.asList(labels.split(","));
            Log.i(TAG, "CAR_CONTROL what=splitpair " + pkgList);
            SplitLauncher.startSplit(context, pkgList, labelList);
            return;
          } else if ("weather".equals(stringExtra)) {
            new Thread(new ProbeTask(context, 2), "xp-weather-probe").start();
            return;
          } else if ("tire".equals(stringExtra)) {
            // Builds a multi-line report of channel status, stream readiness, sample count, one
            // line per wheel and a closing status line, then writes it as a single log entry.
            StringBuilder sb = new StringBuilder("CAR_CONTROL tire hint=");
            sb.append(AdbChannelStatus.describe());
            sb.append(" | ");
            StringBuilder tireText = new StringBuilder("通道：桌面常驻 logcat 流（CarControl / zza）\n日志流：");
            int[] doorStates = CarSignal.doorStates;
            StringBuilder tireLines =
                tireText.append(CarStateStore.streamReady ? "已就绪" : "未就绪");
            tireLines.append("\n采样条数：");
            tireLines.append(AdbChannelStatus.tireCount);
            tireLines.append('\n');
            long elapsedRealtime = SystemClock.elapsedRealtime();
            String[] strArr = {
              "左前", "右前", "左后", "右后"
            };
            // Wheels are indexed 0 to 3 in the order of strArr, so AdbChannelStatus.tires and
            // tireUpdateTimes need at least four entries and each tires entry must be non-null.
            for (int i = 0; i < 4; i++) {
              DialogHelper tirePressure = AdbChannelStatus.tires[i];
              tireLines.append(strArr[i]);
              tireLines.append("：");
              // A pressure of zero or below counts as no reading and prints --. Temperature prints
              // only when above -50. Example: pressure 231.6 and temperature 28.4 print 232 kPa /
              // 28 °C, while a temperature of -60 prints -- °C.
              if (tirePressure.pressure > 0.0f) {
                tireLines.append(Math.round(tirePressure.pressure));
                tireLines.append(" kPa / ");
                tireLines.append(tirePressure.temperature > -50.0f ? (Object) Math.round(tirePressure.temperature) : "--");
                tireLines.append(" °C");
              } else {
                tireLines.append("--");
              }
              // An update time of zero means the wheel never reported, so no age is shown.
              // Otherwise the age is elapsedRealtime minus the stored time, so stored times must
              // come from the same clock.
              if (AdbChannelStatus.tireUpdateTimes[i] > 0) {
                tireLines.append("（");
                tireLines.append(AdbChannelStatus.formatAge(elapsedRealtime - AdbChannelStatus.tireUpdateTimes[i]));
                tireLines.append("前）");
              }
              tireLines.append('\n');
            }
            // A lastTireTime of zero means nothing has reported yet, and the hint text is printed
            // instead of an age.
            if (AdbChannelStatus.lastTireTime == 0) {
              tireLines.append("状态：还没收到胎压上报\n（车机要在行驶/上电后才会上报四轮胎压）");
            } else {
              tireLines.append("状态：最近一次");
              tireLines.append(AdbChannelStatus.formatAge(elapsedRealtime - AdbChannelStatus.lastTireTime));
              tireLines.append("前");
            }
            sb.append(tireText.toString());
            Log.i(TAG, sb.toString());
            return;
          } else if ("lyrics".equals(stringExtra)) {
            String title = intent.getStringExtra("title");
            String artist = intent.getStringExtra("artist");
            // dur defaults to 0 when absent; title and artist may be null and are passed on
            // unchanged.
            int duration = intent.getIntExtra("dur", 0);
            Log.i(
                TAG,
                "CAR_CONTROL what=lyrics probe "
                    + artist
                    + " - "
                    + title
                    + " dur="
                    + duration);
            new Thread(
                    new LyricsProbeTask(
                        duration, context, title, artist),
                    "xp-lyrics-probe")
                .start();
            return;
          } else if ("albumart".equals(stringExtra)) {
            String title = intent.getStringExtra("title");
            String artist = intent.getStringExtra("artist");
            int duration = intent.getIntExtra("dur", 0);
            Log.i(
                TAG,
                "CAR_CONTROL what=albumart probe "
                    + artist
                    + " - "
                    + title
                    + " dur="
                    + duration);
            // Unlike lyrics, album art is requested through AlbumArtLoader.load on the calling
            // thread, with no thread created in this method.
            AlbumArtLoader.load(
                context,
                artist,
                title,
                duration,
                null,
                null,
                new AlbumArtCallback());
            return;
          } else if ("metadump".equals(stringExtra)) {
            new Thread(new ProbeTask(context, 3), "xp-metadump").start();
            return;
          } else if ("doordemo".equals(stringExtra)) {
            String state = intent.getStringExtra("state");
            // open defaults to true and alarm to false. They only affect single-door states, since
            // all and none ignore both, although the log still prints them.
            boolean open = intent.getBooleanExtra("open", true);
            boolean alarm = intent.getBooleanExtra("alarm", false);
            DoorController doorController = DoorController.instance;
            if ("all".equals(state)) {
              // Doors are indexed 0 to 5, matching the mapping below: fl, fr, rl, rr, hood, trunk.
              for (int i = 0; i < 6; i++) {
                doorController.setDoorOpen(i, true);
              }
            } else if ("none".equals(state)) {
              for (int i = 0; i < 6; i++) {
                doorController.setDoorOpen(i, false);
              }
            } else {
              int door = -1;
              if (state != null) {
                // Latin names are compared lowercased with Locale.US, so FL also matches. The
                // Chinese aliases are compared with the original string, and only fl, hood and
                // trunk have one.
                String lowerState = state.toLowerCase(Locale.US);
                if ("fl".equals(lowerState) || "左前".equals(state)) {
                  door = 0;
                } else if ("fr".equals(lowerState)) {
                  door = 1;
                } else if ("rl".equals(lowerState)) {
                  door = 2;
                } else if ("rr".equals(lowerState)) {
                  door = 3;
                } else if ("hood".equals(lowerState) || "前舱盖".equals(state)) {
                  door = 4;
                } else if ("trunk".equals(lowerState) || "后备箱".equals(state)) {
                  door = 5;
                }
              }
              // An unknown or missing state leaves door at -1 and returns after a warning, so no
              // door changes.
              if (door < 0) {
                Log.w(
                    TAG,
                    "CAR_CONTROL doordemo state="
                        + state
                        + " 不认识（只认 fl/fr/rl/rr/hood/trunk/all/none）");
                return;
              }
              doorController.setDoorState(door, open, alarm);
            }
            Log.i(
                TAG,
                "CAR_CONTROL doordemo state="
                    + state
                    + " open="
                    + open
                    + " alarm="
                    + alarm);
            return;
          } else if ("doorprobe".equals(stringExtra)) {
            // secs defaults to 60; the probe runs on thread xp-door-probe with the application
            // context when there is one, else with the given context.
            int secs = intent.getIntExtra("secs", 60);
            Log.i(
                TAG,
                "CAR_CONTROL what=doorprobe 观察 "
                    + secs
                    + " 秒，请依次开关各车门/后备箱");
            Uri uri = DoorProvider.uri;
            Context applicationContext =
                context.getApplicationContext() != null ? context.getApplicationContext() : context;
            new Thread(new DisplayTask(applicationContext, secs, 2), "xp-door-probe")
                .start();
            return;
          } else if ("doorstate".equals(stringExtra)) {
            StringBuilder logLine = new StringBuilder("CAR_CONTROL doorstate: ");
            int[] doorStates = CarSignal.doorStates;
            StringBuilder doorText = new StringBuilder("运动=");
            doorText.append(CarSignal.moving);
            doorText.append(" 车速=");
            doorText.append(CarStateStore.speed);
            doorText.append(" 里程=");
            doorText.append(CarStateStore.mileage);
            doorText.append(" 流就绪=");
            doorText.append(CarStateStore.streamReady);
            doorText.append('\n');
            // Each of the six door states prints as 开 for 1, 关 for 0 and ? for any other value.
            for (int i = 0; i < 6; i++) {
              doorText.append(DoorSignalParser.doorName(i));
              doorText.append('=');
              doorText.append(CarSignal.doorStates[i] == 1
                  ? "开"
                  : CarSignal.doorStates[i] == 0 ? "关" : "?");
              doorText.append(' ');
            }
            // Newlines are replaced by spaces so the whole report fits on one log line.
            logLine.append(doorText.toString().replace('\n', ' '));
            Log.i(TAG, logLine.toString());
            return;
          } else if ("carlogreconnect".equals(stringExtra)) {
            // Destroys the stream and link processes when they are set, and ignores errors from
            // destroy. Restarting them is not done here.
            Process process = CarStateStore.streamProcess;
            if (process != null) {
              try {
                process.destroy();
              } catch (java.lang.Throwable th) {
              }
            }
            Process linkProcess = CarStateStore.linkProcess;
            if (linkProcess != null) {
              try {
                linkProcess.destroy();
              } catch (java.lang.Throwable th2) {
              }
            }
            Log.i(
                TAG,
                "CAR_CONTROL what=carlogreconnect 已掐掉车况日志流，常驻循环将重拉");
            return;
          } else if ("status".equals(stringExtra)) {
            new Thread(new ProbeTask(context, 4), "xp-status").start();
            return;
          } else if ("lyricbad".equals(stringExtra)) {
            new Thread(new ProbeTask(context, 5), "xp-lyric-bad").start();
            return;
          } else if ("lyricsync".equals(stringExtra)) {
            // Logs the computed playback position with the track's duration, playing flag and
            // title, next to the lines the desktop and passenger lyric views currently show, so
            // the three can be compared.
            TrackInfo trackInfo = MediaRepository.getInstance(context).track;
            Log.i(
                TAG,
                "lyricsync pos="
                    + MediaRepository.computePosition(trackInfo)
                    + "ms dur="
                    + trackInfo.duration
                    + " playing="
                    + trackInfo.isPlaying
                    + " title="
                    + trackInfo.title
                    + " 中控「"
                    + DesktopLyricView.centerLabel
                    + "」 副驾「"
                    + PassengerLyricOverlay.sCurrentLine
                    + "」");
            return;
          } else if ("passlyric".equals(stringExtra)) {
            // Uses the same decoded on value as the other toggles.
            PassengerLyricOverlay.setEnabled(context, on);
            Log.i(
                TAG,
                "CAR_CONTROL what=passlyric on="
                    + on
                    + " 状态="
                    + PassengerLyricOverlay.getStatusText(context));
            return;
          } else if ("mask".equals(stringExtra)) {
            // only=true writes dash_mask_only, then attaches the mask when on or refreshes it when
            // off. only=false writes dash_mask_enabled and always refreshes. The log reads both
            // flags back, with defaults of true for enabled and false for only.
            boolean only = intent.getBooleanExtra("only", false);
            if (only) {
              DashMask.getMaskPrefs(context).edit().putBoolean("dash_mask_only", on).apply();
              if (on) {
                DashMask.attachMaskOnMain(context, "");
              } else {
                DashMask.refreshMaskOnMain(context);
              }
            } else {
              DashMask.getMaskPrefs(context).edit().putBoolean("dash_mask_enabled", on).apply();
              DashMask.refreshMaskOnMain(context);
            }
            Log.i(
                TAG,
                "CAR_CONTROL what=mask on="
                    + on
                    + " only="
                    + only
                    + " enabled="
                    + DashMask.getMaskPrefs(context).getBoolean("dash_mask_enabled", true)
                    + " style="
                    + DashMask.getMaskStyle(context)
                    + " onlyMask="
                    + context
                        .getApplicationContext()
                        .getSharedPreferences("dash_mask_prefs", Context.MODE_PRIVATE)
                        .getBoolean("dash_mask_only", false));
            return;
          } else if ("tasks".equals(stringExtra)) {
            // Card fields are printed under rule names: label as id, title as name, visible as on,
            // content as trigger and description as arg.
            ArrayList h = TaskRepository.loadTasks();
            Log.i("XpTask", "=== 任务诊断 共 " + h.size() + " 条 ===");
            Iterator it =
                h.iterator();
            while (it.hasNext()) {
              TaskCard automationCard = (TaskCard) it.next();
              Log.i(
                  "XpTask",
                  "rule id="
                      + automationCard.label
                      + " name="
                      + automationCard.title
                      + " on="
                      + automationCard.visible
                      + " trigger="
                      + automationCard.content
                      + " arg="
                      + automationCard.description
                      + " conds="
                      + automationCard.entries
                      + " actions="
                      + automationCard.actions);
            }
            Log.i("XpTask", "=== 任务诊断结束 ===");
            return;
          } else if ("ixrivia".equals(stringExtra)) {
            // display defaults to 1. The application context is stored on IxriViaManager before
            // handleBackPress is called; with a null context the call is skipped, but the log
            // still reports it as triggered.
            int display = intent.getIntExtra("display", 1);
            int[] slots = IxriViaManager.DISPLAY_IDS;
            if (context != null) {
              IxriViaManager.appContext =
                  context.getApplicationContext() != null ? context.getApplicationContext() : context;
              IxriViaManager.handleBackPress(display);
            }
            Log.i(TAG, "CAR_CONTROL what=ixrivia display=" + display + " 已触发");
            return;
          } else if ("focusdump".equals(stringExtra)) {
            Log.i(
                TAG,
                "focusdump active=" + SongStore.isActive(XpDialogClicker.instance));
            StringBuilder trackerLog = new StringBuilder();
            trackerLog.append("focusdump tracker=\n");
            StringBuilder trackerText = new StringBuilder();
            // The focus snapshot is read under SongStore.lock, and the display keys are copied
            // into a list first, so the loop walks a fixed set of displays while holding the lock.
            synchronized (SongStore.lock) {
              SongInfo songInfo = SongStore.current;
              trackerText.append("focus=");
              trackerText.append(songInfo.packageName);
              trackerText.append('/');
              trackerText.append(songInfo.activityName);
              trackerText.append(" display=");
              trackerText.append(songInfo.displayId);
              trackerText.append(" type=");
              trackerText.append(songInfo.windowType);
              ArrayList arrayList = new ArrayList(SongStore.displays.keySet());
              for (int i = 0; i < arrayList.size(); i++) {
                SongInfo displayInfo = SongStore.displays.get(arrayList.get(i));
                trackerText.append("\n  display ");
                trackerText.append(arrayList.get(i));
                trackerText.append(": ");
                trackerText.append(displayInfo.packageName);
                trackerText.append('/');
                trackerText.append(displayInfo.activityName);
                trackerText.append(" type=");
                trackerText.append(displayInfo.windowType);
              }
            }
            trackerLog.append(trackerText.toString());
            Log.i(TAG, trackerLog.toString());
            StringBuilder windowsLog = new StringBuilder();
            windowsLog.append("focusdump windows=\n");
            XpDialogClicker xpDialogClicker = XpDialogClicker.instance;
            StringBuilder windowsText = new StringBuilder();
            // A null window list prints null; null entries inside the list are skipped.
            List windows = SongStore.getWindows(xpDialogClicker);
            if (windows == null) {
              windowsText.append("null");
            } else {
              for (int i = 0; i < windows.size(); i++) {
                AccessibilityWindowInfo accessibilityWindowInfo =
                    (AccessibilityWindowInfo) windows.get(i);
                if (accessibilityWindowInfo != null) {
                  Rect rect = new Rect();
                  accessibilityWindowInfo.getBoundsInScreen(rect);
                  windowsText.append("id=");
                  windowsText.append(accessibilityWindowInfo.getId());
                  windowsText.append(" display=");
                  // On API levels without AccessibilityWindowInfo.getDisplayId the call throws,
                  // and -1 is printed instead.
                  int displayId = -1;
                  try {
                    displayId = accessibilityWindowInfo.getDisplayId();
                  } catch (java.lang.Throwable th) {
                  }
                  windowsText.append(displayId);
                  windowsText.append(" type=");
                  windowsText.append(accessibilityWindowInfo.getType());
                  windowsText.append(" focused=");
                  windowsText.append(accessibilityWindowInfo.isFocused());
                  windowsText.append(" pkg=");
                  windowsText.append(SongStore.packageOf(accessibilityWindowInfo));
                  windowsText.append(" bounds=");
                  windowsText.append(rect);
                  windowsText.append('\n');
                }
              }
            }
            windowsLog.append(windowsText.toString());
            Log.i(TAG, windowsLog.toString());
            // The two FloatWindowUtils dumps are logged as separate entries after the tracker and
            // window dumps.
            Log.i(
                TAG,
                "focusdump api=\n" + FloatWindowUtils.dumpMoveTaskApi());
            Log.i(
                TAG, "focusdump tasks=\n" + FloatWindowUtils.dumpRunningTasks(context));
            return;
          } else if ("energy".equals(stringExtra)) {
            // Refreshes the car-state store before reading, then logs the charge value with the
            // cache and snapshot fields and the value@time pairs for the ev3160 and ev3162
            // entries.
            CarStateStore.refreshCarState();
            Log.i(
                TAG,
                "energy soc="
                    + CarStateStore.getSoc()
                    + " 缓存="
                    + CarStateStore.cacheSize
                    + " 静态快照="
                    + CarStateStore.staticSnapshot
                    + " xml="
                    + CarStateStore.xmlPath
                    + "@"
                    + CarStateStore.xmlTime
                    + " ev3160="
                    + CarStateStore.ev3160Value
                    + "@"
                    + CarStateStore.ev3160Time
                    + " ev3162="
                    + CarStateStore.ev3162Value
                    + "@"
                    + CarStateStore.ev3162Time);
            return;
          } else if ("project".equals(stringExtra)) {
            String pkg = intent.getStringExtra("pkg");
            // display defaults to 2 here; a missing or empty pkg stops with a warning before
            // anything is recorded.
            int display = intent.getIntExtra("display", 2);
            if (pkg == null || pkg.length() == 0) {
              Log.w(TAG, "CAR_CONTROL what=project 缺 pkg");
              return;
            }
            project(
                display,
                context,
                pkg,
                "CAR_CONTROL project");
            return;
          } else if ("projectclear".equals(stringExtra)) {
            int display = intent.getIntExtra("display", 2);
            // Clearing stores an empty package with the flag false for that display, then logs
            // what getProjectedPackage reports afterwards.
            AppManager.setProjectedPackage(
                display, context, "", false);
            Log.i(
                TAG,
                "CAR_CONTROL what=projectclear display="
                    + display
                    + " 已清投屏记忆，当前投出="
                    + AppManager.getProjectedPackage(display));
            return;
          } else {
            // A null what also ends here; the decoded on value is logged for context.
            Log.w(
                TAG,
                "CAR_CONTROL what="
                    + stringExtra
                    + " 未知（只认 window/child/pedestrian/split/splitpair/splitopen/splitexit/shot/albumart/lyrics/tire/weather/passlyric/metadump/lyricsync/lyricbad/status/doorprobe/doordemo/mask/project/tasks/cam360/ixrivia） on="
                    + on
                    + "，未执行");
            return;
          }
        }
      }
      // Only what=policy reaches this point; it runs BackgroundTask2 on thread xp-policy with the
      // application context.
      Context applicationContext = context.getApplicationContext();
      new Thread(new BackgroundTask2(applicationContext, 16), "xp-policy")
          .start();
    }
  }

  /**
   * Returns {} when there are no extras or they are empty, else Bundle.toString. A throwable while
   * reading is folded into the text, so error logs can call this without a second try.
   */
  public static String describeExtras(Intent intent) {
    String str;
    try {
      Bundle extras = intent.getExtras();
      str =
          (extras != null && !extras.isEmpty()) ? extras.toString() : "{}";
    } catch (java.lang.Throwable th) {
      str = "{解析失败:" + th + "}";
    }
    return str;
  }

  /**
   * Applies only the extras that are present, so one broadcast can change a single setting and
   * leave the rest. z records whether anything was written, and sb gathers a key=value summary for
   * the final log.
   */
  public static void applyIslandConfig(Context context, Intent intent) {
    boolean booleanExtra;
    float floatExtra;
    StringBuilder sb = new StringBuilder();
    boolean z = false;
    if (intent.hasExtra("enabled")) {
      // Typed extra getters return the default on a type mismatch, so sending enabled as the
      // string "false" reads as true.
      booleanExtra = intent.getBooleanExtra("enabled", true);
      IslandPrefs.setEnabled(context, booleanExtra);
      sb.append(" enabled=").append(booleanExtra);
      z = true;
    }
    String[] panelIds = {"center", "passenger", "cluster"};
    // Each panel id has four optional extras: the bare id toggles the panel, and the ratio_, nav_
    // and lyric_ prefixes set that panel's ratio and its nav and lyric flags. For example,
    // ratio_passenger=0.4 calls setRatio for passenger.
    for (int i = 0; i < 3; i++) {
      String str = panelIds[i];
      if (intent.hasExtra(str)) {
        booleanExtra = intent.getBooleanExtra(str, true);
        IslandPrefs.setPanelEnabled(context, str, booleanExtra);
        sb.append(" ").append(str).append("=").append(booleanExtra);
        z = true;
      }
      String ratioKey = "ratio_" + str;
      if (intent.hasExtra(ratioKey)) {
        // A ratio sent as an int rather than a float reads as the default 0.5. The summary shows
        // the value read back with getRatio, so it reflects what was stored rather than what was
        // sent.
        floatExtra = intent.getFloatExtra(ratioKey, 0.5f);
        IslandPrefs.setRatio(context, str, floatExtra);
        sb.append(" ")
            .append(ratioKey)
            .append("=")
            .append(IslandPrefs.getRatio(context, str));
        z = true;
      }
      String navKey = "nav_" + str;
      if (intent.hasExtra(navKey)) {
        booleanExtra = intent.getBooleanExtra(navKey, true);
        IslandPrefs.setNavEnabled(context, str, booleanExtra);
        sb.append(" ").append(navKey).append("=").append(booleanExtra);
        z = true;
      }
      String lyricKey = "lyric_" + str;
      if (intent.hasExtra(lyricKey)) {
        booleanExtra = intent.getBooleanExtra(lyricKey, true);
        IslandPrefs.setLyricEnabled(context, str, booleanExtra);
        sb.append(" ").append(lyricKey).append("=").append(booleanExtra);
        z = true;
      }
    }
    if (intent.hasExtra("font")) {
      // Font and alpha are logged as read back after setting, like the ratio.
      IslandPrefs.setFontSize(context, intent.getIntExtra("font", 16));
      sb.append(" font=").append(IslandPrefs.getFontSize(context));
      z = true;
    }
    if (intent.hasExtra("alpha")) {
      IslandPrefs.setAlpha(context, intent.getIntExtra("alpha", 92));
      sb.append(" alpha=").append(IslandPrefs.getAlpha(context));
      z = true;
    }
    if (intent.hasExtra("light")) {
      booleanExtra = intent.getBooleanExtra("light", true);
      // light, nav, lyric and lanes are global flags written straight to island preferences under
      // show_ keys, separate from the per-panel nav_ and lyric_ extras above.
      IslandPrefs.getPrefs(context).edit().putBoolean("show_light", booleanExtra).apply();
      sb.append(" light=").append(booleanExtra);
      z = true;
    }
    if (intent.hasExtra("nav")) {
      booleanExtra = intent.getBooleanExtra("nav", true);
      IslandPrefs.getPrefs(context).edit().putBoolean("show_nav", booleanExtra).apply();
      sb.append(" nav=").append(booleanExtra);
      z = true;
    }
    if (intent.hasExtra("lyric")) {
      booleanExtra = intent.getBooleanExtra("lyric", true);
      IslandPrefs.getPrefs(context).edit().putBoolean("show_lyric", booleanExtra).apply();
      sb.append(" lyric=").append(booleanExtra);
      z = true;
    }
    if (intent.hasExtra("lanes")) {
      booleanExtra = intent.getBooleanExtra("lanes", true);
      IslandPrefs.getPrefs(context).edit().putBoolean("show_lanes", booleanExtra).apply();
      sb.append(" lanes=").append(booleanExtra);
      z = true;
    }

    String str;
    // With no recognised extra nothing is written, and the summary shows the current enabled, font
    // and alpha values instead.
    if (!z) {
      sb.append(" enabled=")
          .append(IslandPrefs.getPrefs(context).getBoolean("enabled", true));
      sb.append(" font=").append(IslandPrefs.getFontSize(context));
      sb.append(" alpha=").append(IslandPrefs.getAlpha(context));
      str = "未带已知 extra，只读当前值";
    } else {
      str = "已写入";
    }
    // A running island manager is refreshed. If none is running and enabled is true (also the
    // default when unset), the island is started; otherwise nothing starts.
    IslandManager manager = IslandManager.instance;
    if (manager != null) {
      manager.refresh();
      str = str + " 岛运行中→已刷新";
    } else if (IslandPrefs.getPrefs(context).getBoolean("enabled", true)) {
      IslandManager.start(context);
      str = str + " 岛未运行→已按配置启动";
    } else {
      str = str + " 岛未运行且 enabled=false，桌面起后生效";
    }
    Log.i(TAG, "ISLAND_CONFIG" + sb + " → " + str);
  }

  public static void nextMaskGroup(Context context) {
    try {
      int group = DashMask.getMaskGroup(context);
      String[] groupNames = DashMask.groupNames;
      // Cycles groups 0→1→2→3→0; for example, group 3 gives (3+1)%4 = 0. groupNames needs at least
      // four entries.
      int nxt = (group + 1) % 4;
      DashMask.setMaskGroup(context, nxt);
      Log.i(
          TAG,
          "MASK_GROUP_NEXT " + group + "→" + nxt + "(" + groupNames[nxt] + ") → 已切换");
    } catch (java.lang.Throwable e) {
      Log.e(TAG, "MASK_GROUP_NEXT 失败: " + e, e);
    }
  }

  public static void setMaskGroup(Context context, Intent intent) {
    try {
      // group defaults to 0. The log reads the group back after setting it and indexes groupNames
      // with that stored value; an index outside the array is caught and logged as a failure.
      int intExtra = intent.getIntExtra("group", 0);
      DashMask.setMaskGroup(context, intExtra);
      int group = DashMask.getMaskGroup(context);
      Log.i(
          TAG,
          "MASK_GROUP_SET group="
              + intExtra
              + " → 实际 "
              + group
              + "("
              + DashMask.groupNames[group]
              + ")");
    } catch (java.lang.Throwable e) {
      Log.e(TAG, "MASK_GROUP_SET 失败: " + e, e);
    }
  }

  public static void openSettings(Context context, Intent intent) {
    // Maps page to an activity class and a short label; a missing or unknown page opens the
    // desktop settings activity with a default label, and the log prefix names both the requested
    // page and the chosen class.
    String stringExtra = intent.getStringExtra("page");
    Class<?> cls;
    String str;
    if ("island".equals(stringExtra)) {
      cls = IslandSettingsActivity.class;
      str = "island";
    } else if ("settings".equals(stringExtra)) {
      cls = SettingsActivity.class;
      str = "settings";
    } else if ("float".equals(stringExtra)) {
      cls = FloatAmbientActivity.class;
      str = "float";
    } else if ("about".equals(stringExtra)) {
      cls = AboutActivity.class;
      str = "about";
    } else if ("hub".equals(stringExtra)) {
      cls = DesktopSettingsActivity.class;
      str = "hub";
    } else if ("allapps".equals(stringExtra)) {
      cls = AllAppsActivity.class;
      str = "allapps";
    } else if ("projection".equals(stringExtra)) {
      cls = ProjectionActivity.class;
      str = "projection";
    } else if ("theme".equals(stringExtra)) {
      cls = ThemeStoreActivity.class;
      str = "theme";
    } else if ("store".equals(stringExtra)) {
      cls = AppStoreActivity.class;
      str = "store";
    } else if ("theme_editor".equals(stringExtra)) {
      cls = ThemeEditorActivity.class;
      str = "theme_editor";
    } else if ("lyric".equals(stringExtra)) {
      cls = LyricSettingsActivity.class;
      str = "lyric";
    } else if ("perm".equals(stringExtra)) {
      cls = PermissionCenterActivity.class;
      str = "perm";
    } else if ("diag".equals(stringExtra)) {
      cls = DiagnosticsActivity.class;
      str = "diag";
    } else if ("space".equals(stringExtra)) {
      cls = XpSpaceSettingsActivity.class;
      str = "space";
    } else if ("worklog".equals(stringExtra)) {
      cls = WorkLogActivity.class;
      str = "worklog";
    } else if ("files".equals(stringExtra)) {
      cls = FileManagerActivity.class;
      str = "files";
    } else {
      cls = DesktopSettingsActivity.class;
      str = "默认(桌面设置)";
    }
    String logPrefix = "OPEN_SETTINGS page=" + stringExtra + " → " + cls.getSimpleName();
    try {
      Intent settingsIntent = new Intent(context, cls);
      // NEW_TASK is needed because the context passed in from onReceive is an application context,
      // not an activity.
      settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      String mirror = intent.getStringExtra("mirror");
      // mirror is applied only for the projection page, and it is stored in a static field before
      // the activity starts rather than put into the intent.
      if (mirror != null
          && mirror.length() > 0
          && "projection".equals(str)) {
        ProjectionActivity.mirrorPackage = mirror;
      }
      context.startActivity(settingsIntent);
      Log.i(TAG, logPrefix + "（" + str + "）已启动");
    } catch (java.lang.Throwable e) {
      Log.e(TAG, logPrefix + " 启动失败: " + e, e);
    }
  }

  /**
   * Records the package for display i with the flag true before launching, then hands the launch
   * to AppManager; the launch result is left to a ProjectionResultCallback bound to the same
   * display and package.
   */
  public static void project(int i, Context context, String str, String logPrefix) {
    try {
      AppManager.setProjectedPackage(i, context, str, true);
      Log.i(
          TAG,
          logPrefix
              + " display="
              + i
              + "("
              + AppManager.getSlotName(i)
              + ") pkg="
              + str
              + " → 已下发，结果见下一条 XpCtl");
      AppManager.launchOnDisplay(
          context, i, str, new ProjectionResultCallback(i, str));
    } catch (java.lang.Throwable e) {
      Log.e(TAG, logPrefix + " 投屏异常 display=" + i + " pkg=" + str + " : " + e, e);
    }
  }

  /**
   * Works only on display 2. The package is read before clearRecord so the log can still name it,
   * then the mask is refreshed.
   */
  public static void stopProjection(Context context) {
    try {
      String projectedPackage = AppManager.getProjectedPackage(2);
      AppManager.clearRecord(
          context, "外部广播 PROJECT_STOP", 2);
      DashMask.refreshMaskOnMain(context);
      Log.i(
          TAG,
          "PROJECT_STOP → 已摘仪表遮罩（只摘遮罩、不杀任务） 原投出 pkg="
              + (projectedPackage == null ? "无" : projectedPackage));
    } catch (java.lang.Throwable e) {
      Log.e(TAG, "PROJECT_STOP 失败: " + e, e);
    }
  }

  /**
   * Builds a broadcast with a type extra and a 1/0 state extra. It returns true once sendBroadcast
   * returns, which says nothing about whether any receiver handled it, and false only when
   * building or sending throws.
   */
  public static boolean sendCarControl(Context context, String str, boolean z) {
    try {
      Intent intent = new Intent("com.leapmotor.speech.tocarcontrol");
      intent.putExtra("type", str);
      intent.putExtra("state", z ? 1 : 0);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.sendBroadcast(intent);
      return true;
    } catch (java.lang.Throwable th) {
      Log.e(
          TAG,
          "车控广播失败 type=" + str + " state=" + (z ? 1 : 0) + " : " + th, th);
      return false;
    }
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    if (context != null && intent != null) {
      if (context.getApplicationContext() != null) {
        // The handlers below get the application context when there is one, which is why activity
        // starts there add NEW_TASK.
        context = context.getApplicationContext();
      }
      String action = intent.getAction();
      if (action != null && action.length() != 0) {
        try {
          if ("com.welrerio.AUTOMATION_RUN".equals(action)) {
            runAutomation(context, intent);
          } else if ("com.welrerio.ISLAND_CONFIG".equals(action)) {
            applyIslandConfig(context, intent);
          } else if ("com.welrerio.OPEN_SETTINGS".equals(action)) {
            openSettings(context, intent);
          } else if ("com.welrerio.CAR_CONTROL".equals(action)) {
            handleCarControl(context, intent);
          } else if ("com.welrerio.PROJECT_NAVI".equals(action)) {
            // The three PROJECT_ actions use fixed packages; TVBOX and TVBOX_COPILOT send the same
            // package to displays 2 and 1.
            project(2, context, "com.autonavi.amapauto.lpmt", "PROJECT_NAVI");
          } else if ("com.welrerio.PROJECT_TVBOX".equals(action)) {
            project(2, context, "com.huawei.himovceie", "PROJECT_TVBOX");
          } else if ("com.welrerio.PROJECT_TVBOX_COPILOT".equals(action)) {
            project(1, context, "com.huawei.himovceie", "PROJECT_TVBOX_COPILOT");
          } else if ("com.welrerio.PROJECT_STOP".equals(action)) {
            stopProjection(context);
          } else if ("com.welrerio.MASK_GROUP_NEXT".equals(action)) {
            nextMaskGroup(context);
          } else if ("com.welrerio.MASK_GROUP_SET".equals(action)) {
            setMaskGroup(context, intent);
          } else if ("com.welrerio.launcher.DEBUG_SHOT".equals(action)) {
            // DEBUG_SHOT only logs its scroll extra and its delay extra (default 500); no
            // screenshot is taken here.
            String stringExtra = intent.getStringExtra("scroll");
            long longExtra = intent.getLongExtra("delay", 500L);
            LogUtil.debug(
                new StringBuilder("DEBUG_SHOT scroll=")
                    .append(stringExtra)
                    .append(" delay=")
                    .append(longExtra),
                " → 仅记录：截的是桌面自身窗口并落盘 shot_*.png，静态广播没有窗口可截，不保存文件",
                TAG);
          } else {
            Log.w(
                TAG,
                action + " 不是本接收器的 action，忽略 extras=" + describeExtras(intent));
          }
        } catch (java.lang.Throwable e) {
          // Any throwable from a handler is caught and logged with its extras and is not rethrown
          // from onReceive.
          Log.e(TAG, action + " 处理异常 extras=" + describeExtras(intent) + " : " + e, e);
        }
        return;
      }
      Log.w(TAG, "收到无 action 的广播，忽略");
    }
  }
}
