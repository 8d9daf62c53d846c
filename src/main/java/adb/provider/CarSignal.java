/*
 * Turns lines from the car-state stream into door and tire updates, and derives whether the car is
 * moving. parseSignal first tries parseDoor, which picks one of four line formats by substring. A
 * door change updates doorStates, notifies AnimationUtil.doorListener and fires matching CarCheck
 * rules on registered listeners. Lines that carry no door change are tried as tire pressure
 * readings for AdbChannelStatus. updateMotionState combines CarStateStore speed and mileage into a
 * moving flag and forces open doors closed while moving. checkSignalFault destroys the stream
 * processes when tire data stops, and startWatchdog hooks all of this up once.
 */
package adb.provider;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.launcher.CarStateStore;
import app.launcher.LogUtil;
import app.split.ScheduledAction;
import app.toast.Camera360;
import app.toast.CarCheck;
import app.toast.SignalListener;
import perf.AdbChannelStatus;
import perf.DialogHelper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;

public abstract class CarSignal {
    /**
     * moving is the last result of updateMotionState. lastMoveTime is an elapsedRealtime deadline
     * before which the car counts as moving. lastSpeed actually stores the last mileage reading,
     * with -1 meaning none seen yet.
     */
    public static volatile boolean moving;
    public static volatile long lastMoveTime;
    public static volatile float lastSpeed = -1f;

    /**
     * Moving persists this long after the last evidence of motion.
     */
    private static final int MOVING_QUIET_MS = 5000;

    /**
     * Tire data older than this counts as a stream fault.
     */
    private static final int SIGNAL_STALE_MS = 90_000;

    public static volatile long lastFaultLogTime;
    /**
     * A fault is logged, and the processes are destroyed, at most once per this interval.
     */
    private static final int FAULT_LOG_REPEAT_MS = 180_000;

    /**
     * Six door slots holding -1 for unknown, 0 for closed and 1 for open, indexed 0..5.
     */
    public static final int[] doorStates = new int[]{-1, -1, -1, -1, -1, -1};
    /**
     * Copy-on-write, so listeners can register or leave while parseSignal iterates.
     */
    public static final CopyOnWriteArrayList<SignalListener> listeners
        = new CopyOnWriteArrayList<>();

    // SOME/IP door event ids are offset by 9123 and map through the door table
    private static int eventDoor(String id) {
        // An unparsable id stays -1 and ends up negative after the offset, giving -1. "9125" maps
        // to slot 2 of eventDoors.
        int event = -1;
        try {
            event = Integer.parseInt(id.trim());
        } catch (Throwable ignored) {
        }
        event -= 9123;
        return event >= 0 && event < 6 ? DoorSignalParser.eventDoors[event] : -1;
    }

    /**
     * Only one format branch runs per line, chosen by the first keyword found in the order
     * checked, and the first recognized door state wins. The result is null when nothing usable is
     * found.
     */
    private static ActionRunnable parseDoor(String line) {
        if (line.isEmpty()) return null;
        if (line.indexOf("node_name") >= 0 || line.indexOf("node-name") >= 0) {
            Matcher full = DoorSignalParser.nodeStatePattern.matcher(line);
            // A complete name-and-state line clears any pending name, so a later text-content line
            // cannot pair with a stale name.
            if (full.find()) {
                int door = DoorSignalParser.doorIndex(full.group(1));
                if (door >= 0) {
                    int state = DoorSignalParser.parseState(full.group(2));
                    synchronized (DoorSignalParser.lock) {
                        DoorSignalParser.pendingNode = null;
                    }
                    // An unrecognized state, where parseState returns a negative value, yields no
                    // action.
                    return state < 0 ? null : new ActionRunnable(door, "Kanzi", state == 1);
                }
            } else {
                // A door name without a state is remembered with its time, for the setTextContent
                // line that follows.
                Matcher nameOnly = DoorSignalParser.nodeNamePattern.matcher(line);
                if (nameOnly.find() && DoorSignalParser.doorIndex(nameOnly.group(1)) >= 0) {
                    String name = nameOnly.group(1);
                    synchronized (DoorSignalParser.lock) {
                        DoorSignalParser.pendingNode = name;
                        DoorSignalParser.pendingNodeTime = System.currentTimeMillis();
                    }
                }
            }
            return null;
        }
        if (line.indexOf("xmlStr") >= 0) {
            Matcher m = DoorSignalParser.xmlStrPattern.matcher(line);
            // Entries for unknown doors, or with an unreadable state, are skipped, and the first
            // usable entry is returned.
            while (m.find()) {
                int door = DoorSignalParser.doorIndex(m.group(1));
                if (door < 0) continue;
                int state = DoorSignalParser.parseState(m.group(2));
                if (state >= 0) return new ActionRunnable(door, "KanziXml", state == 1);
            }
            return null;
        }
        if (line.indexOf("setTextContent") >= 0) {
            Matcher m = DoorSignalParser.textContentPattern.matcher(line);
            if (m.find()) {
                int state = DoorSignalParser.parseState(m.group(1));
                if (state >= 0) {
                    String pending;
                    // A node name only pairs with text content that follows within 500 ms
                    synchronized (DoorSignalParser.lock) {
                        pending = DoorSignalParser.pendingNode;
                        if (pending != null) {
                            DoorSignalParser.pendingNode = null;
                            if (System.currentTimeMillis() - DoorSignalParser.pendingNodeTime > 500L) {
                                pending = null;
                            }
                        }
                    }
                    // An expired or absent name means the state cannot be tied to a door and is
                    // dropped.
                    if (pending != null) {
                        int door = DoorSignalParser.doorIndex(pending);
                        if (door >= 0) return new ActionRunnable(door, "Kanzi", state == 1);
                    }
                }
            }
            return null;
        }
        if (line.indexOf("eventId") >= 0 || line.indexOf("eventid") >= 0) {
            Matcher m = DoorSignalParser.eventIdPattern.matcher(line);
            while (m.find()) {
                int door = eventDoor(m.group(1));
                if (door < 0) continue;
                int state = DoorSignalParser.parseState(m.group(2));
                if (state >= 0) return new ActionRunnable(door, "SomeIP", state == 1);
            }
        }
        return null;
    }

    /**
     * Needs a pressure above 0 and a wheel index of 0..3, otherwise the line is rejected. The
     * temperature is optional and stays -1 when it is absent or unparsable.
     */
    private static CarControlState parseTire(String line) {
        if (line.isEmpty() || line.indexOf("singleTirePress") < 0) return null;
        Matcher press = DoorSignalParser.tirePressPattern.matcher(line);
        if (!press.find()) return null;
        float pressure = -1f;
        try {
            pressure = Float.parseFloat(press.group(1).trim());
        } catch (Throwable ignored) {
        }
        if (pressure <= 0f) return null;
        Matcher index = DoorSignalParser.tireIndexPattern.matcher(line);
        if (!index.find()) return null;
        int idx = -1;
        try {
            idx = Integer.parseInt(index.group(1).trim());
        } catch (Throwable ignored) {
        }
        if (idx < 0 || idx > 3) return null;
        float temperature = -1f;
        Matcher temp = DoorSignalParser.tireTempPattern.matcher(line);
        if (temp.find()) {
            try {
                temperature = Float.parseFloat(temp.group(1).trim());
            } catch (Throwable ignored) {
            }
        }
        return new CarControlState(idx, pressure, temperature);
    }

    /**
     * Used only to decide whether a CMS Door line is logged as unrecognized. It accepts a known
     * door name or event id even when no state could be read.
     */
    private static boolean isKnownDoorLine(String line) {
        if (line.isEmpty()) return false;
        Matcher name = DoorSignalParser.nodeNamePattern.matcher(line);
        if (name.find() && DoorSignalParser.doorIndex(name.group(1)) >= 0) return true;
        Matcher event = DoorSignalParser.eventIdPattern.matcher(line);
        while (event.find()) {
            if (eventDoor(event.group(1)) >= 0) return true;
        }
        return false;
    }

    public static void parseSignal(String line) {
        ActionRunnable action = parseDoor(line);
        if (action != null) {
            // Bounds the index to the six doorStates slots before it is used.
            int idx = action.door >= 0 && action.door <= 5 ? action.door : -1;
            if (idx >= 0) {
                int open = action.open ? 1 : 0;
                // Repeated reports of the same state do nothing, so listeners and logs see only
                // changes.
                if (doorStates[idx] != open) {
                    int prev = doorStates[idx];
                    doorStates[idx] = open;

                    AnimationUtil.doorListener.onDoorChanged(idx, open == 1);
                    LogUtil.logAppended(new StringBuilder("车门 ").append(DoorSignalParser.doorName(idx))
                            .append(open == 1 ? " 开" : " 关").append(" 来源="), action.source, "XpCarSignal");

                    // The first report after startup turns an unknown state into a known one. A
                    // closed door in that case fires no rules, but an open one does.
                    boolean fromUnknown = prev < 0;
                    for (SignalListener entry : listeners) {
                        // Each listener is guarded separately, so one that throws does not stop
                        // the rest. Only rules of type 5 whose whenOpen matches the new state, and
                        // that isApplied accepts, are fired.
                        try {
                            Camera360 listener = entry.target;
                            Context ctx = listener.context;
                            if (!CarCheck.isEnabled(ctx)) continue;
                            if (fromUnknown && open == 0) continue;
                            for (CarCheck rule : CarCheck.getRules()) {
                                if (rule.type != 5) continue;
                                if ((rule.whenOpen ? 1 : 0) != open) continue;
                                if (CarCheck.isApplied(ctx, rule)) {
                                    listener.fire(rule, idx);
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } else {
            CarControlState tire = parseTire(line);
            if (tire != null) {
                int idx = tire.index;
                float p = tire.pressure;
                float t = tire.temperature;
                if (idx >= 0 && idx <= 3 && !(p <= 0f)) {
                    long now = SystemClock.elapsedRealtime();
                    // Locking the tires array makes pressure, temperature and the low flag, which
                    // is set below 180, change together.
                    synchronized (AdbChannelStatus.tires) {
                        DialogHelper slot = AdbChannelStatus.tires[idx];
                        slot.pressure = p;
                        slot.temperature = t;
                        slot.low = (p < 180f);
                    }
                    AdbChannelStatus.tireUpdateTimes[idx] = now;
                    AdbChannelStatus.lastTireTime = now;
                    AdbChannelStatus.tireCount++;
                }
            } else if ((line.indexOf("CMS") >= 0) && (line.indexOf("Door") >= 0) && !isKnownDoorLine(line)) {
                Log.i("XpCarSignal", "未识别的车门行: " + line);
            }
        }
    }

    /**
     * A mileage rise of more than 0.01 counts as movement, while a drop just resyncs. Speed counts
     * only when it was updated less than 4 s ago: above 3 it extends the deadline, and otherwise
     * it clears it. The mileage check runs last and wins, so with a fresh speed of 0 and mileage
     * going from 100.00 to 100.02, the car counts as moving for 5 s. A stale speed leaves the
     * deadline alone.
     */
    public static void updateMotionState() {
        long now = SystemClock.elapsedRealtime();
        float v = CarStateStore.speed;
        long updated = CarStateStore.speedTime;
        boolean advanced = false;
        float mileage = CarStateStore.mileage;
        if (mileage >= 0f) {
            if (lastSpeed < 0f) {
                lastSpeed = mileage;
            } else if (mileage > lastSpeed + 0.01f) {
                lastSpeed = mileage;
                advanced = true;
            } else if (mileage < lastSpeed - 0.01f) {
                lastSpeed = mileage;
            }
        }

        boolean stale = updated == 0L || SystemClock.elapsedRealtime() - updated >= 4000L;

        if (!stale && v > 3f) {
            lastMoveTime = now + MOVING_QUIET_MS;
        } else if (!stale) {
            lastMoveTime = 0L;
        }
        if (advanced) {
            lastMoveTime = now + MOVING_QUIET_MS;
        }

        boolean now_moving = now < lastMoveTime;
        if (now_moving != moving) {
            moving = now_moving;
            Log.i("XpCarSignal", "车辆运动状态=" + now_moving + " 车速=" + v + " 里程=" + mileage);
        }

        // Open doors are forced closed while moving. Only doorListener is told, not the
        // SignalListeners.
        if (now_moving) {
            for (int i = 0; i < 6; i++) {
                if (doorStates[i] == 1) {
                    doorStates[i] = 0;
                    AnimationUtil.doorListener.onDoorChanged(i, false);
                    Log.i("XpCarSignal", "运动自愈：" + DoorSignalParser.doorName(i) + " 判为关闭（车在动）");
                }
            }
        }
    }

    /**
     * With no tire reading ever received, the stream counts as faulty only when
     * CarStateStore.streamReady is false. Otherwise it is faulty once readings are over 90 s old,
     * so readings last seen 100 s ago log "100 秒".
     */
    public static void checkSignalFault() {
        long noTireMs = (AdbChannelStatus.lastTireTime == 0L) ? -1L : SystemClock.elapsedRealtime() - AdbChannelStatus.lastTireTime;
        boolean flowAlive = CarStateStore.streamReady;

        boolean stale = (noTireMs < 0L) ? !flowAlive : (noTireMs > SIGNAL_STALE_MS);
        if (!stale) return;

        long now = SystemClock.elapsedRealtime();
        if (lastFaultLogTime > 0L && now - lastFaultLogTime < FAULT_LOG_REPEAT_MS) return;

        lastFaultLogTime = now;
        String why = (noTireMs < 0L) ? "从未收到胎压"
            : "胎压已停 " + noTireMs / 1000 + " 秒";
        Log.w("XpCarSignal", "车况流异常（" + why + "，流就绪=" + flowAlive + "），自动重连");
        try {
            // Only destroys the two processes and starts nothing new here.
            Process p = CarStateStore.streamProcess;
            if (p != null) {
                try {
                    p.destroy();
                } catch (Throwable ignored) {
                }
            }
            Process jmlink = CarStateStore.linkProcess;
            if (jmlink != null) {
                try {
                    jmlink.destroy();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            LogUtil.logError("自动重连失败: ", e, "XpCarSignal");
        }
    }

    public static volatile boolean watchdogStarted;

    /**
     * Registered once into CarStateStore.signalListeners by startWatchdog.
     */
    public static final DiagReport watchdogTask = new DiagReport(0);

    /**
     * A null context returns without setting the flag, so a later call can still start everything.
     * Registration comes before CarStateStore.start, and the watchdog runs on a daemon thread,
     * which does not keep the process alive.
     */
    public static void startWatchdog(Context context) {
        if (watchdogStarted || context == null) return;
        watchdogStarted = true;
        DiagReport task = watchdogTask;
        if (task != null) {
            CopyOnWriteArrayList storeListeners = CarStateStore.signalListeners;
            if (!storeListeners.contains(task)) {
                storeListeners.add(task);
            }
        }
        CarStateStore.start(context.getApplicationContext());
        Thread t = new Thread(new ScheduledAction(24), "xp-door-watchdog");
        t.setDaemon(true);
        t.start();
        Log.i("XpCarSignal", "车况信号流已挂载");
    }
}
