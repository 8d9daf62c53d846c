/*
 * Draws a navigation card onto a Canvas from the last NavigationData, lane mask and traffic-light
 * values pushed in through the setters. Every setter stores its value and calls invalidate(), and
 * onDraw then rebuilds the whole card from these fields. Each pass draws the background, an
 * optional light countdown block, the turn icon with the road name, the distance and the remaining
 * time, then the arrival time, the lane strip and a fixed label at the bottom. The Paint fields
 * are shared between passes, so each section sets its own size, colour, bold and alignment before
 * drawing.
 */
package com.welrerio.launcher.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import core.BackgroundRenderer;
import core.CardTheme;
import common.CountdownRunnable;
import common.NavigationData;
import icon.IconDrawer;

/**
 * All x and y positions are a fixed layout unit multiplied by density, and several sizes are
 * multiplied by density twice. Right-aligned text uses 443 units as its right edge.
 */
public class NavigationCardView extends View {
    private static final String TAG = "XpNavCard";

    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint countdownPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint distancePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint distanceUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint durationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint arrivalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highwayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint lanePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Uses the same turn-code groups as the icon switch in onDraw, so the subtitle label agrees
     * with the icon; any code not listed, including unknown ones, falls back to the default label.
     */
    public static String turnText(int turnType) {
        switch (turnType) {
            case 1: return "左转";
            case 2: case 6: case 12: return "右转";
            case 4: return "掉头";
            case 11: return "环岛";
            default: return "直行";
        }
    }

    public final BackgroundRenderer renderer = new BackgroundRenderer();
    public CardTheme theme = CardTheme.current();
    public final float density;

    /**
     * Null means no data has arrived, and onDraw then shows only the waiting message.
     */
    public NavigationData navInfo;
    /**
     * A value of 0 or below hides the countdown block and also selects the lower icon position in
     * onDraw.
     */
    public int lightCountdown = -1;
    public int lightStatus = -1;
    /**
     * Holds the last outer circle diameter that was logged, so the log line is written only when
     * the diameter changes.
     */
    public float lastCircleDiameter = -1f;
    /**
     * One entry per lane, holding the code that is passed to IconDrawer.resolveIcons; an empty
     * array hides the lane strip.
     */
    public int[] laneTypes = new int[0];
    /**
     * Bit i set means lane i is drawn in the highlight colour; a clear bit gives it the other
     * colour.
     */
    public int activeLanes;

    public final CountdownRunnable countdownTask = new CountdownRunnable(this, 0);
    public final CountdownRunnable refreshTask = new CountdownRunnable(this, 1);

    private Paint getDashPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f);
        p.setPathEffect(new DashPathEffect(new float[]{4f, 4f}, 0f));
        return p;
    }

    public NavigationCardView(Context context) { this(context, null); }

    public NavigationCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint boldLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint dashPaint = getDashPaint();
        new RectF();
        new Path();
        density = getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        boldLabelPaint.setTextAlign(Paint.Align.LEFT); boldLabelPaint.setFakeBoldText(true);
        titlePaint.setFakeBoldText(true); titlePaint.setTextAlign(Paint.Align.LEFT);
        distancePaint.setFakeBoldText(true); distancePaint.setTextAlign(Paint.Align.RIGHT);
        durationPaint.setFakeBoldText(false); durationPaint.setTextAlign(Paint.Align.RIGHT);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        arrivalPaint.setTextAlign(Paint.Align.LEFT); highwayPaint.setTextAlign(Paint.Align.RIGHT);
        lanePaint.setStyle(Paint.Style.STROKE); lanePaint.setStrokeWidth(1.2f);
    }

    /**
     * Remaps each raw lane code 1..4 to 2..5, and any other code to 1. For example, lanes {1,4,9}
     * become {2,5,1}. Null data, or data without lanes, clears both lane fields so that no strip
     * is drawn.
     */
    public final void setNavigationInfo(NavigationData info) {
        this.navInfo = info;
        if (info != null && info.lanes != null && info.lanes.length > 0) {
            laneTypes = new int[info.lanes.length];
            for (int i = 0; i < info.lanes.length; i++) {
                switch (info.lanes[i]) {
                    case 1: laneTypes[i] = 2; break;
                    case 2: laneTypes[i] = 3; break;
                    case 3: laneTypes[i] = 4; break;
                    case 4: laneTypes[i] = 5; break;
                    default: laneTypes[i] = 1; break;
                }
            }
            activeLanes = info.laneMask;
        } else {
            laneTypes = new int[0];
            activeLanes = 0;
        }
        invalidate();
    }

    /**
     * Builds a placeholder lane list whose length is the number of set bits, clamped to 1..8, with
     * every lane given code 1. For example, mask 0b1011 gives three lanes, and lanes 0, 1 and 3
     * are highlighted. A mask of zero or below clears the lanes.
     */
    public void setLanes(int laneMask) {
        if (laneMask <= 0) { laneTypes = new int[0]; activeLanes = 0; }
        else {
            int count = Math.max(1, Math.min(8, Integer.bitCount(laneMask)));
            laneTypes = new int[count];
            for (int i = 0; i < count; i++) laneTypes[i] = 1;
            activeLanes = laneMask;
        }
        invalidate();
    }

    public void setLightCountdown(int seconds) {
        lightCountdown = seconds;
        // Cancels any pending run first, so that repeated updates never stack up several delayed
        // tasks.
        removeCallbacks(countdownTask);
        // Reposts countdownTask after 3500 ms only while the count is positive.
        if (seconds > 0) postDelayed(countdownTask, 3500);
        invalidate();
    }

    public void setLightStatus(int status) { lightStatus = status; invalidate(); }

    /**
     * Releases the renderer before the base class finishes detaching.
     */
    @Override
    public final void onDetachedFromWindow() {
        renderer.release();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // A pass before layout, when the size is still zero, draws nothing.
        if (w <= 0 || h <= 0) return;

        // Builds a fresh theme on every frame and configures CardTheme with the size in
        // density-independent units, so it can change between frames.
        theme = CardTheme.current();
        CardTheme.scaleFor(w / density, h / density);

        // 背景
        renderer.draw(canvas, w, h, theme, density);

        // 无数据
        if (navInfo == null) {
            titlePaint.setColor(theme.hintTextColor);
            titlePaint.setTextSize(17f * density);
            // The loading path switches titlePaint to CENTER, and the road-name section later
            // switches it back to LEFT.
            titlePaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("等待导航数据…", w / 2f, h / 2f, titlePaint);
            return;
        }

        final float s = density;

        // ── 红绿灯倒数 ──
        if (lightCountdown > 0) {
            // Depends only on density, so in practice the log line below fires once per view.
            float od = 44f * s * s;  // 外圆直径

            // 直径变化时记录日志
            if (od != lastCircleDiameter) {
                lastCircleDiameter = od;
                Log.w(TAG, "drawLight d=" + od + "px density=" + density + " sw=" + s + " countdown=" + lightCountdown + " status=" + lightStatus);
            }
            // The circle sits below a fixed top margin. Each text baseline below is cy plus 0.35
            // of its text size, which roughly centres the glyphs on the circle.
            float cy = 22.6f * s + od / 2f;
            String countStr = String.valueOf(Math.max(0, lightCountdown));

            // 测量文字宽度
            countdownPaint.setColor(theme.primaryTextColor);
            countdownPaint.setFakeBoldText(true);
            countdownPaint.setTextSize(20f * s * s);
            unitPaint.setColor(theme.secondaryTextColor);
            unitPaint.setTextSize(12f * s * s);
            hintPaint.setColor(theme.secondaryTextColor);
            hintPaint.setTextSize(12f * s * s);

            float smallGap = 10f * s * s;
            float countW = countdownPaint.measureText(countStr);
            float unitW = unitPaint.measureText("s");
            float hintW = hintPaint.measureText("· 前方路口");
            float totalW = od + smallGap + countW + unitW + smallGap + hintW;

            // 整块水平居中
            float blockL = 279f * s - totalW / 2f;
            float cx = blockL + od / 2f;

            // 按灯色选择圆的颜色
            int colorEdge;
            // Status 1 and status 2 each have their own colour; every other value, including the
            // initial -1, uses the default colour.
            switch (lightStatus) {
                case 1: colorEdge = 0xFF5ED88A; break;
                case 2: colorEdge = 0xFFFFD166; break;
                default: colorEdge = 0xFFFF4D4F; break;
            }
            float outerR = od / 2f;

            // 灯色圆 + 半透明内圆
            circlePaint.setColor(colorEdge);
            circlePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, outerR, circlePaint);

            circlePaint.setColor(0x2EFFFFFF);
            // Draws a translucent disc inset by 5 scaled units over the coloured disc, which
            // leaves a solid coloured ring.
            canvas.drawCircle(cx, cy, outerR - 5f*s*s, circlePaint);

            // 数字
            float xPos = blockL + od + smallGap;
            canvas.drawText(countStr, xPos, cy + countdownPaint.getTextSize() * 0.35f, countdownPaint);
            xPos += countW + 3f*s*s;
            canvas.drawText("s", xPos, cy + unitPaint.getTextSize() * 0.35f, unitPaint);
            // The hint gets 4 extra scaled units on top of smallGap, so it ends slightly right of
            // the width that totalW measured.
            xPos += unitW + smallGap + 4f*s*s;
            canvas.drawText("· 前方路口", xPos + hintW / 2f, cy + hintPaint.getTextSize() * 0.35f, hintPaint);
        }

        // ── 转向箭头 ──
        boolean hasLanes = laneTypes.length > 0;
        // A lane strip makes the arrow area shorter and moves it lower; these values are used only
        // for the lane strip's centre Y.
        float arrowTop = hasLanes ? 77f * s : 20f * s;
        float arrowH = hasLanes ? 118f * s : 176f * s;
        // The icon moves down when the countdown block occupies the top of the card.
        float iconTop = (lightCountdown > 0 ? 74.6f : 52.5f) * s;
        float iconSize = 59f * s;

        // ── 道路名称 / 距离 / 时间 字号 ──
        titlePaint.setTextSize(15f * s);
        distancePaint.setTextSize(26f * s);
        distanceUnitPaint.setTextSize(12f * s);
        durationPaint.setTextSize(12.9f * s);
        subtitlePaint.setTextSize(11.8f * s);

        // ── 转向图标 ──
        int iconResId;
        // Only iconResId == 1, the default branch, counts as "straight" in the subtitle logic
        // further down.
        switch (navInfo.turnType) {
            case 1: iconResId = 2; break;
            case 2: case 6: case 12: iconResId = 4; break;
            case 4: iconResId = 8; break;
            case 11: iconResId = 64; break;
            default: iconResId = 1; break;
        }
        float tIcon = 59f * s;        // icon 总大小
        // Draws the glyph at 64/92 of the icon box, which leaves padding around it.
        float tDrawSize = tIcon * 64f / 92f;  // 留白比例
        int primary = 0xFF25D9D0;
        float tLeft = 73.6f * s;
        float tCenterY = iconTop + tIcon / 2f;
        IconDrawer.drawIcon(canvas, iconResId, tLeft, tCenterY, tDrawSize, primary);

        // ── 道路名称 ──
        titlePaint.setColor(theme.primaryTextColor);
        titlePaint.setFakeBoldText(true);
        titlePaint.setTextAlign(Paint.Align.LEFT);
        String name = navInfo.roadName != null ? navInfo.roadName : "—";
        // ascent() is negative, so top - ascent gives the baseline that puts the top of the text
        // at 80.2 units.
        float nameY = 80.2f * s - titlePaint.ascent();
        canvas.drawText(name, 109f * s, nameY, titlePaint);
        titlePaint.setFakeBoldText(false);

        // ── 距离（右对齐至 右边线443，单位更淡） ──
        distancePaint.setColor(theme.primaryTextColor);
        distancePaint.setFakeBoldText(true);
        distanceUnitPaint.setColor(theme.secondaryTextColor);
        distanceUnitPaint.setFakeBoldText(false);
        float distRight = 443f * s;
        float distY = 72.5f * s - distancePaint.ascent();
        String distText;
        // 1000 m or more is shown in km with one decimal. For example, 1234 becomes "1.2 km" and
        // 850 becomes "850 m".
        if (navInfo.distance >= 1000) distText = String.format(Locale.CHINA, "%.1f km", navInfo.distance / 1000f);
        else distText = String.format(Locale.CHINA, "%d m", navInfo.distance);
        // 分离数字和单位
        String distNum = distText.replace("km", "").replace("m", "").trim();
        // The number is drawn separately from its unit. For "1.2 km" this gives "1.2" and "km".
        String distUnit = distText.endsWith("km") ? "km" : "m";
        // 先画单位（右对齐）
        float uw = distanceUnitPaint.measureText(distUnit);
        canvas.drawText(distUnit, distRight - uw, distY, distanceUnitPaint);
        // 再画数字（右对齐）
        // Both parts end at distRight: the unit comes first, then the number sits 2 scaled units
        // to its left.
        canvas.drawText(distNum, distRight - uw - 2f*s, distY, distancePaint);

        // ── 时间 ──
        distancePaint.setFakeBoldText(false);
        String durText;
        // Durations are in seconds. Anything from 1 to 59 s rounds up to one minute, and longer
        // values are floored to whole minutes.
        if (navInfo.duration <= 0) durText = "0分钟";
        else if (navInfo.duration < 60) durText = "1分钟";
        else {
            // Example: 3725 s gives 62 minutes, which is 1 hour 2 minutes, so the text reads
            // hours, then 2, then minutes. 7200 s drops the minutes part.
            int minutes = navInfo.duration / 60;
            int hours = minutes / 60;
            int mins = minutes % 60;
            if (hours > 0) {
                if (mins == 0) durText = hours + "小时";
                else durText = hours + "小时" + mins + "分钟";
            } else {
                durText = mins + "分钟";
            }
        }
        // 换回durationPaint画右侧时间
        durationPaint.setTextSize(14.5f * s);
        // 分离时间数字和单位，数字加粗
        ArrayList<String[]> timeParts = new ArrayList<>();
        // Splits the text into (digits, following non-digits) pairs, so each number can be bold
        // while its unit stays regular. For example, 1 h 2 min gives two pairs.
        Matcher m = Pattern.compile("(\\d+)(\\D*)").matcher(durText);
        while (m.find()) {
            timeParts.add(new String[]{m.group(1), m.group(2)});
        }
        float unitSize = 7f * s;  // 数字与单位之间的间距
        float durationY = 108.9f * s - durationPaint.ascent();
        durationPaint.setColor(theme.primaryTextColor);
        if (timeParts.isEmpty()) {
            canvas.drawText(durText, distRight, durationY, durationPaint);
        } else {
            // 计算总宽度
            float totalTimeW = 0f;
            // Measures each part with the same bold toggles used when drawing, so the drawn run
            // ends exactly at distRight.
            for (int i = 0; i < timeParts.size(); i++) {
                durationPaint.setFakeBoldText(true);
                float numW = durationPaint.measureText(timeParts.get(i)[0]);
                durationPaint.setFakeBoldText(false);
                float sw = timeParts.get(i)[1].isEmpty() ? 0f : durationPaint.measureText(timeParts.get(i)[1]);
                if (sw > 0) sw += unitSize;
                totalTimeW += numW + sw;
                if (i < timeParts.size() - 1) totalTimeW += 2f * s;
            }
            // 从右对齐起始点向左排
            float curX = distRight - totalTimeW;
            durationPaint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < timeParts.size(); i++) {
                durationPaint.setFakeBoldText(true);
                canvas.drawText(timeParts.get(i)[0], curX, durationY, durationPaint);
                float numW = durationPaint.measureText(timeParts.get(i)[0]);
                curX += numW;
                durationPaint.setFakeBoldText(false);
                if (!timeParts.get(i)[1].isEmpty()) {
                    canvas.drawText(timeParts.get(i)[1], curX + unitSize, durationY, durationPaint);
                    curX += unitSize + durationPaint.measureText(timeParts.get(i)[1]);
                }
                if (i < timeParts.size() - 1) curX += 2f * s;
            }
            durationPaint.setTextAlign(Paint.Align.RIGHT);
        }

        String subtitle;
        subtitlePaint.setColor(theme.primaryTextColor);
        subtitlePaint.setFakeBoldText(false);
        // 副标题：直行时附加道路名，其余方向有出口名时附加出口
        String exitName = navInfo.exitName;
        // The straight branch uses the road name, and the other branches use the exit name when
        // one exists.
        if (iconResId == 1) {
            // 直行
            String rName = navInfo.roadName != null ? navInfo.roadName : "";
            subtitle = rName.isEmpty() ? "直行" : "沿" + rName + " · 直行";
        } else {
            exitName = exitName == null ? "" : exitName;
            if (exitName.isEmpty()) {
                subtitle = turnText(navInfo.turnType);
            } else {
                subtitle = "进入" + exitName + " · " + turnText(navInfo.turnType);
            }
        }
        float subY;
        if (lightCountdown > 0) {
            // 副标题紧贴转向图标底部：iconTop+iconSize + 6*s 间隙
            subY = iconTop + iconSize + 6f * s;
        } else {
            // With lanes present, the subtitle is dropped whenever its top plus text size passes
            // 118 units. With subY at 117.9 and size 11.8, or with the icon-based subY when a
            // countdown is shown, that limit is always exceeded, so the subtitle is drawn only
            // when there are no lanes.
            subY = 117.9f * s;
        }
        // 有车道信息时，副标题不能与之重叠
        if (hasLanes && subtitlePaint.getTextSize() + subY > 118f * s) subtitle = null;
        if (subtitle != null) {
            float titleY = subY - subtitlePaint.ascent();
            subtitlePaint.setTextAlign(Paint.Align.CENTER);
            // Centred under the turn icon's x of 73.6 units, then reset to LEFT for later passes.
            canvas.drawText(subtitle, 73.6f * s, titleY, subtitlePaint);
            subtitlePaint.setTextAlign(Paint.Align.LEFT);
        }

        // ── 车道图标条 ──
        float cy2 = arrowTop / 2f + arrowH;  // 车道图标中心 Y
        float labelY = 188f * s;
        float leftEdge = 28f * s;
        float rightEdge = 443f * s;

        // 到达时间从当前 Calendar 计算
        String arrivalTime;
        {
            // The arrival time is the current clock plus the remaining seconds. For example, 23:50
            // plus 1500 s shows 00:15.
            Calendar arrivalCal = Calendar.getInstance();
            arrivalCal.add(Calendar.SECOND, navInfo.duration);
            arrivalTime = String.format(Locale.CHINA, "%02d:%02d", arrivalCal.get(Calendar.HOUR_OF_DAY), arrivalCal.get(Calendar.MINUTE));
        }
        arrivalPaint.setColor(theme.primaryTextColor);
        arrivalPaint.setTextSize(14f * s);
        arrivalPaint.setFakeBoldText(false);
        canvas.drawText("预计到达 ", 28f * s, labelY, arrivalPaint);
        arrivalPaint.setFakeBoldText(true);
        // The time starts right after the measured label, and bold is switched off again
        // afterwards for the next pass.
        canvas.drawText(arrivalTime, 28f * s + arrivalPaint.measureText("预计到达 "), labelY, arrivalPaint);
        arrivalPaint.setFakeBoldText(false);

        if (laneTypes.length > 0) {
            float lRect = 77f * s;
            int nLanes = laneTypes.length;
            if (nLanes != 0) {
                float gazeWidth = rightEdge - leftEdge; // 时间 28→右边线443

                // 先按等宽算出每个车道 icon 大小，然后计算总宽是否超出可用空间
                float perIcon = Math.min(56f, Math.max(40f, gazeWidth / nLanes)) * s * s;
                // perIcon is gazeWidth / n clamped to 40..56, then scaled. At s = 1 with 4 lanes,
                // 103.75 clamps to 56, and the total of 4*56 + 3*8 = 248 fits inside 415.
                float gap = 8f * s * s;
                float totalI = nLanes * perIcon + (nLanes - 1) * gap;

                float finalIcon, finalGap, finalArrowW;
                if (totalI > gazeWidth && totalI > 0) {
                    // 车道多时缩小 iconwidth 和 gap 保持比例，总宽正好等于可用宽度
                    float scale = gazeWidth / totalI;
                    // Shrinks the icon and the gap by the same factor, so the strip fills
                    // gazeWidth exactly. For example, 8 lanes at s = 1 total 471 and are scaled by
                    // 415/471.
                    finalIcon = perIcon * scale;
                    finalGap = gap * scale;
                    finalArrowW = gazeWidth;
                } else {
                    // 车道少时直接使用算出的大小和间距
                    finalIcon = perIcon;
                    finalGap = gap;
                    finalArrowW = nLanes * finalIcon + (nLanes - 1) * finalGap;
                }

                // Centre of the first icon in a strip centred between the edges. For 4 lanes at s
                // = 1 this is 28 + 83.5 + 28 = 139.5.
                float startX = leftEdge + (gazeWidth - finalArrowW) / 2f + finalIcon / 2f;

                for (int i = 0; i < nLanes; i++) {
                    int[] lanesResIds = IconDrawer.resolveIcons(laneTypes[i]);
                    // An empty icon list falls back to icon 1, so every lane still draws
                    // something.
                    if (lanesResIds.length == 0) lanesResIds = new int[]{1};
                    int resId = lanesResIds[0];
                    // Bit i of activeLanes picks the highlight colour for lane i.
                    int color = (activeLanes >> i & 1) != 0 ? 0xFF25D9D0 : 0xFFF09030;

                    float x = startX + i * (finalIcon + finalGap);
                    float drawSz = lRect * 64f / 92f;  // 留白比例
                    // The glyph never grows past the slot width once the icons have been shrunk.
                    if (drawSz > finalIcon) drawSz = finalIcon;
                    IconDrawer.drawIcon(canvas, resId, x, cy2, drawSz, color);

                    // 竖向虚线（两个图标之间）
                    if (i < nLanes - 1) {
                        int lineColor = theme.isDark ? 0x808C96A0 : 0x736E7882;
                        lanePaint.setColor(lineColor);
                        lanePaint.setStrokeWidth(1f * s * s);

                        // Places each divider halfway through the gap to the right of the icon.
                        float lineX = x + finalIcon / 2f + finalGap / 2f;
                        float lineTop = cy2 - lRect / 2f + 12f * s * s;
                        float lineBot = cy2 + lRect / 2f - gap;
                        float dashLen = 3f * s;
                        // Draws dashes 3 scaled units long with equal spaces, and clips the last
                        // dash at lineBot.
                        for (float yy = lineTop; yy < lineBot; yy += dashLen * 2) {
                            float endY = Math.min(yy + dashLen, lineBot);
                            canvas.drawLine(lineX, yy, lineX, endY, lanePaint);
                        }
                    }
                }
            }
        }

        // ── 高速优先（右对齐 443） ──
        highwayPaint.setColor(theme.primaryTextColor);
        highwayPaint.setTextSize(14f * s);
        highwayPaint.setFakeBoldText(true);
        // Right-aligned at the same 443-unit edge and on the same baseline as the arrival time.
        canvas.drawText("高速优先", 443f * s, 188f * s, highwayPaint);
    }
}
