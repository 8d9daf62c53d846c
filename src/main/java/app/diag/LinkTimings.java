/*
 * Keeps the latest duration for each name in an ordered in-memory map. When an application context
 * has been set, each new value is also queued for a single background thread that appends it to a
 * file. toJsonArray exports the map. DiagTask reads the file back into the map without replacing
 * names already present. The generation counter lets queued writes be discarded.
 */
package app.diag;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import app.aircon.ui.NamedThreadFactory;
import app.launcher.LogUtil;

/**
 * 外连耗时记录：内存中保存各项耗时，并在后台追加写入 link_timings.txt。
 */
public abstract class LinkTimings {
    /**
     * Keeps insertion order and is guarded by synchronizing on the map itself. Writing an existing
     * name replaces its value but keeps its first position.
     */
    public static final LinkedHashMap<String, Long> TIMINGS = new LinkedHashMap<String, Long>();
    public static final AtomicLong generation = new AtomicLong(0L);
    public static volatile Context appContext;
    /**
     * One thread runs the writes in the order they were queued, so lines reach the file in record
     * order.
     */
    public static final ExecutorService writer = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));

    public static void record(String name, long ms) {
        // Null or empty names are ignored and are neither stored nor written.
        if (name == null || name.isEmpty()) return;
        try {
            synchronized (TIMINGS) {
                TIMINGS.put(name, ms);
            }
            Context a = appContext;
            // Without appContext the value stays only in memory.
            if (a == null) return;
            // The generation is captured now, and TimingWriter compares it with the current value
            // when it runs.
            writer.execute(new TimingWriter(generation.get(), a.getApplicationContext(), name, ms));
        } catch (Throwable e) {
            LogUtil.logError(e, new StringBuilder("\u8017\u65f6\u8bb0\u5f55\u5931\u8d25: "), "XpTiming");
        }
    }

    /** 把已记录的耗时转为 [{name, ms}] 数组。 */
    public static JSONArray toJsonArray() {
        // Each entry becomes one object, so boot=120 gives {"name":"boot","ms":120}. Any error
        // returns the entries added so far.
        JSONArray arr = new JSONArray();
        try {
            synchronized (TIMINGS) {
                for (java.util.Map.Entry<String, Long> e : TIMINGS.entrySet()) {
                    JSONObject t = new JSONObject();
                    t.put("name", e.getKey());
                    t.put("ms", e.getValue().longValue());
                    arr.put(t);
                }
            }
        } catch (Throwable ignored) {}
        return arr;
    }
}
