/*
 * Runs one queued action. Type 0 reads the payload as a "PREFIX:args" command and routes it to app
 * launch, seat, massage, lights, 360 camera, pedestrian alert, a raw voice command, a toast or
 * speech. Any other type shows the payload as a freeform notice. Prefixes are tested in order and
 * the first match wins. Every type-0 route uses TaskRepository.appContext, and anything thrown,
 * such as a bad number or a missing field, is caught and logged rather than passed on.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.freeform.FreeformSessions;
import app.toast.Camera360;
import app.voice.ApiClient;
import app.voice.TtsBridge;
import perf.DockState;

public final class VoiceActionTask implements Runnable {
    public final int type;
    public final String payload;

    public VoiceActionTask(int type, String payload) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final void run() {
        String cmd;
        switch (this.type) {
            case 0:
                cmd = this.payload;
                // A null payload does nothing.
                if (cmd == null) return;
                try {
                    if (cmd.startsWith("APP:")) {
                        // Everything after the 4-character "APP:" prefix is the target passed to
                        // IntentHelper. If no launch intent is found, nothing happens.
                        String target = cmd.substring(4);
                        Intent launchIntent = IntentHelper.getLaunchIntent(TaskRepository.appContext, target);
                        if (launchIntent != null) {
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity
                            // from a non-activity Context.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            TaskRepository.appContext.startActivity(launchIntent);
                        }
                        return;
                    }

                    if (cmd.startsWith("SEAT:")) {
                        // "SEAT:1:vent:2" gives seat 1, ventilation and level 2. Any third field
                        // other than "vent" means heating. A missing field throws and is caught
                        // below, while range handling is left to sendSeatCommand.
                        String[] parts = cmd.split(":");
                        int seat = Integer.parseInt(parts[1]);
                        boolean ventilate = "vent".equals(parts[2]);
                        int level = Integer.parseInt(parts[3]);
                        SeatControl.sendSeatCommand(TaskRepository.appContext, seat, ventilate, level);
                        return;
                    }
                    if (cmd.startsWith("MASSAGE:")) {
                        String[] parts = cmd.split(":");
                        int seat = Integer.parseInt(parts[1]);
                        // "MASSAGE:0:1" asks for on, and a missing third field means off. A
                        // command is sent only when the local state differs, so a repeat is a
                        // no-op, and in that case !state equals on.
                        boolean on = parts.length > 2 && "1".equals(parts[2]);
                        if (SeatControl.readMassageState(seat) != on) {
                            SeatControl.setMassage(seat, TaskRepository.appContext, !SeatControl.readMassageState(seat));
                        }
                        return;
                    }
                    if (cmd.startsWith("AMBIENT:")) {
                        // Only the last character counts: a payload ending in "1" opens and
                        // anything else closes.
                        int val = cmd.endsWith("1") ? 1 : 0;
                        Intent intent = new Intent("com.leapmotor.carcontrol.setlamp");
                        intent.putExtra("type", 1);
                        intent.putExtra("value", val);
                        TaskRepository.appContext.sendBroadcast(intent);
                        return;
                    }
                    if (cmd.startsWith("CARLIGHT:")) {
                        // A limit of 3 keeps any colons inside the light name in parts[2].
                        String[] parts = cmd.split(":", 3);
                        if (parts.length < 3) return;
                        // Anything other than "OPEN" in parts[1] means off.
                        int on = "OPEN".equals(parts[1]) ? 1 : 0;
                        String nameZh = parts[2];
                        // Order matters. "后雾灯" is tested before the plain "雾灯", so rear fog maps
                        // to CARLIGHT_REARFOGCTL, while any other fog lamp name maps to null and
                        // is logged as unsupported.
                        String key = (nameZh == null) ? null
                                : nameZh.contains("示廓") ? "CARLIGHT_SHEKUODENG"
                                : nameZh.contains("后雾灯") ? "CARLIGHT_REARFOGCTL"
                                : (nameZh.contains("雾灯")) ? null
                                : (nameZh.contains("近光") || nameZh.contains("大灯")) ? "CARLIGHT_JINGUANG"
                                : null;
                        if (key == null) {
                            Log.w("XpTask", "灯光动作本车没有对应控制: " + cmd);
                        } else if (ApiClient.setLightState(TaskRepository.appContext, key, on)) {
                            Log.i("XpTask", "灯光 " + parts[2] + (on != 0 ? " 开" : " 关") + " → " + key);
                        } else {
                            Log.w("XpTask", "灯光指令没发出去: " + cmd);
                        }
                        return;
                    }
                    if (cmd.startsWith("READINGLIGHT:")) {
                        String[] parts = cmd.split(":", 3);
                        if (parts.length < 3) return;
                        boolean on = "OPEN".equals(parts[1]);
                        if (ApiClient.setReadingLight(TaskRepository.appContext, parts[2], on)) {
                            Log.i("XpTask", "阅读灯 " + parts[2] + (on ? " 开" : " 关"));
                        } else {
                            Log.w("XpTask", "阅读灯指令没发出去: " + cmd);
                        }
                        return;
                    }
                    if (cmd.startsWith("CAM360:")) {
                        // A payload ending in "OPEN" opens the camera; anything else closes it.
                        if (cmd.endsWith("OPEN")) Camera360.open(TaskRepository.appContext);
                        else Camera360.close(TaskRepository.appContext);
                        return;
                    }
                    if (cmd.startsWith("PEDESTRIANS:")) {
                        int on = cmd.endsWith("1") ? 1 : 0;
                        if (ApiClient.setLightState(TaskRepository.appContext, "PEDESTRIANS_ALERT", on)) {
                            Log.i("XpTask", "行人警示音 " + (on != 0 ? "开" : "关"));
                        } else {
                            Log.w("XpTask", "行人警示音指令没发出去: " + cmd);
                        }
                        return;
                    }
                    if (cmd.startsWith("LIGHT_LOW:")) {
                        // Unlike the other light routes, this result is neither checked nor
                        // logged.
                        ApiClient.setLightState(TaskRepository.appContext, "CARLIGHT_JINGUANG", cmd.endsWith("1") ? 1 : 0);
                    } else if (cmd.startsWith("VOICE:")) {
                        // A limit of 4 keeps later colons in parts[3]. parts[1] is the focus (carControl).
                        String[] parts = cmd.split(":", 4);
                        if (parts.length < 4) return;
                        ApiClient.send(TaskRepository.appContext, ApiClient.buildCommand(parts[1], parts[3], parts[2]));
                    } else if (cmd.startsWith("TOAST:")) {
                        // substring(6) drops the 6-character "TOAST:" prefix, just as it drops
                        // "SPEAK:" below. Tasks run on a worker thread, so the toast is posted to the main looper.
                        DockState.showToast(TaskRepository.appContext, cmd.substring(6));
                    } else if (cmd.startsWith("SPEAK:")) {
                        Context context = TaskRepository.appContext;
                        String text = cmd.substring(6);
                        // Blank text is skipped. The remote service is bound before speak is
                        // called, and the text is trimmed.
                        if (context == null || text == null || text.trim().length() == 0) return;
                        TtsBridge.bindRemoteService(context);
                        TtsBridge.speak(context, text.trim(), null);
                    }
                } catch (Throwable e) {
                    Log.w("XpTask", "action fail " + cmd + ": " + e);
                }
                break;
            default:
                // For every type other than 0, the payload is passed to showNotice as it stands,
                // without any parsing.
                FreeformSessions.showNotice(this.payload);
        }
    }
}
