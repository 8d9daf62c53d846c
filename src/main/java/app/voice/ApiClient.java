package app.voice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

/**
 * 车控指令：语义指令经科大讯飞语音服务的 handMessage 广播下发，开关类信号经 tocarcontrol 广播下发。
 */
public final class ApiClient {
    private static final String TAG = "XpApi";
    public static final String SPEECH_PKG = "com.leapmotor.leapmotoriflyspeechservice";

    /** {"focus":focus,"semantic":semantic} */
    public static String buildCommand(String focus, JSONObject semantic) throws org.json.JSONException {
        JSONObject body = new JSONObject();
        body.put("focus", focus);
        body.put("semantic", semantic == null ? new JSONObject() : semantic);
        return body.toString();
    }

    /** 只带名字和动作的语义指令；operation 为空时不带 operation。出错返回 null。 */
    public static String buildCommand(String focus, String name, String operation) {
        try {
            JSONObject sem = new JSONObject();
            sem.put("name", name);
            if (operation != null) sem.put("operation", operation);
            return buildCommand(focus, sem);
        } catch (Throwable t) {
            Log.w(TAG, "组指令失败 " + focus + "/" + name + ": " + t);
            return null;
        }
    }

    /** 分区温度：zone 为 "主驾"/"副驾"，t 为摄氏度。 */
    public static String buildTempCommand(int t, String zone) {
        try {
            JSONObject sem = new JSONObject();
            sem.put("service", "AIR_CONTROL");
            sem.put("operation", "SET");
            sem.put("name", zone + "温度");
            sem.put("nameValue", String.valueOf(t));
            return buildCommand("airControl", sem);
        } catch (Throwable e) {
            Log.w(TAG, "组温度指令失败: " + e);
            return null;
        }
    }

    /**
     * 发一条语义指令。语音服务没装、指令为空或广播失败都返回 false，调用方据此走回退路径。
     */
    public static boolean send(Context ctx, String cmd) {
        if (ctx == null || cmd == null) return false;
        try {
            ctx.getPackageManager().getPackageInfo(SPEECH_PKG, 0);
        } catch (Throwable notInstalled) {
            Log.w(TAG, "语音服务未安装，指令未下发: " + cmd);
            return false;
        }
        try {
            Intent i = new Intent("com.iflytek.autofly.handMessage");
            i.setPackage(SPEECH_PKG);
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            i.putExtra("value", cmd);
            ctx.sendBroadcast(i);
            Log.i(TAG, "车控广播 " + cmd);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "车控广播失败: " + t);
            return false;
        }
    }

    /** 开关类车控信号（灯光、行人警示音等）：type 为信号名，state 1 开 0 关。 */
    public static boolean setLightState(Context ctx, String type, int state) {
        if (ctx == null || type == null) return false;
        try {
            Intent intent = new Intent("com.leapmotor.speech.tocarcontrol");
            intent.putExtra("type", type);
            intent.putExtra("state", state);
            ctx.sendBroadcast(intent);
            Log.i(TAG, "车控信号 type=" + type + " state=" + state);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "车控信号失败 type=" + type + ": " + t);
            return false;
        }
    }

    /** 阅读灯：name 如 "前左阅读灯"。 */
    public static boolean setReadingLight(Context ctx, String name, boolean on) {
        return send(ctx, buildCommand("carControl", name, on ? "OPEN" : "CLOSE"));
    }
}
