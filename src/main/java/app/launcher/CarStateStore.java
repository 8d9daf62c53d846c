/*
 * Follows the car's logcat in two endless loops and turns matching lines into shared readings.
 * start launches each loop once on a daemon thread. Each loop runs logcat for a fixed tag set,
 * feeds every line to onLine, and restarts two seconds after the stream ends. onLine updates
 * speed, mileage and time-stamped battery sources, notifies the SOC listeners, then passes the raw
 * line to every signal listener. getSoc picks the freshest battery source, and refreshCarState
 * adds one read of a system property.
 */
package app.launcher;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import adb.provider.DoorSignalParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 车况常驻日志流：按 tag 过滤跟读车机 logcat，断流后自动重拉；每一行先取车速、里程和电量，
 * 再交给 signalListeners（车门、胎压等由监听者解析）。电量另有系统属性一路。
 */
public final class CarStateStore {
    private static final String TAG = "XpCarState";

    /** 车速 km/h 和它的时刻（elapsedRealtime，0 为从没收到）；里程 km，-1 为没收到。 */
    public static volatile float speed;
    public static volatile long speedTime;
    public static volatile float mileage = -1f;

    /** 车况流（第一路）正在读行。 */
    public static volatile boolean streamReady;
    /** 第一路：车辆数据 tag；第二路：车控 tag。掐掉进程后常驻循环会重拉。 */
    public static volatile Process streamProcess;
    /**
     * Kept so the current process can be destroyed from elsewhere. readLine then ends, and the
     * loop starts a fresh process after its pause.
     */
    public static volatile Process linkProcess;

    /** 每一行日志都交给这里的监听者。 */
    public static final CopyOnWriteArrayList<Consumer<String>> signalListeners = new CopyOnWriteArrayList<>();
    /** 电量（%）有新值时通知。 */
    public static final CopyOnWriteArrayList<Consumer<Float>> socListeners = new CopyOnWriteArrayList<>();

    /** SOME/IP 事件行：group 1 事件号，group 2 数值。 */
    public static final Pattern eventPattern = DoorSignalParser.eventIdPattern;
    /** setTextContent name=figure text=85.5：group 1 节点名，group 2 文本。 */
    public static final Pattern textPattern = Pattern.compile(
            "setTextContent\\b[^\\n]*?name[\"':=\\s]+(\\w+)[^\\n]*?text[\"':=\\s]+([^\\s,;\"')]+)");
    /**
     * The lookbehind stops the keywords from matching inside longer words such as windspeed.
     * vehicleSpeed=42.5 yields 42.5; a negative capture is later dropped by onLine's >= 0 check.
     */
    public static final Pattern speedPattern = Pattern.compile("(?<![A-Za-z_])(?:vehicleSpeed|VehicleSpeed|speed)[\"':=\\s]+(-?\\d+(?:\\.\\d+)?)");
    /**
     * Same shape as the speed pattern but with no minus sign, so totalMileage: 12345.6 gives
     * 12345.6.
     */
    public static final Pattern mileagePattern = Pattern.compile("(?<![A-Za-z_])(?:totalMileage|mileage|odometer|Mileage)[\"':=\\s]+(\\d+(?:\\.\\d+)?)");

    /** 电量三个来源（-1 为没有）：系统属性或事件 3160、事件 3162、仪表 xml 文本。 */
    public static volatile float socPercent = -1f;
    public static volatile float evPercent = -1f;
    public static volatile float xmlPercent = -1f;
    /**
     * Holds whichever reading arrived last. getSoc uses it only when none of the timed sources
     * holds a value.
     */
    public static volatile float lastSoc = -1f;
    public static volatile long socTime;
    public static volatile long evTime;
    public static volatile long xmlTime;

    /** 调试快照（CAR_CONTROL what=energy）。 */
    public static volatile int cacheSize;
    public static volatile boolean staticSnapshot;
    public static volatile String xmlPath;
    /**
     * Event readings are kept apart from socPercent, which refreshCarState can overwrite from the
     * property.
     */
    public static volatile float ev3160Value = -1f;
    public static volatile long ev3160Time;
    public static volatile float ev3162Value = -1f;
    public static volatile long ev3162Time;

    /**
     * Set once under the class lock in start and never reset, so the loops start at most once per
     * process.
     */
    public static volatile boolean started;

    /**
     * 拉起两路常驻日志流（各一个守护线程），只做一次。车况流看车辆数据 tag，车控流看车门、胎压所在的 tag。
     */
    public static void start(Context context) {
        synchronized (CarStateStore.class) {
            // The check and the set happen under the class lock, so two concurrent callers cannot
            // both start the loops. A null context is refused without setting started.
            if (started || context == null) return;
            started = true;
        }
        Thread stream = new Thread(() -> setTraceFilter("C11CarSomeIp:D C11CarXml:V C11CarConf:D EnergyDataBinder:V UnifiedVehicleDataSvc:D SomeipSub:D C11SmartContrl:D VehicleDataHandler:V SomeIPMileageDatasource:I C11AirConditioner:V", false), "xp-car-stream");
        // Daemon threads, so these endless loops do not keep the process alive on their own.
        stream.setDaemon(true);
        stream.start();
        Thread link = new Thread(() -> setTraceFilter("CarControl:V zza:V", true), "xp-car-link");
        link.setDaemon(true);
        link.start();
        Log.i(TAG, "车况日志流已启动");
    }

    /** 刷新车况快照：确保日志流在跑，并在后台重读一次电量。 */
    public static void refresh(Context context) {
        start(context);
        // Each call starts a new one-shot thread for the property read; the start above does
        // nothing after its first run.
        Thread t = new Thread(CarStateStore::refreshCarState, "xp-car-refresh");
        t.setDaemon(true);
        t.start();
    }

    /** "85.5%" → 85.5；没有数字返回 -1。 */
    public static float parseValue(String text) {
        if (text == null) return -1f;
        // Only the first number in the text counts: "85.5%" gives 85.5, "-3 km" gives -3, and text
        // with no digits gives -1.
        Matcher m = Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(text);
        if (!m.find()) return -1f;
        try {
            return Float.parseFloat(m.group());
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    /**
     * 常驻跟读 logcat（只看 tags），不返回：进程结束或被掐掉后隔 2 秒重拉。
     * second=false 为车况流（streamProcess），true 为车控流（linkProcess）。
     */
    public static void setTraceFilter(String tags, boolean second) {
        // -T 1 begins at the latest buffered line instead of replaying the whole buffer, and -s
        // silences every tag not listed.
        String cmd = "logcat -v brief -T 1 -s " + tags;
        while (true) {
            Process p = null;
            BufferedReader reader = null;
            try {
                p = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
                // Publishes the live process so it can be destroyed from outside.
                if (second) linkProcess = p; else streamProcess = p;
                reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
                String line;
                boolean first = true;
                while ((line = reader.readLine()) != null) {
                    // The ready flag is set on the first line only in the vehicle-data loop; the
                    // control loop has no ready flag.
                    if (first && !second) {
                        streamReady = true;
                        Log.i(TAG, "车况流已就绪: " + tags);
                    }
                    first = false;
                    onLine(line);
                }
            } catch (Throwable t) {
                Log.w(TAG, (second ? "车控流" : "车况流") + "断开: " + t);
            } finally {
                // Because cleanup runs in finally, a thrown error and a normal end both clear
                // ready and destroy the logcat process.
                if (!second) streamReady = false;
                try {
                    if (reader != null) reader.close();
                } catch (Throwable ignored) {
                }
                if (p != null) p.destroy();
            }
            try {
                // The pause stops a failing exec from spinning. An interrupt during the pause ends
                // the loop for good.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** 一行日志：先取车速、里程、电量，再逐个交给监听者（一个出错不影响其他）。 */
    public static void onLine(String line) {
        // One timestamp serves every reading taken from this line.
        long now = SystemClock.elapsedRealtime();
        Matcher s = speedPattern.matcher(line);
        if (s.find()) {
            float v = parseValue(s.group(1));
            if (v >= 0f) {
                speed = v;
                speedTime = now;
            }
        }
        Matcher mi = mileagePattern.matcher(line);
        if (mi.find()) {
            float v = parseValue(mi.group(1));
            if (v >= 0f) mileage = v;
        }
        // The cheap substring test skips the event regex on most lines.
        if (line.indexOf("eventId") >= 0 || line.indexOf("eventid") >= 0) {
            Matcher m = eventPattern.matcher(line);
            while (m.find()) {
                float v = parseValue(m.group(2));
                // Values outside 0 to 100 are skipped, and ids other than 3160 and 3162 continue
                // without notifying. A 3160 event with value 85 sets both ev3160Value and
                // socPercent to 85, stamps them now and notifies.
                if (v < 0f || v > 100f) continue;
                if ("3160".equals(m.group(1))) {
                    ev3160Value = v;
                    ev3160Time = now;
                    socPercent = v;
                    socTime = now;
                } else if ("3162".equals(m.group(1))) {
                    ev3162Value = v;
                    ev3162Time = now;
                    evPercent = v;
                    evTime = now;
                } else {
                    continue;
                }
                notifyPercent(v);
                notifyListeners(v);
            }
        }
        if (line.indexOf("setTextContent") >= 0) {
            Matcher m = textPattern.matcher(line);
            // Only the node named figure, in any letter case, is taken as battery text.
            if (m.find() && "figure".equalsIgnoreCase(m.group(1))) {
                float v = parseValue(m.group(2));
                if (v >= 0f && v <= 100f) {
                    xmlPercent = v;
                    xmlTime = now;
                    xmlPath = m.group(1);
                    notifyPercent(v);
                    notifyListeners(v);
                }
            }
        }
        // Every line reaches the signal listeners, whether or not a reading was found in it.
        for (Consumer<String> l : signalListeners) {
            try {
                l.accept(line);
            } catch (Throwable t) {
                Log.w(TAG, "车况行处理失败: " + t);
            }
        }
    }

    /** 系统属性的浮点值；读不到或不是数字返回 -1。 */
    public static float readPropertyFloat(String key) {
        try {
            // SystemProperties is reached by reflection. A failure, a blank value or a non-number
            // all end in -1.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            String v = (String) sp.getMethod("get", String.class).invoke(null, key);
            if (v == null || v.trim().isEmpty()) return -1f;
            return Float.parseFloat(v.trim());
        } catch (Throwable t) {
            return -1f;
        }
    }

    /** 系统属性里的电量 %（存成 ×100 的值按 100 除）；读不到或越界返回 -1。 */
    public static float readSocProperty() {
        float v = readPropertyFloat("persist.sys.lp.config.SOCValue");
        // Values above 100 are taken as hundredths: 8550 becomes 85.5, while 15000 becomes 150 and
        // is rejected. 100 itself stays 100.
        if (v > 100f) v /= 100f;
        return v >= 0f && v <= 100f ? v : -1f;
    }

    /** 记下最近一次电量读数，不论来源。 */
    public static void notifyPercent(float percent) {
        float old = lastSoc;
        lastSoc = percent;
        // Logs only on a change of at least one point: 85.2 to 85.9 is silent, but 85.2 to 86.3 is
        // logged. The starting -1 makes any first reading of 0 or more log.
        if (Math.abs(old - percent) >= 1f) Log.i(TAG, "电量 " + percent + "%");
    }

    public static void notifyListeners(float percent) {
        // Iterating the copy-on-write list walks a snapshot, so other threads can add or remove
        // listeners meanwhile.
        for (Consumer<Float> l : socListeners) {
            try {
                l.accept(percent);
            } catch (Throwable t) {
                Log.w(TAG, "电量监听失败: " + t);
            }
        }
    }

    /** 最新的电量：三个来源里时间最近的一个，都没有时用 lastSoc。 */
    public static float getSoc() {
        float best = -1f;
        long bestTime = -1L;
        // The strict > means that on equal timestamps the earlier-checked source wins, in the
        // order socPercent, evPercent, xmlPercent. A source at -1 is never chosen. With socPercent
        // 80 at t=1000 and xmlPercent 78 at t=2000, the result is 78.
        if (socPercent >= 0f && socTime > bestTime) { best = socPercent; bestTime = socTime; }
        if (evPercent >= 0f && evTime > bestTime) { best = evPercent; bestTime = evTime; }
        if (xmlPercent >= 0f && xmlTime > bestTime) { best = xmlPercent; bestTime = xmlTime; }
        // With no timed source, lastSoc is returned, which stays -1 until some reading arrives.
        return best >= 0f ? best : lastSoc;
    }

    /** 重读系统属性一次，并统计现有电量来源。 */
    public static void refreshCarState() {
        float soc = readSocProperty();
        // staticSnapshot records whether this read got a value. A failed read leaves the earlier
        // socPercent as it was.
        staticSnapshot = soc >= 0f;
        if (staticSnapshot) {
            socPercent = soc;
            socTime = SystemClock.elapsedRealtime();
            notifyPercent(soc);
            notifyListeners(soc);
        }
        // Counts how many of the three sources currently hold a value, from 0 to 3.
        cacheSize = (socPercent >= 0f ? 1 : 0) + (evPercent >= 0f ? 1 : 0) + (xmlPercent >= 0f ? 1 : 0);
    }
}
