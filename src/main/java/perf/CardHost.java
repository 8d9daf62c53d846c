package perf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.aircon.ui.AirConView;
import app.launcher.UiTask;
import core.CallbackWrapper;
import core.TireData;
import core.VehicleData;
import app.launcher.CarStateStore;
import app.launcher.ItemLongClickListener;
import app.launcher.LogUtil;
import app.navi.NaviSync;

import com.welrerio.launcher.DigitalClockView;
import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.navigation.NavigationCardView;
import com.welrerio.launcher.ui.AcCardView;
import com.welrerio.launcher.ui.DesktopGridView;
import com.welrerio.launcher.ui.EnergyCardView;
import com.welrerio.launcher.ui.GlassCardView;
import com.welrerio.launcher.ui.QuickAppCardView;
import com.welrerio.launcher.ui.RangeCardView;
import com.welrerio.launcher.ui.TireCardView;
import com.welrerio.launcher.ui.WeatherCardView;

import launcher.LauncherUtils;

import weather.WallpaperStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌面卡片带：按保存的卡片列表（AdbChannelStatus.load）在 DesktopGridView 里建卡片。
 * 内置卡按 id 建对应的卡片 View，应用卡（CardSpec.keyOf 的键）建一个图标加名字的小块，点了启动。
 * 每张卡包在一个以 id 为 tag 的 FrameLayout 里：不在编辑时长按进入编辑（onEditRequest），
 * 编辑时长按开始拖动排序；“完成”按 container 的子 View 顺序保存。
 */
public final class CardHost {
    private static final String TAG = "XpCards";
    public static volatile CardHost instance;
    /** 卡片带刚滚动过（TaskRunnable2 13 置位）：滚动中暂停频谱等动画重画。 */
    public static volatile boolean cardReady;
    public static volatile long cardReadyAt;

    public final LauncherActivity activity;
    public final Context context;
    public final DesktopGridView container;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** 空调卡的回读循环，跟着卡片重建替换。 */
    private UiTask airRefresh;
    /** 胎压卡、空调卡（ac）、续航卡的刷新循环，跟着卡片重建替换。 */
    private Runnable tireRefresh, acRefresh, rangeRefresh;
    public List<CardSpec> cards = new ArrayList<>();
    public boolean editing;
    public Runnable onEditRequest;

    public CardHost(LauncherActivity activity, DesktopGridView container) {
        this.activity = activity;
        this.context = activity;
        this.container = container;
        instance = this;
        container.setOnDragListener(new View.OnDragListener() {
            @Override public boolean onDrag(View v, DragEvent e) {
                return onTileDrag(e);
            }
        });
    }

    /**
     * 编辑时拖动排序：拖到哪一列的位置就把卡片移到那里（tiles、spans 和子 View 一起移），
     * 松手或拖出去都把原卡片显示回来。顺序在点“完成”时保存。
     */
    private boolean onTileDrag(DragEvent e) {
        DesktopGridView g = container;
        switch (e.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                return g.dragFrom >= 0;
            case DragEvent.ACTION_DRAG_LOCATION: {
                int[] offsets = g.computeTileOffsets(g.spans);
                float x = e.getX() + g.scrollOffset;
                int to = 0;
                for (int i = 0; i < offsets.length; i++) if (x >= offsets[i]) to = i;
                if (to != g.dragTo) {
                    g.dragTo = to;
                    g.animateSiblingsShift();
                }
                return true;
            }
            case DragEvent.ACTION_DROP: {
                int from = g.dragFrom, to = g.dragTo;
                if (from >= 0 && to >= 0 && from != to && from < g.tiles.size() && to < g.tiles.size()) {
                    View tile = g.tiles.remove(from);
                    Integer span = g.spans.remove(from);
                    g.tiles.add(to, tile);
                    g.spans.add(to, span);
                    g.removeView(tile);
                    g.addView(tile, to);
                }
                return true;
            }
            case DragEvent.ACTION_DRAG_ENDED:
                for (View t : g.tiles) {
                    t.setAlpha(editing ? 0.85f : 1f);
                    t.setTranslationX(0f);
                    t.setTranslationY(0f);
                }
                g.dragFrom = -1;
                g.dragTo = -1;
                g.requestLayout();
                return true;
            default:
                return true;
        }
    }

    /** 卡片带滚动后 300 ms 内算作暂停。 */
    public static boolean isSuspended() {
        if (!cardReady) return false;
        if (SystemClock.uptimeMillis() - cardReadyAt < 300L) return true;
        cardReady = false;
        return false;
    }

    /** 重读卡片列表并重建卡片带。 */
    public void reload() {
        cards = AdbChannelStatus.load(context);
        if (rangeRefresh != null) handler.removeCallbacks(rangeRefresh);
        if (tireRefresh != null) handler.removeCallbacks(tireRefresh);
        if (acRefresh != null) handler.removeCallbacks(acRefresh);
        if (airRefresh != null) handler.removeCallbacks(airRefresh);
        container.removeAllViews();
        container.tiles.clear();
        container.spans.clear();
        int shown = 0;
        for (CardSpec spec : cards) {
            if (!spec.enabled) continue;
            View card;
            try {
                card = build(spec);
            } catch (Throwable t) {
                LogUtil.logError("卡片建不出来 " + spec.id + ": ", t, TAG);
                continue;
            }
            if (card == null) continue;
            FrameLayout frame = new FrameLayout(context);
            frame.setTag(spec.id);
            frame.addView(card, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.setOnLongClickListener(new ItemLongClickListener(this, frame, 1));
            if (editing) frame.setAlpha(0.85f);
            container.addView(frame);
            container.tiles.add(frame);
            // App tiles take a quarter column, built-in cards a full column at full height (span 2).
            container.spans.add(spec.id.startsWith("app:") ? 0 : 2);
            shown++;
        }
        container.requestLayout();
        LogUtil.info(new StringBuilder("卡片带重建 "), shown + "/" + cards.size() + (editing ? "（编辑中）" : ""), TAG);
    }

    private View build(CardSpec spec) {
        switch (spec.id) {
            case "clock": {
                GlassCardView glass = new GlassCardView(context);
                glass.addView(new DigitalClockView(context), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return glass;
            }
            case "weather": {
                // 天气卡显示桌面天气视图（WallpaperStore.view）的天气和提示。
                WeatherCardView card = new WeatherCardView(context);
                if (WallpaperStore.view != null) WallpaperStore.view.showOn(card);
                return card;
            }
            case "energy": return new EnergyCardView(context);
            case "range": {
                final RangeCardView range = new RangeCardView(context);
                // 电量条每 2 秒取车况流里的电量；重建卡片带时先撤掉上一张卡的循环。
                if (rangeRefresh != null) handler.removeCallbacks(rangeRefresh);
                rangeRefresh = new Runnable() {
                    @Override public void run() {
                        range.data.batteryPercent = CarStateStore.getSoc();
                        range.invalidate();
                        handler.postDelayed(this, 2000L);
                    }
                };
                handler.post(rangeRefresh);
                return range;
            }
            case "tire": {
                final TireCardView tire = new TireCardView(context);
                // 胎压卡：每 2 秒把车况流里的四轮读数刷上去；重建卡片带时先撤掉上一张卡的循环。
                if (tireRefresh != null) handler.removeCallbacks(tireRefresh);
                tireRefresh = new Runnable() {
                    @Override public void run() {
                        VehicleData vd = new VehicleData();
                        synchronized (AdbChannelStatus.tires) {
                            for (DialogHelper t : AdbChannelStatus.tires) {
                                vd.tires.add(new TireData(t.pressure, t.temperature, t.low));
                            }
                        }
                        vd.batteryPercent = CarStateStore.getSoc();
                        tire.setData(vd);
                        handler.postDelayed(this, 2000L);
                    }
                };
                handler.post(tireRefresh);
                return tire;
            }
            case "ac": {
                final AcCardView ac = new AcCardView(context);
                // 热区经内层包装直接读写车况键（strCarAirStatus / strCar1409）。
                ac.setAcTapListener(new CallbackWrapper(new CallbackWrapper(context)));
                // 卡片状态每 2 秒从车况键回读；重建卡片带时先撤掉上一张卡的循环。
                if (acRefresh != null) handler.removeCallbacks(acRefresh);
                acRefresh = new Runnable() {
                    @Override public void run() {
                        ac.state.on = "1".equals(PrefStore.get(context, "strCarAirSwitch"));
                        ac.state.mode = PrefStore.parseInt(0, PrefStore.get(context, "strCarAirStatus"));
                        ac.state.value = PrefStore.parseInt(48, PrefStore.get(context, "strCar1409")) / 2;
                        ac.state.profile = PrefStore.parseInt(0, PrefStore.get(context, "strCarAirWind"));
                        ac.state.windMode = PrefStore.parseInt(0, PrefStore.get(context, "strCarAirInner"));
                        ac.invalidate();
                        handler.postDelayed(this, 2000L);
                    }
                };
                handler.post(acRefresh);
                return ac;
            }
            case "aircon": {
                AirConView air = new AirConView(activity);
                // 设了热区监听，卡片才在抬手时处理电源、温度、模式、风档和循环热区。
                air.setAcTapListener(new CallbackWrapper(new CallbackWrapper(context)));
                // 回读循环（UiTask 17）把车况键刷到卡片上；重建卡片带时先撤掉上一张卡的循环。
                if (airRefresh != null) handler.removeCallbacks(airRefresh);
                airRefresh = new UiTask(handler, air, 17);
                handler.post(airRefresh);
                return air;
            }
            case "seat": return new SeatCardView(activity);
            case "navigation": {
                NavigationCardView nav = new NavigationCardView(context);
                if (NaviSync.instance.latest != null) nav.setNavigationInfo(NaviSync.instance.latest);
                return nav;
            }
            case "quick_apps": return new QuickAppCardView(context);
            case "perf": return new PerfView(activity);
            case "radio": return new DockState(context, 0);
            default:
                return spec.id.startsWith("app:") ? appTile(spec) : null;
        }
    }

    /** 应用卡：图标和名字，点了启动这个应用；应用已卸载时不建。 */
    private View appTile(final CardSpec spec) {
        final String pkg = spec.label;
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        LinearLayout tile = new LinearLayout(context);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        ImageView iv = new ImageView(context);
        iv.setImageDrawable(icon);
        int size = Math.round(56 * context.getResources().getDisplayMetrics().density);
        tile.addView(iv, new LinearLayout.LayoutParams(size, size));
        TextView tv = new TextView(context);
        tv.setText(spec.extra.length() > 0 ? spec.extra : pkg);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setSingleLine(true);
        tile.addView(tv);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (editing) return;
                Intent it = LauncherUtils.launchIntent(context, pkg);
                if (it == null) {
                    Toast.makeText(context, "启动失败：" + tv.getText() + "（可能已卸载）", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (spec.icon.length() > 0) it.setClassName(pkg, spec.icon);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
            }
        });
        return tile;
    }
}
