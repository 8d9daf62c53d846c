/*
 * Turns navigation broadcasts into a NavigationData for the launcher's navigation cards. syncNow
 * registers an EventReceiver for ACTION once per process. handleBroadcast stores each broadcast's
 * extras as text in the shared records list. For guidance or end-of-navigation broadcasts it also
 * sets latest and posts deliver to the main thread. deliver refreshes the island and pushes the
 * same value into every navigation card found among CardHost's tiles; on end that value is null.
 */
package app.navi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import app.aircon.ui.EventReceiver;

import com.welrerio.launcher.navigation.NavigationCardView;

import common.NavigationData;

import island.IslandManager;

import perf.CardHost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 导航同步：收高德车机版的标准广播（AUTONAVI_STANDARD_BROADCAST_SEND），把引导信息
 * （KEY_TYPE 10001：转向图标、下一条路名、本段剩余距离、全程剩余时间）做成 NavigationData 交给桌面的
 * 导航卡片，导航结束（KEY_TYPE 10019 的结束状态）时清掉；每条广播的原文留最近 50 条给诊断页看。
 * 开机尾段 syncNow 注册一次接收器。
 */
public final class NaviSync {
    private static final String TAG = "XpNaviSync";
    static final String ACTION = "AUTONAVI_STANDARD_BROADCAST_SEND";
    static final int MAX_RECORDS = 50;

    public static final NaviSync instance = new NaviSync();
    public static volatile Context appContext;
    public final ArrayList<String> records = new ArrayList<>();
    public volatile NavigationData latest;
    /**
     * Read and set under the instance's monitor, so concurrent syncNow calls register at most one
     * receiver.
     */
    private boolean registered;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 注册导航广播（只一次）。 */
    public static void syncNow(Context context) {
        NaviSync s = instance;
        synchronized (s) {
            // appContext is refreshed on every call, before the registered check, so later calls
            // still replace it.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (s.registered) return;
            s.registered = true;
        }
        // Registration runs outside the lock; the flag is already set, so a racing second caller
        // returns early instead of registering again.
        appContext.registerReceiver(new EventReceiver(s, 7), new IntentFilter(ACTION));
        Log.i(TAG, "导航广播已注册");
    }

    /** 记下原文；引导信息更新导航卡片，导航结束时清掉。 */
    public static void handleBroadcast(NaviSync sync, Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        int type = intent.getIntExtra("KEY_TYPE", -1);
        // Each record starts with the local time and KEY_TYPE, then one line per other extra as
        // key=value.
        StringBuilder sb = new StringBuilder(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()))
                .append(" KEY_TYPE=").append(type);
        if (extras != null) {
            for (String k : extras.keySet()) {
                if (!"KEY_TYPE".equals(k)) sb.append('\n').append(k).append('=').append(extras.get(k));
            }
        }
        synchronized (sync) {
            synchronized (sync.records) {
                // The newest record goes to index 0 and the loop trims from the end, so at most
                // MAX_RECORDS remain and the oldest are dropped first.
                sync.records.add(0, sb.toString());
                while (sync.records.size() > MAX_RECORDS) sync.records.remove(sync.records.size() - 1);
            }
        }
        // 地图状态（KEY_TYPE 10019）：9 结束导航、12 停止模拟导航、2 运行结束，引导作废（交出 null）
        int state = intent.getIntExtra("EXTRA_STATE", -1);
        // For example, type 10019 with state 9 ends guidance, while type 10019 with any other
        // state is only recorded.
        boolean ended = type == 10019 && (state == 9 || state == 12 || state == 2);
        if (type != 10001 && !ended) return;
        NavigationData d = new NavigationData();
        d.turnType = intent.getIntExtra("ICON", 0);
        String road = intent.getStringExtra("NEXT_ROAD_NAME");
        d.roadName = road != null ? road : "";
        String exit = intent.getStringExtra("EXIT_NAME_INFO");
        d.exitName = exit != null ? exit : "";
        d.distance = intent.getIntExtra("SEG_REMAIN_DIS", 0);
        d.duration = intent.getIntExtra("ROUTE_REMAIN_TIME", 0);
        // On end the parsed fields are discarded and null is published, so cards show no guidance.
        final NavigationData shown = ended ? null : d;
        // latest changes at once on the receiving thread; cards change only when the posted
        // deliver runs on the main thread.
        sync.latest = shown;
        sync.mainHandler.post(new Runnable() {
            @Override public void run() {
                deliver(shown);
            }
        });
    }

    /** 灵动岛按它重画；交给卡片带里的导航卡片（null 为没有引导；卡片带没建或没有导航卡时只留在 latest）。 */
    static void deliver(NavigationData d) {
        if (IslandManager.instance != null) IslandManager.instance.refresh();
        CardHost host = CardHost.instance;
        if (host == null) return;
        for (View tile : host.container.tiles) {
            // A tile may wrap the card in a ViewGroup, in which case its first child is checked
            // instead of the tile itself.
            View card = tile instanceof android.view.ViewGroup && ((android.view.ViewGroup) tile).getChildCount() > 0
                    ? ((android.view.ViewGroup) tile).getChildAt(0) : tile;
            if (card instanceof NavigationCardView) ((NavigationCardView) card).setNavigationInfo(d);
        }
    }
}
