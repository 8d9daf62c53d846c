package o;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 方控按键映射：key_binding/map 存 JSON {"键码":"动作"}，cache 是 KeyControlService 查键用的内存副本
 * （没绑定的键缓存为 null）。绑定、清空都在 KeyBindings.class 锁下进行。
 */
public final class KeyBindings {

    private static KeyBindings instance;

    public final SharedPreferences prefs;
    public final HashMap<Integer, String> cache = new HashMap<>();

    public KeyBindings(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("key_binding", Context.MODE_PRIVATE);
    }

    public static synchronized KeyBindings get(Context ctx) {
        if (instance == null) instance = new KeyBindings(ctx);
        return instance;
    }

    /** 从存储重读全部映射到 cache，返回它 */
    public HashMap<Integer, String> load() {
        synchronized (KeyBindings.class) {
            cache.clear();
            try {
                JSONObject map = new JSONObject(prefs.getString("map", "{}"));
                for (Iterator<String> it = map.keys(); it.hasNext(); ) {
                    String k = it.next();
                    cache.put(Integer.valueOf(k), map.getString(k));
                }
            } catch (Exception e) {
                Log.w("KeyBinding", "读取映射失败", e);
            }
            return cache;
        }
    }

    /** 把 keyCode 绑定到 action；"none" 解除绑定 */
    public static void bind(Context ctx, String action, int keyCode) {
        KeyBindings kb = get(ctx);
        synchronized (KeyBindings.class) {
            try {
                JSONObject map = new JSONObject(kb.prefs.getString("map", "{}"));
                if (action == null || "none".equals(action)) map.remove(String.valueOf(keyCode));
                else map.put(String.valueOf(keyCode), action);
                kb.prefs.edit().putString("map", map.toString()).apply();
                kb.cache.put(keyCode, action == null || "none".equals(action) ? null : action);
                Log.i("KeyBinding", "按键 " + keyCode + " -> " + action);
            } catch (Exception e) {
                Log.w("KeyBinding", "保存映射失败", e);
            }
        }
    }
}
