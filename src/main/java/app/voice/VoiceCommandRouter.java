/*
 * Routes one recognized voice utterance to vehicle, navigation, climate, media, screen and app
 * actions, and returns a reply string or null. processVoiceText normalizes the text and then tries
 * handlers in a fixed priority order: service commands, task keywords, list picks, navigation,
 * climate, windows, car modes, ambient light, locks, lights, mirrors, seats, radio, OEM text,
 * device commands, generic car control, screen actions, split screen, music, and finally opening a
 * local app. Most branches return as soon as their keywords match, and some return null, which
 * ends routing for that utterance. The volatile seatRole field is shared state: it is written when
 * an utterance names a seat, and window and seat resolution read it when a later utterance names
 * none. Keyword sets overlap (通风 appears in the climate, window and seat checks), so the handler
 * order decides which action runs.
 */
package app.voice;

import app.launcher.ActivityTracker;
import app.launcher.LogUtil;
import app.launcher.SeatControl;
import app.launcher.TaskRepository;
import adb.provider.AirControl;
import adb.provider.AmStackParser;
import ambient.AmbientLamp;
import app.license.OnlineLicense;
import app.split.SplitManager;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.welrerio.launcher.a11y.XpDialogClicker;
import com.welrerio.launcher.xiaoxiao.DoubaoA11y;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Every member is static, so the class works only as a namespace for the routing functions.
 */
public abstract class VoiceCommandRouter {
    /**
     * Holds "passenger", "driver" or null. Null means no seat has been named yet, and readers then
     * fall back to the "seat" preference. It is volatile so a value written on one thread is
     * visible to others.
     */
    public static volatile String seatRole = null;

    // 点歌句式：可选的礼貌前缀 + 播放/搜索类动词 + 歌名
    public static final Pattern musicPattern = Pattern.compile(
            "^(?:给我|帮我|请|麻烦)?(播放|放一首|放一下|放|搜索一下|搜索|搜一下|搜|来一首|来首|来点|我想听|我要听|想听)(.*)$");

    /**
     * processVoiceText removes these suffixes from the song payload, repeating until none is left.
     * A longer entry such as "这首歌" is listed before "歌", so the whole phrase comes off in one
     * step.
     */
    public static final String[] fillerWords = {"这首歌", "那首歌", "首歌", "歌曲", "的音乐", "歌", "一下", "吧", "呢", "啊", "呗", "好吗", "谢谢", "的"};
    /**
     * The payload is lowercased before this check, so entries must be lowercase (as "qq音乐" is).
     * Any hit means the text is not treated as a song request.
     */
    public static final String[] nonMusicKeywords = {"声音", "音量", "大声", "小声", "大点", "小点", "静音", "空调", "车窗", "天窗", "座椅", "后视镜", "方向盘", "车灯", "大灯", "灯光", "氛围灯", "导航", "地图", "附近", "加油站", "充电", "停车", "餐厅", "酒店", "超市", "银行", "医院", "天气", "新闻", "股票", "汇率", "电台", "广播", "视频", "电影", "设置", "桌面", "主页", "蓝牙", "电话", "音乐", "听歌", "歌单", "qq音乐", "酷狗", "酷我", "网易云", "咪咕", "播放器"};

    /**
     * Only the role string "副驾" takes the broadcast path through ApiClient. Any other role,
     * including null and "主驾", sets the driver temperature through AirControl.
     */
    public static boolean sendTemperature(Context ctx, String role, int t) {
        if ("副驾".equals(role)) return ApiClient.send(ctx, ApiClient.buildTempCommand(t, role));
        return AirControl.applyDriverTemp(ctx, t);
    }

    /**
     * Returns the text that follows the first matching open-verb prefix, with trailing particles
     * removed. processVoiceText uses the result as an app name to open locally. Longer prefixes
     * such as "打开一下" come before "打开", and the bare "开" is last as a catch-all. For example,
     * "打开设置吧" becomes "设置".
     */
    public static String extractSongName(String text) {
        String[] openPrefixes = {"帮我打开", "帮我开一下", "打开一下", "打开", "开启", "启动", "进入", "来点", "播放", "我想用", "我要用", "帮我播放", "切换至", "切换到", "运行", "开"};
        for (int i = 0; i < openPrefixes.length; i++) {
            if (text.startsWith(openPrefixes[i])) {
                String m = text.substring(openPrefixes[i].length());
                String[] trails = {"一下", "吧", "呢", "啊", "呗", "好吗", "谢谢", "。"};
                for (int j = 0; j < trails.length; j++) {
                    if (m.endsWith(trails[j])) {
                        m = m.substring(0, m.length() - trails[j].length());
                        // Setting j to -1 restarts the suffix scan after each strip, so stacked
                        // endings all come off. For example, "设置吧谢谢" becomes "设置吧" and then "设置".
                        j = -1;
                    }
                }
                m = m.trim();
                // An empty result after stripping, or one naming a car part, returns null. The
                // car-part case leaves the utterance to the climate, window and seat handlers.
                if (m.length() == 0) return null;
                if (m.contains("空调") || m.contains("车窗") ||
                        m.contains("座椅") || m.contains("后视镜") || m.contains("方向盘")) return null;
                return m;
            }
        }
        return null;
    }

    /**
     * Lowercases the text and removes both ASCII and full-width spaces. It returns true on any
     * chit-chat keyword. Otherwise it strips polite endings and then looks for question markers.
     * For example, "打开空调好吗" loses "好吗", has no 吗 left, and gives false; "有空调吗" gives true.
     */
    public static boolean isChitChat(String text) {
        if (text == null) return false;
        String t = text.toLowerCase().replace(" ", "").replace("　", "");
        String[] keywords = {"笑话", "joke", "讲个", "讲一个", "讲故事", "聊天", "聊会", "聊聊天", "冷知识", "冷门", "脑筋急转弯", "谜语", "段子", "为什么", "是什么", "什么意思", "怎么回事", "啥意思", "讲讲", "说个", "来个笑话"};
        for (int i = 0; i < keywords.length; i++) {
            if (t.contains(keywords[i])) return true;
        }
        String[] endings = {"好吗", "可以吗", "行吗", "好不好", "行不行", "好么", "可以么", "行么"};
        for (int i = 0; i < endings.length; i++) {
            if (t.endsWith(endings[i])) t = t.substring(0, t.length() - endings[i].length());
        }
        if (t.contains("吗") || t.contains("是否") || t.contains("有没有") || t.contains("怎么样")) return true;
        return false;
    }

    /**
     * Questions return null at once, and the first matching category wins. Brightness and volume
     * also need an increase or decrease word. For example, "把音量调大" maps to VOLUME_PLUS, while "音量"
     * alone leaves insType null and returns null.
     */
    public static String handleDeviceCommand(Context ctx, String text) {
        if (text.length() < 2) return null;
        if (text.contains("吗") || text.contains("是否") || text.contains("有没有") || text.contains("怎么样")) return null;

        String insType = null; String desc = null;
        if (text.contains("截屏") || text.contains("截图"))      { insType = "SCREEN_CAPTURE"; desc = "截屏"; }
        else if (text.contains("拍照") || text.contains("拍张照") || text.contains("拍个照")) { insType = "TAKE_PHOTO"; desc = "拍照"; }
        else if (text.contains("录像") || text.contains("录一段") || text.contains("录个视频")) { insType = "TAKE_VIDEO"; desc = "录像"; }
        else if (text.contains("息屏") || text.contains("熄屏") || text.contains("关屏"))  { insType = "CLOSE_SCREEN"; desc = "息屏"; }
        else if (text.contains("亮屏") || text.contains("开屏") || text.contains("点亮屏幕")) { insType = "OPEN_SCREEN"; desc = "亮屏"; }
        else if (text.contains("亮度")) {
            if (isIncreaseIntent(text))      { insType = "BRIGHTNESS_PLUS";  desc = "亮度调高"; }
            else if (isDecreaseIntent(text)) { insType = "BRIGHTNESS_MINUS"; desc = "亮度调低"; }
        }
        else if (text.contains("音量") || text.contains("声音") || text.contains("大声") || text.contains("小声")) {
            // Unmute is tested before mute because "取消静音" also contains "静音".
            if (text.contains("取消静音") || text.contains("解除静音")) { insType = "VOLUME_UNMUTE"; desc = "取消静音"; }
            else if (text.contains("静音")) { insType = "VOLUME_MUTE"; desc = "静音"; }
            else if (isIncreaseIntent(text)) { insType = "VOLUME_PLUS";  desc = "音量调大"; }
            else if (isDecreaseIntent(text)) { insType = "VOLUME_MINUS"; desc = "音量调小"; }
        }
        else if (text.contains("车辆设置"))                       { insType = "OPEN_VEHICLE_SET"; desc = "车辆设置"; }
        else if (text.contains("灯光设置"))                       { insType = "OPEN_LIGHT_SET";   desc = "灯光设置"; }
        if (insType == null) return null;

        String body = ApiClient.buildCommand("cmd", insType, null);
        // When the broadcast cannot be sent, a failure reply is returned instead of null, so
        // routing still stops here.
        if (!ApiClient.send(ctx, body)) return "这条没发出去（语音服务收不到广播）";
        android.util.Log.i("XpDoubao", "oem cmd insType=" + insType);
        return "已下发：" + desc;
    }

    /**
     * These are plain substring tests, and a text can match both this and isIncreaseIntent.
     * Callers test increase first, so increase wins a tie.
     */
    public static boolean isDecreaseIntent(String text) {
        return text.contains("减小") || text.contains("调小") || text.contains("调低")
                || text.contains("降低") || text.contains("小声") || text.contains("小一点")
                || text.contains("变暗") || text.contains("暗一点");
    }

    /**
     * Includes "大声". The volume branch also enters on "大声", so that single word both selects the
     * volume branch and gives its direction.
     */
    public static boolean isIncreaseIntent(String text) {
        return text.contains("加大") || text.contains("调大") || text.contains("调高")
                || text.contains("增大") || text.contains("升高") || text.contains("大声")
                || text.contains("大一点") || text.contains("更亮") || text.contains("亮一点");
    }

    /**
     * Lumbar words are checked first, then butterfly, then strength. Strength needs a verb such as
     * 力度, 调 or 换, and "高" is checked before "低". Null means the caller only switches massage on or
     * off.
     */
    public static String parseMassageMode(String text) {
        if (!text.contains("按摩")) return null;
        if (text.contains("腰部") || text.contains("腰托") || text.contains("撑腰")) return "腰部";
        if (text.contains("蝶")) return "蝶型";
        if ((text.contains("力度") || text.contains("调") || text.contains("换"))
                && text.contains("高")) return "高";
        if ((text.contains("力度") || text.contains("调") || text.contains("换"))
                && (text.contains("低") || text.contains("轻"))) return "低";
        return null;
    }

    /**
     * Each modeTable row is used as [keyword, name, mode]. Only the first row whose keyword
     * appears in the text is tried, and the method returns on that row whether the send succeeds
     * or fails. An empty mode is left out of the JSON body.
     */
    public static String applyCarMode(Context ctx, String text) {
        if (!text.contains("模式")) return null;
        String[][] table = ApiClient.modeTable;
        for (int i = 0; i < table.length; i++) {
            String[] row = table[i];
            if (!text.contains(row[0])) continue;
            String name = row[1], mode = row[2];
            String msg = null;
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("name", name);
                if (mode != null && mode.length() > 0) body.put("mode", mode);
                msg = ApiClient.buildCommand("carControl", body);
            } catch (Throwable ignored) {}
            if (msg != null && ApiClient.send(ctx, msg)) {
                android.util.Log.i("XpDoubao", "oem 模式 name=" + row[1] + " mode=" + row[2]);
                return "已下发：" + row[1] + "（" + row[2] + "）";
            }
            return "这条没发出去（语音服务收不到广播）";
        }
        return null;
    }

    /**
     * Runs its sections in order: end navigation, remember a home or work address, go home or to
     * work, open a map app, search nearby, plan a route. It returns null when none of them
     * matches.
     */
    public static String handleNavigation(Context ctx, String text) {
        if (text.length() == 0) return null;

        if (text.contains("导航") && (text.contains("结束") || text.contains("退出")
                || text.contains("停止") || text.contains("关闭") || text.contains("取消"))) {
            boolean stopped = false; String stopHit = null;
            // Ending navigation needs the accessibility service instance. Without it, stopped
            // stays false and the "button not found" reply is returned.
            AccessibilityService dsvc = DoubaoA11y.inst;
            if (dsvc != null) {
                try {
                    android.view.accessibility.AccessibilityNodeInfo sroot = dsvc.getRootInActiveWindow();
                    if (sroot != null) {
                        android.view.accessibility.AccessibilityNodeInfo btn = ApiClient.findNavExitButton(sroot, 0);
                        if (btn != null) stopHit = ApiClient.describeNode(btn);
                        boolean clicked = btn != null && btn.performAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK);
                        // The window root is recycled after the search and click.
                        sroot.recycle();
                        if (clicked) android.util.Log.i("XpNavi", "已点掉导航退出按钮: " + stopHit);
                        stopped = clicked;
                    }
                } catch (Throwable e) { LogUtil.logError("结束导航失败: ", e, "XpNavi"); }
            }
            return stopped ? "已结束导航" : "没找到结束导航的按钮（导航界面可能不在前台）";
        }

        boolean rem = false;
        String[] remSubs = {"记住", "记下", "记好", "存一下", "设置为"};
        for (int i = 0; i < remSubs.length; i++) if (text.contains(remSubs[i])) { rem = true; break; }
        String remReply = null;
        String ph = null, pl = null;
        // Phrases like "我家是" or "公司在" count as a request to remember even without an explicit verb
        // such as 记住.
        if (rem || text.contains("我家是") || text.contains("我家在")
                || text.contains("公司在") || text.contains("公司是")) {
            // Company or unit is checked before home, so a text naming both is stored as work.
            if (text.contains("公司") || text.contains("单位")) {
                ph = text.contains("公司") ? "公司" : "单位"; pl = "work";
            } else if (text.contains("家")) {
                ph = "家"; pl = "home";
            }
            if (pl != null) {
                // Takes the text after the first occurrence of the place word, then trims leading
                // connecting words and trailing particles. For example, "记住我家是人民路8号" leaves
                // "人民路8号", which is stored under key "home" in the "xp_nav_places" preferences.
                String rest = text.substring(text.indexOf(ph) + ph.length());
                rest = rest.replaceFirst("^[是为在叫到的：:\\s，,]+", "");
                rest = rest.replaceAll("[吧呢啊呀。\\s，,]+$", "");
                // With fewer than 2 characters, a prompt is returned only when an explicit
                // remember verb was used. Otherwise remReply stays null and the text goes on to
                // the next sections.
                if (rest.length() < 2) {
                    remReply = rem ? "没听清地址，说「记住我家是xx」" : null;
                } else {
                    if (ctx != null && rest.length() != 0)
                        try { ctx.getApplicationContext()
                                .getSharedPreferences("xp_nav_places", android.content.Context.MODE_PRIVATE)
                                .edit().putString(pl, rest).apply(); } catch (Throwable ignored) {}
                    remReply = (pl.equals("home") ? "记住了，家是" : "记住了，公司是") + rest;
                }
            }
        }
        if (remReply != null) return remReply;

        // "回家" gives home. Company or unit together with 去, 回 or 上班 gives work, and 上班 alone gives
        // work unless 下班 is present. For example, "去公司" gives work.
        String goPlace = text.contains("回家") ? "home"
                : ((text.contains("公司") || text.contains("单位"))
                        && (text.contains("去") || text.contains("回") || text.contains("上班"))
                ? "work"
                : ((text.contains("上班") && !text.contains("下班")) ? "work" : null));
        if (goPlace != null) {
            String addr = null;
            // A missing or empty stored value is treated as unset, and the user is asked to save
            // the address first.
            if (ctx != null) try { addr = ctx.getApplicationContext()
                    .getSharedPreferences("xp_nav_places", android.content.Context.MODE_PRIVATE)
                    .getString(goPlace, ""); if (addr == null || addr.length() == 0) addr = null; } catch (Throwable e) { addr = null; }
            if (addr == null) return goPlace.equals("home")
                    ? "还没记住家的地址，说「记住我家是xx」"
                    : "还没记住公司的地址，说「记住公司在xx」";
            // Passes the stored address text with both coordinates set to 0.0.
            return AmStackParser.navigateTo(ctx, addr, 0.0, 0.0)
                    ? "正在导航去" + addr
                    : "导航没拉起来，说「导航去" + addr + "」再试";
        }

        // When "地图" is present, any open verb is enough. For "导航", any destination word (去, 到)
        // rules it out, and it needs an open verb or the text must be exactly "导航". For example,
        // "打开导航" is true and "导航去机场" is false.
        boolean isMapOpen = text.contains("地图")
                ? (text.contains("打开") || text.contains("开启") || text.contains("启动"))
                : (text.contains("导航") && !text.contains("导航去") && !text.contains("导航到")
                && !text.contains("去") && !text.contains("到")
                && (text.contains("打开") || text.contains("开启") || text.contains("启动")
                || "导航".equals(text.trim())));
        if (isMapOpen) {
            boolean launched = false;
            // The built-in navigation package is tried first, and only when it is installed. If it
            // is missing or does not launch, the fallback packages are tried in order, stopping at
            // the first that launches.
            if (AmStackParser.isInstalled(ctx, "com.leapmotor.autonavi") && AmStackParser.launchApp(ctx, "com.leapmotor.autonavi")) {
                launched = true;
                android.util.Log.i("XpNavIntent", "打开地图 → 原厂导航 com.leapmotor.autonavi");
            } else {
                String[] mapCands = {"com.autonavi.amapauto.lpmt", "com.autonavi.amapauto", "com.tencent.wecarnavi", "com.baidu.naviauto"};
                for (int i = 0; i < mapCands.length; i++) {
                    if (AmStackParser.launchApp(ctx, mapCands[i])) {
                        launched = true;
                        android.util.Log.i("XpNavIntent", "打开地图 → " + mapCands[i]);
                        break;
                    }
                }
            }
            return launched ? "已打开地图" : "这台车上没有可用的地图应用";
        }

        boolean near = text.contains("附近") || text.contains("周边");
        String kw = null;
        if (near) {
            String w = text;
            // Each entry is removed everywhere it occurs, in list order. For example, "附近有加油站吗"
            // loses "附近", then "有", then "吗", leaving "加油站". A keyword shorter than 2 characters
            // is dropped, and the text falls through to route parsing.
            String[] strips = {"我附近", "附近", "周边", "有没有", "有吗", "有", "的", "导航到", "导航去", "导航", "去", "找一下", "找", "搜一下", "搜索", "查一下", "哪里", "哪儿", "吗", "呢", "啊", "呀", " ", "？", "?"};
            for (int i = 0; i < strips.length; i++) w = w.replace(strips[i], "");
            kw = w.trim(); if (kw.length() < 2) kw = null;
        }
        if (kw != null) {
            // The previous candidate list is cleared before each nearby search, so a later "第N个"
            // cannot pick a stale result.
            NavCandidates.lastCandidates = new java.util.ArrayList<>();
            boolean ok = false;
            // Without the "nav_forward" feature, ok stays false and the "not found" reply is
            // returned.
            if (kw.length() != 0 && OnlineLicense.isFeatureEnabled(ctx, "nav_forward")) {
                String encA = AmStackParser.urlEncode(kw);
                String uri = "androidauto://arroundpoi?sourceApplication=softname&keywords=" + encA + "&dev=0";
                ok = AmStackParser.openUri(ctx, uri);
                // When the nearby-search URI is not accepted, the code falls back to a plain POI
                // search with the same keyword.
                if (!ok) {
                    android.util.Log.w("XpNavIntent", "周边 URI 没被接收，退回普通检索: " + kw);
                    ok = AmStackParser.searchPoi(ctx, kw);
                }
            }
            return ok ? ("已打开附近的" + kw + "，说第几个") : ("附近的" + kw + "没搜到");
        }

        boolean isRoute = text.contains("路线") || text.contains("怎么走");
        String dest = null;
        if (isRoute) {
            // Markers are tried in list order, and the first one leaving at least 2 characters of
            // destination wins. For example, "规划路线到西湖" gives "西湖".
            String[] routeSubs = {"规划路线到", "规划到", "路线到", "规划路线", "路线", "怎么走到", "怎么去"};
            for (int i = 0; i < routeSubs.length; i++) {
                int idx = text.indexOf(routeSubs[i]);
                if (idx >= 0) {
                    String d = text.substring(idx + routeSubs[i].length());
                    d = d.replace("导航", "").replace("一下", "").replace("吧", "").replace("呢", "").replace("，", "").replace(",", "").replace("。", "").trim();
                    if (d.length() >= 2) { dest = d; break; }
                }
            }
        }
        if (dest != null) {
            // Sets route mode before searching. The plain go-to path in processVoiceText clears
            // it, so the same search can feed either flow.
            NavCandidates.routeMode = true;
            return NavCandidates.searchDestination(ctx, dest);
        }
        return null;
    }

    /**
     * Overwrites seatRole only when a seat is named, checking passenger before driver. Otherwise
     * the earlier value is kept, so a seat named once carries over to later utterances.
     */
    public static void updateSeatFromText(String text) {
        if (text.contains("副驾") || text.contains("前排右") || text.contains("前右")) seatRole = "passenger";
        else if (text.contains("主驾") || text.contains("驾驶位") || text.contains("司机")) seatRole = "driver";
    }

    /**
     * Questions return null. The method keeps the longest OEM_TABLE carControl name found in the
     * text (bestHeld) and a second one (bestHeldMode), ignoring names shorter than 2 characters.
     * Aliases then add matches under their table name.
     */
    public static String handleCarControl(Context ctx, String text) {
        if (text.length() < 2) return null;
        if (text.contains("吗") || text.contains("是否") || text.contains("有没有") || text.contains("怎么样")) return null;
        String[][] table = ApiClient.OEM_TABLE;
        String bestHeld = null; String bestHeldMode = null;
        for (int i = 0; i < table.length; i++) {
            String[] row = table[i];
            if (!"carControl".equals(row[0])) continue;
            if (row[1].length() < 2) continue;
            if (text.contains(row[1])) {
                if (bestHeld == null || row[1].length() > bestHeld.length()) {
                    bestHeldMode = bestHeld; bestHeld = row[1];
                } else if (bestHeldMode == null || row[1].length() > bestHeldMode.length()) {
                    bestHeldMode = row[1];
                }
            }
        }
        String[][] table2 = ApiClient.ALIAS_TABLE;
        for (int j = 0; j < table2.length; j++) {
            String[] row = table2[j];
            String modeName = row[1];
            for (int i = 0; i < table.length; i++) {
                String[] t = table[i];
                if (!"carControl".equals(t[0])) continue;
                // An alias counts only if its target name exists as a carControl row. The break
                // stops after the first such row.
                if (t[1].equals(modeName)) {
                    if (row[0].length() >= 2 && text.contains(row[0])) {
                        if (bestHeld == null || modeName.length() > bestHeld.length()) {
                            bestHeldMode = bestHeld; bestHeld = modeName;
                        } else if (bestHeldMode == null || modeName.length() > bestHeldMode.length()) {
                            bestHeldMode = modeName;
                        }
                    }
                    break;
                }
            }
        }
        if (bestHeld == null) return null;
        // A second match that is not part of the best match is treated as ambiguous. For example,
        // "车窗" inside "主驾车窗" passes, but two unrelated names give null.
        if (bestHeldMode != null && !bestHeld.contains(bestHeldMode)) return null;
        // Any of these words selects CLOSE, even when an open word is also present. With no action
        // word at all, the method returns null.
        boolean openKey  = text.contains("关") || text.contains("解锁") || text.contains("解除") || text.contains("停止");
        boolean openOp   = openKey || text.contains("开") || text.contains("启动") || text.contains("切换") || text.contains("设置") || text.contains("调");
        if (!openOp) return null;
        return VoiceHelper.handleOemCommand(ctx, bestHeld, openKey ? "CLOSE" : "OPEN");
    }

    /**
     * Returns true unless ctx is null or startRememberedSplit throws.
     */
    public static boolean openSplitScreen(Context ctx) {
        if (ctx == null) return false;
        try {
            SplitManager.startRememberedSplit(ctx);
            return true;
        } catch (Throwable e) {
            LogUtil.logErrorWithPrefix(e, new StringBuilder("打开分屏失败: "), "XpDoubao");
            return false;
        }
    }

    /**
     * Normalization removes line breaks, ASCII spaces and full-width comma, period, exclamation
     * and question marks, then caps the text at 60 characters. Full-width spaces are left in.
     */
    public static String processVoiceText(Context ctx, String rawText) {
        String text = rawText == null ? "" : rawText
                .replace("\r", " ")
                .replace("\n", " ")
                .trim()
                .replace("，", "")
                .replace("。", "")
                .replace("！", "")
                .replace("？", "")
                .replace(" ", "");
        if (text.length() > 60) text = text.substring(0, 60);
        if (text.length() == 0) return null;

        String cmdReply = ServiceControl.matchCommand(text);
        // Any non-null result from matchCommand ends routing with a null reply, so no later
        // handler sees the text.
        if (cmdReply != null) return null;
        // A keyword of an automation task (语音关键词 trigger) comes before the car handlers and runs that task.
        String taskNames = TaskRepository.dispatchVoice(text);
        if (taskNames != null) return "已执行任务：" + taskNames;

        // "关" and "开" on their own already cover the longer forms. Both flags can be true at once,
        // and most branches let close win.
        boolean wantsClose = text.contains("关") || text.contains("关闭") || text.contains("关掉") || text.contains("停止");
        boolean wantsOpen = text.contains("开") || text.contains("打开") || text.contains("开启") || text.contains("启动") || text.contains("来点") || text.contains("播放");

        // The song query is worked out here but used only in the comfort check and near the end.
        // Any earlier car command that matches wins even if the text begins with "播放".
        String musicQuery = null;
        java.util.regex.Matcher mm = musicPattern.matcher(text);
        if (mm.matches()) {
            String payload = mm.group(2).trim();
            boolean stripped = true;
            // Repeats passes until one pass removes nothing. For example, "晴天这首歌吧" loses "吧" in
            // the first pass and "这首歌" in the second, leaving "晴天".
            while (stripped) {
                stripped = false;
                for (int i = 0; i < fillerWords.length; i++) {
                    if (payload.endsWith(fillerWords[i])) {
                        payload = payload.substring(0, payload.length() - fillerWords[i].length()).trim();
                        stripped = true;
                    }
                }
            }

            payload = payload.replace("《", "").replace("》", "")
                    .replace("\"", "").replace("“", "").replace("”", "").trim();
            // Only payloads of 2 to 30 characters are considered for a song search.
            if (!(payload.length() < 2 || payload.length() > 30)) {
                boolean blocked = false;
                String lowerPayload = payload.toLowerCase();
                for (int i = 0; i < nonMusicKeywords.length; i++) {
                    if (lowerPayload.contains(nonMusicKeywords[i])) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) musicQuery = payload;
            }
        }

        int listIndex = 0;
        if (text.contains("第")) {
            // Digits are collected from the whole text and only the first one is used. "第三个" gives
            // 3, "第十" gives 10, and "第12个" gives 1.
            String digits = text.replaceAll("[^0-9一二三四五六七八九十]", "");
            if (digits.length() != 0) {
                char c = digits.charAt(0);
                if (c >= '1' && c <= '9') listIndex = c - '0';
                else {
                    String cn = "一二三四五六七八九十";
                    int ci = cn.indexOf(c);
                    if (ci >= 0) listIndex = ci + 1;
                }
            }
        }
        if (listIndex > 0) {
            String navPick = NavCandidates.pickCandidate(ctx, listIndex);
            // A navigation candidate pick wins. A reply beginning with "还没有候选列表" means no list
            // exists, so the code tries clicking the Nth clickable node on screen instead.
            if (navPick != null && !navPick.startsWith("还没有候选列表")) return navPick;
            String picked = null;
            try {
                AccessibilityService sv = DoubaoA11y.inst;
                if (sv != null && listIndex >= 1) {
                    android.view.accessibility.AccessibilityNodeInfo sroot = sv.getRootInActiveWindow();
                    if (sroot != null) {
                        java.util.ArrayList<android.view.accessibility.AccessibilityNodeInfo> rows = new java.util.ArrayList<>();
                        ApiClient.collectClickable(0, sroot, rows);
                        sroot.recycle();
                        if (rows.size() >= listIndex) {
                            // Clickable nodes are sorted with BoundsComparator, and listIndex is
                            // 1-based. Fewer rows than listIndex leaves picked null.
                            java.util.Collections.sort(rows, new BoundsComparator(3));
                            android.view.accessibility.AccessibilityNodeInfo target = rows.get(listIndex - 1);
                            picked = ApiClient.describeNode(target);
                            if (!target.performAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK)) picked = null;
                        }
                    }
                }
            } catch (Throwable ignored) {}
            // With a list index present this branch always returns, so such utterances never reach
            // later handlers.
            return picked == null ? ("没点到第" + listIndex + "个（列表不在前台或还没加载）")
                    : ("已选第" + listIndex + "个：" + picked);
        }

        String navReply = handleNavigation(ctx, text);
        if (navReply != null) return navReply;

        String goNav = null;
        // Entries are tried in order, with "去" last as a catch-all. The first one leaving at least
        // 2 characters wins. For example, "我想去机场" gives "机场" and a non-route search.
        String[] goSubs = {"导航去", "导航到", "带我导航去", "带我去", "我要去", "我想去", "去往", "导航:", "导航：", "去"};
        for (int i = 0; i < goSubs.length; i++) {
            int idx = text.indexOf(goSubs[i]);
            if (idx >= 0) {
                String d = text.substring(idx + goSubs[i].length());
                d = d.replace("导航", "").replace("一下", "").replace("吧", "").replace("呢", "").replace("，", "").replace(",", "").replace("。", "").trim();
                if (d.length() >= 2) { goNav = d; break; }
            }
        }
        if (goNav != null) { NavCandidates.routeMode = false; return NavCandidates.searchDestination(ctx, goNav); }

        // Car-part words block the climate branch, so "座椅通风" is handled by the seat section
        // instead. "度" counts for climate unless it is part of "亮度".
        boolean wantWindow = text.contains("车窗") || text.contains("天窗") || text.contains("座椅") || text.contains("后视镜") || text.contains("方向盘");
        boolean wantAirCond = text.contains("空调") || text.contains("温度") || (text.contains("度") && !text.contains("亮度")) || text.contains("制冷") || text.contains("制热") || text.contains("通风") || text.contains("循环") || text.contains("除霜") || text.contains("除雾");

        String acReply = null;
        String seat = null;
        if (!wantWindow && wantAirCond) {
            if (text.contains("副驾") || text.contains("右边")) seat = "副驾";
            else if (text.contains("主驾") || text.contains("左边") || text.contains("驾驶位")) seat = "主驾";
            String seatLbl = seat == null ? "温度" : (seat + "温度");
            String mode = null;
            if (text.contains("内循环")) mode = "内循环";
            else if (text.contains("外循环")) mode = "外循环";
            else if (text.contains("后除霜") || text.contains("后除雾")) mode = "后除霜";
            else if (text.contains("除霜") || text.contains("除雾")) mode = "前除霜";
            else if (text.contains("制冷")) mode = "制冷";
            else if (text.contains("制热")) mode = "制热";
            else if (text.contains("通风")) mode = "通风";
            else if (text.contains("自动")) mode = "自动";

            // A mode is applied only when "关" is absent. Otherwise the text goes on to the max/min
            // and temperature parsing below.
            if (mode != null && !text.contains("关")) {
                boolean ok = false;
                if ("内循环".equals(mode)) ok = AirControl.setInnerMode(ctx, 1);
                else if ("外循环".equals(mode)) ok = AirControl.setInnerMode(ctx, 0);
                else if ("前除霜".equals(mode)) ok = AirControl.setFrontDefrost(ctx, true);
                else if ("后除霜".equals(mode)) {
                    // ok becomes true only when both the setting write and the cache save complete
                    // without throwing.
                    try { AirControl.writeSettingInt(ctx, "strCarRearDefrost", 1); AirControl.saveCache(ctx, "ac_rear_defrost", Boolean.TRUE); ok = true; } catch (Throwable e) { LogUtil.logErrorWithPrefix(e, new StringBuilder("写 strCarRearDefrost 失败: "), "XpAc"); }
                }
                else if ("制冷".equals(mode)) ok = AirControl.setMode(ctx, 1);
                else if ("制热".equals(mode)) ok = AirControl.setMode(ctx, 2);
                else if ("通风".equals(mode)) ok = AirControl.setMode(ctx, 3);
                else if ("自动".equals(mode)) ok = AirControl.setMode(ctx, 0);
                // A failed send leaves acReply null, so the text goes on to the power and later
                // checks.
                acReply = ok ? ("已下发：" + mode) : null;
            } else if (text.contains("最高") || text.contains("最大") || text.contains("最热")) {
                acReply = sendTemperature(ctx, seat, 32) ? ("已下发：" + seatLbl + "调到最高（32℃）") : null;
            } else if (text.contains("最低") || text.contains("最小") || text.contains("最冷")) {
                acReply = sendTemperature(ctx, seat, 18) ? ("已下发：" + seatLbl + "调到最低（18℃）") : null;
            } else {
                // Takes the first two-digit number between 18 and 32. For example, "调到26度" gives
                // 26.
                Matcher tm = Pattern.compile("(\\d{2})").matcher(text); int explicit = -1;
                while (tm.find()) { int n = Integer.parseInt(tm.group(1)); if (n >= 18 && n <= 32) { explicit = n; break; } }
                if (explicit < 0) {
                    // Longer Chinese numerals are listed first, so "二十六" matches before "二十" and
                    // gives 26.
                    String[] cn2 = {"三十二", "三十一", "三十", "二十九", "二十八", "二十七", "二十六", "二十五", "二十四", "二十三", "二十二", "二十一", "二十", "十九", "十八"};
                    int[] cv = {32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18};
                    for (int i = 0; i < cn2.length; i++) if (text.contains(cn2[i])) { explicit = cv[i]; break; }
                }
                if (explicit >= 18 && explicit <= 32) {
                    acReply = sendTemperature(ctx, seat, explicit) ? ("已下发：" + seatLbl + explicit + "℃") : null;
                } else {
                    // Steps one degree from the current driver temperature. Text with both up and
                    // down words, or neither, sends nothing.
                    boolean up = text.contains("高") || text.contains("升") || text.contains("加");
                    boolean dn = text.contains("低") || text.contains("降") || text.contains("减");
                    if (up && !dn) {
                        int cur = AirControl.readState(ctx).driverTemp;
                        acReply = sendTemperature(ctx, seat, cur + 1) ? (seatLbl + "升高 1℃") : null;
                        if (acReply != null) acReply = "已下发：" + acReply;
                    } else if (dn && !up) {
                        int cur = AirControl.readState(ctx).driverTemp;
                        acReply = sendTemperature(ctx, seat, cur - 1) ? (seatLbl + "降低 1℃") : null;
                        if (acReply != null) acReply = "已下发：" + acReply;
                    }
                }
            }
        }
        if (acReply != null) return acReply;

        if (text.contains("空调") || text.contains("制冷") || text.contains("制热") || text.contains("温度调")) {
            // A climate word without an open or close word returns null, which ends routing.
            if (!wantsClose && !wantsOpen) return null;
            return AirControl.setPower(ctx, !wantsClose) ? (wantsClose ? "已下发：关空调" : "已下发：开空调") : null;
        }

        // 没提空调、只说冷/热/闷时直接开空调
        if (!wantsClose && musicQuery == null && !isChitChat(text)
                && !text.contains("座椅") && !text.contains("后视镜") && !text.contains("方向盘")) {
            String[] comfortWords = {"有点冷", "好冷", "太冷", "冷死了", "冷死", "很冷", "真冷", "有些冷",
                    "有点热", "好热", "太热", "热死了", "热死", "很热", "真热", "有些热",
                    "有点闷", "好闷", "太闷", "闷死了", "闷死", "很闷", "真闷", "有些闷",
                    "我冷", "我热", "我闷"};
            boolean hitComfort = false;
            for (int i = 0; i < comfortWords.length; i++) {
                if (text.contains(comfortWords[i])) { hitComfort = true; break; }
            }
            if (hitComfort) {
                return AirControl.setPower(ctx, true) ? "已下发：开空调" : null;
            }
        }

        // "车窗锁" is left out here so the window-lock text reaches the later handlers.
        boolean chuanghu = text.contains("车窗锁");
        if (!chuanghu && (text.contains("车窗") || text.contains("开窗") || text.contains("关窗") || text.contains("玻璃"))) {
            // 挡位：1=R 2=N 3=D，R/D 挡不动车窗
            int dr = VoiceHelper.getGearLevel(ctx);
            // Gear levels 1 (R) and 3 (D) block window commands and return a refusal instead of
            // null.
            if (dr == 1 || dr == 3) {
                int logGear = VoiceHelper.getGearLevel(ctx);
                android.util.Log.i("XpDoubao", "车窗联锁拦截 挡位="
                        + (logGear == 1 ? "R" : logGear == 2 ? "N" : logGear == 3 ? "D" : "未知") + " 句=" + text);
                int replyGear = VoiceHelper.getGearLevel(ctx);
                return "现在挂在"
                        + (replyGear == 1 ? "R" : replyGear == 2 ? "N" : replyGear == 3 ? "D" : "未知")
                        + "挡，车窗先不执行，停稳再说";
            }
            if (text.contains("通风")) {
                String ventBody = null;
                try {
                    org.json.JSONObject b = new org.json.JSONObject();
                    b.put("name", "车窗"); b.put("mode", "车窗通风"); b.put("operation", "OPEN");
                    ventBody = ApiClient.buildCommand("carControl", b);
                } catch (Throwable ignored) {}
                return ApiClient.send(ctx, ventBody) ? "已下发：车窗通风" : null;
            }
            // Without an open or close word the method returns null and routing ends.
            if (!wantsOpen && !wantsClose) return null;
            boolean open = !wantsClose;
            String part = null;
            String openStr = "已下发：关";
            updateSeatFromText(text);
            // All-windows words are checked first; the single word "都" is enough to select all
            // windows. Then named windows are checked in the listed order.
            if (text.contains("所有") || text.contains("全部") || text.contains("四个") || text.contains("四门") || text.contains("全车") || text.contains("整车") || text.contains("都")) part = "所有窗户";
            else if (text.contains("副驾")) part = "副驾车窗";
            else if (text.contains("左后")) part = "左后车窗";
            else if (text.contains("右后")) part = "右后车窗";
            else if (text.contains("主驾") || text.contains("驾驶位") || text.contains("司机")) part = "主驾车窗";
            // If no window is named, the speaker's seat is used: seatRole first, then the "seat"
            // preference, defaulting to the driver.
            if (part == null) {
                String s;
                if (seatRole != null) {
                    s = seatRole;
                } else {
                    s = "driver";
                    try { String sv = VoiceHelper.prefs(ctx).getString("seat", "driver"); if ("passenger".equals(sv)) s = "passenger"; } catch (Throwable ignored) {}
                }
                part = (("passenger".equals(s) ? "副驾" : "主驾") + "车窗");
            }
            String b = ApiClient.buildWindowCommand(part, open);
            return ApiClient.send(ctx, b) ? (wantsClose ? openStr : "已下发：开") + part : null;
        }
        String carMode = applyCarMode(ctx, text);
        if (carMode != null) return carMode;

        // A colour name is tried first, then restoring the rhythm effect, then handing control
        // back to auto. Only after that does the branch fall back to plain on and off.
        if (text.contains("氛围灯") || text.contains("氛围")) {
            String c = AmbientLamp.resolveColorName(text);
            if (c != null) return AmbientLamp.setManualColor(ctx, c) ? ("已下发：氛围灯" + c) : "氛围灯颜色没发出去";
            if (text.contains("律动") || text.contains("跟随音乐") || text.contains("恢复流光")) {
                AmbientLamp.saveManualOn(ctx, false); AmbientLamp.saveManualColor(ctx, -1); return "已恢复氛围灯律动";
            }
            if (text.contains("自动")) return ((ctx == null) ? false : AmbientLamp.setOverride(ctx, false)) ? "已下发：氛围灯交回车机自动" : null;
            if (!wantsOpen && !wantsClose) return null;
            return AmbientLamp.applyUserSwitch(ctx, !wantsClose) ? (wantsClose ? "已下发：关氛围灯" : "已下发：开氛围灯") : "氛围灯没发出去（setlamp 广播异常）";
        }

        // Child-lock phrases are excluded. lock is false when the text has an unlock word or any
        // close word.
        if (!text.contains("童锁") && !text.contains("儿童锁")
                && (text.contains("锁车") || text.contains("上锁") || text.contains("锁门") || text.contains("解锁") || text.contains("开锁") || (text.contains("车门") && text.contains("锁")))) {
            boolean lock = !(text.contains("解锁") || text.contains("开锁") || wantsClose);
            return AmStackParser.setDoorLock(ctx, lock) ? (lock ? "已发送上锁指令" : "已发送解锁指令") : "车门锁指令发送失败";
        }

        if (text.contains("雾灯")) {
            // Only the rear fog light is controlled. Any other fog-light text gets a fixed "not
            // available" reply.
            if (!text.contains("后雾灯")) return "本车没有前雾灯控制";
            boolean sent = ApiClient.setLightState(ctx, "CARLIGHT_REARFOGCTL", wantsClose ? 0 : 1);
            return !sent ? null : (wantsClose ? "已下发：关后雾灯" : "已下发：开后雾灯");
        }
        if (text.contains("示廓灯")) {
            boolean sent = ApiClient.setLightState(ctx, "CARLIGHT_SHEKUODENG", wantsClose ? 0 : 1);
            return !sent ? null : (wantsClose ? "已下发：关示廓灯" : "已下发：开示廓灯");
        }
        // "灯光设置" is excluded so it reaches handleDeviceCommand as a settings-page request.
        if (!text.contains("灯光设置") && (text.contains("车灯") || text.contains("大灯") || text.contains("近光") || text.contains("灯光") || text.contains("开灯") || text.contains("关灯"))) {
            if (!wantsOpen && !wantsClose) return null;
            boolean sent = ApiClient.setLightState(ctx, "CARLIGHT_JINGUANG", wantsClose ? 0 : 1);
            return !sent ? null : (wantsClose ? "已下发：关近光灯" : "已下发：开近光灯");
        }
        // Mirror heating gets a fixed reply and is checked before folding, so it never sends a
        // fold command.
        if (text.contains("后视镜") && text.contains("加热")) {
            return "后视镜加热未通过该通道验证，请用原车语音";
        }
        if (text.contains("后视镜")) {
            // Folds by default. The mirrors unfold only when an open word or "展开" is present and
            // no close word is.
            boolean fold = wantsClose || (!wantsOpen && !text.contains("展开"));
            String msg = ApiClient.buildMirrorCommand(fold);
            return !ApiClient.send(ctx, msg) ? null : (fold ? "已下发：折叠后视镜" : "已下发：展开后视镜");
        }

        if (text.contains("座椅") || text.contains("靠背") || text.contains("坐垫")) {
            updateSeatFromText(text);
            // seatName always resolves to a seat. indices is null when no seat is named, and the
            // massage, vent and heat paths below then use a single broadcast instead of per-seat
            // SeatControl calls.
            String seatName = resolveSeatName(ctx, text);
            int[] indices = resolveSeatIndices(text);
            String part = parseSeatPart(text);
            if (part != null) {
                String seatMove = parseSeatDirection(text);
                if (seatMove != null) {
                    int dr = VoiceHelper.getGearLevel(ctx);
                    // Seat moves use the same gear lock as windows: R or D refuses the move.
                    if (dr == 1 || dr == 3) {
                        int replyGear = VoiceHelper.getGearLevel(ctx);
                        return "现在挂在" + (replyGear == 1 ? "R" : replyGear == 2 ? "N" : replyGear == 3 ? "D" : "未知") + "挡，座椅调节先不执行";
                    }
                    String b = ApiClient.buildSeatMove(seatName, part, seatMove);
                    if (!ApiClient.send(ctx, b)) return null;
                    String partLabel = "座椅靠背位置".equals(part) ? "靠背" : "座椅坐垫位置".equals(part) ? "坐垫" : "";
                    // A "_LITTLE" suffix adds "一点" to the reply, and "DOWN" is the default label.
                    boolean little = seatMove.endsWith("_LITTLE");
                    String dir = seatMove.replace("_LITTLE", "");
                    String dirLabel;
                    if ("BACK".equals(dir)) dirLabel = "往后";
                    else if ("FORWARD".equals(dir)) dirLabel = "往前";
                    else if ("UP".equals(dir)) dirLabel = "升高";
                    else dirLabel = "降低";
                    return "已下发：" + seatName + partLabel + (little ? dirLabel + "一点" : dirLabel);
                }
            }

            boolean isMassage = text.contains("按摩");
            if (isMassage) {
                String mode = parseMassageMode(text);
                if (indices == null) {
                    if (mode != null) {
                        return ApiClient.send(ctx, ApiClient.buildMassageMode(seatName, mode)) ? ("已下发：" + seatName + "按摩调到" + mode) : null;
                    }
                    String d = ApiClient.buildSeatSwitch(!wantsClose, seatName, "座椅按摩");
                    return ApiClient.send(ctx, d) ? ((wantsClose ? "已下发：关" : "已下发：开") + seatName + "按摩") : null;
                }
                boolean ok = true;
                // Each seat index is applied in turn, stopping at the first failure. Any failure
                // makes the reply null.
                for (int i : indices) {
                    if (mode != null) {
                        ok = SeatControl.setMassageMode(ctx, mode, i);
                    } else {
                        ok = SeatControl.setMassage(i, ctx, !wantsClose);
                    }
                    if (!ok) break;
                }
                return ok ? (mode != null ? ("已下发：" + seatName + "按摩调到" + mode) : ((wantsClose ? "已下发：关" : "已下发：开") + seatName + "按摩")) : null;
            }

            boolean isVent = text.contains("通风");
            boolean isHeat = text.contains("加热");
            if (isVent || isHeat) {
                String what = isVent ? "座椅通风" : "座椅加热";
                if (indices == null) {
                    String d = ApiClient.buildSeatSwitch(!wantsClose, seatName, what);
                    return ApiClient.send(ctx, d) ? ((wantsClose ? "已下发：关" : "已下发：开") + seatName + (isVent ? "通风" : "加热")) : null;
                }
                boolean ok = true;
                for (int i : indices) {
                    ok = SeatControl.applySeatLevel(ctx, i, isVent, !wantsClose);
                    if (!ok) break;
                }
                return ok ? ((wantsClose ? "已下发：关" : "已下发：开") + seatName + (isVent ? "通风" : "加热")) : null;
            }
        }

        // Seat text that matched no seat action falls through to these generic handlers.
        String radioReply = VoiceHelper.handleRadioCommand(ctx, text);
        if (radioReply != null) return radioReply;

        // The tried order matters: OEM text comes before device commands and generic car control,
        // and the first non-null reply wins.
        String oemReply = ApiClient.handleOemText(ctx, text);
        if (oemReply != null) return oemReply;

        String devReply = handleDeviceCommand(ctx, text);
        if (devReply != null) return devReply;

        String carCtlReply = handleCarControl(ctx, text);
        if (carCtlReply != null) return carCtlReply;

        if (text.contains("方向盘") && text.contains("加热")) {
            String b = ApiClient.buildWheelHeat(!wantsClose);
            return ApiClient.send(ctx, b) ? ((wantsClose ? "已下发：关" : "已下发：开") + "方向盘加热") : null;
        }

        String acreen = parseScreenAction(text);
        if (acreen != null) {
            // The accessibility action result selects the reply. A failed action returns null.
            return DoubaoA11y.screenAction(acreen) ? ("home".equals(acreen) ? "已退出，回到主页" : "已返回上一屏") : null;
        }

        if (text.contains("分屏")) {
            boolean wantExit = text.contains("退出") || text.contains("关闭") || text.contains("取消") || text.contains("收起");
            boolean wantSys  = text.contains("系统分屏") || text.contains("原生分屏") || text.contains("系统多窗口");
            // The system split needs the accessibility clicker instance. Without it a reply
            // explains why nothing happened.
            if (wantSys && XpDialogClicker.instance == null) return "系统分屏要无障碍服务，现在没连上";
            if (wantExit && SplitManager.splitActive) {
                SplitManager.stopSplit(ctx);
                return "已退出分屏";
            }
            // When the desktop is in front and the system split was not asked for, the remembered
            // split space is used.
            if (!wantSys && app.adbwifi.DeviceSettings.isDesktopFront(ctx)) {
                return wantExit ? "现在就在桌面，没有分屏可退" : (openSplitScreen(ctx) ? "已打开分屏空间" : "分屏空间打不开");
            }
            // Exit and enter both press the same system split toggle. Only the reply differs.
            if (wantExit) return XpDialogClicker.toggleSystemSplit() ? "已再按一次系统分屏开关（分屏中就退出）" : null;
            return XpDialogClicker.toggleSystemSplit() ? "已进入系统分屏，第二个应用在最近任务里挑" : null;
        }

        if (musicQuery != null) {
            // A false result means no search entry was found. searchHandedOff then tells whether
            // the player searched by itself or the user must paste the copied name.
            boolean needFallback = VoiceHelper.searchAndPlay(ctx, musicQuery);
            String label = VoiceHelper.lastSearchTitle == null ? "播放器" : VoiceHelper.lastSearchTitle;
            return !needFallback ? "没有可用的搜歌入口，歌名已复制到剪贴板"
                    : (VoiceHelper.searchHandedOff ? ("正在" + label + "里搜《" + musicQuery + "》") : ("已打开" + label + "，歌名已复制，请粘贴搜索"));
        }

        // This is the last resort: the open-verb payload is tried as a local app name.
        String gameQuery = extractSongName(text);
        if (gameQuery != null && ApiClient.openLocalApp(ctx, gameQuery)) return "已在本机打开：" + gameQuery;
        return null;
    }

    /**
     * Home phrases are checked first, then back phrases. After that, only the first close verb
     * that begins the text is examined. A pronoun object returns null. For example, "退出游戏" gives
     * "home", while "关闭车窗" gives null and reaches the window handler.
     */
    public static String parseScreenAction(String t) {
        if (t.contains("关闭应用") || t.contains("关掉应用") || t.contains("退出应用")
                || t.contains("关闭软件") || t.contains("退出软件")
                || t.contains("回主页") || t.contains("回桌面") || t.contains("到桌面")
                || t.contains("主屏幕") || t.contains("返回首页") || t.contains("回到首页")) return "home";
        if (t.contains("返回上一") || t.contains("上一页") || t.contains("上一屏") || t.contains("后退") || t.contains("返回键")) return "back";
        String[] closeWords = {"关闭", "关掉", "关了", "退出", "结束", "停止"};
        for (int i = 0; i < closeWords.length; i++) {
            if (!t.startsWith(closeWords[i])) continue;
            String rest = t.substring(closeWords[i].length()).replace("一下", "").replace("吧", "").replace("呢", "");
            if (rest.length() != 0) {
                String target = rest.replace("了", "").replace("掉", "").replace("啊", "").replace("的", "");
                boolean pronoun = target.equals("它") || target.equals("他") || target.equals("她") || target.equals("这")
                        || target.equals("那") || target.equals("这个") || target.equals("那个");
                // 车控类对象交给后面的车控处理，其余视为关闭当前应用
                if (!pronoun && !(rest.contains("空调") || rest.contains("窗") || rest.contains("座椅") || rest.contains("后视镜")
                        || rest.contains("方向盘") || rest.contains("灯") || rest.contains("加热") || rest.contains("循环")
                        || rest.contains("通风") || rest.contains("除霜") || rest.contains("温度") || rest.contains("音量")
                        || rest.contains("导航") || rest.contains("地图"))) return "home";
            }
            // The break stops after the first verb the text starts with, even when that verb
            // yields no action.
            break;
        }
        return null;
    }

    /**
     * Any "点" adds "_LITTLE". Direction is checked in the order back, forward, up, down, and the
     * bare "高" or "低" is enough. For example, "靠背往后一点" gives "BACK_LITTLE".
     */
    public static String parseSeatDirection(String text) {
        String tilt;
        if (text.contains("一点") || text.contains("一些") || text.contains("点") || text.contains("稍微") || text.contains("微微")) tilt = "_LITTLE";
        else tilt = "";
        if (text.contains("往后") || text.contains("向后") || text.contains("后仰") || text.contains("后退") || text.contains("靠后")) return "BACK" + tilt;
        if (text.contains("往前") || text.contains("向前") || text.contains("前倾") || text.contains("前移")) return "FORWARD" + tilt;
        if (text.contains("升高") || text.contains("调高") || text.contains("高") || text.contains("往上")) return "UP" + tilt;
        if (text.contains("降低") || text.contains("调低") || text.contains("低") || text.contains("往下")) return "DOWN" + tilt;
        return null;
    }

    public static String parseSeatPart(String text) {
        // Heat, vent and massage return null so processVoiceText skips the move path for them.
        if (text.contains("加热") || text.contains("通风") || text.contains("按摩")) return null;
        if (text.contains("靠背") || text.contains("后仰") || text.contains("椅背")) return "座椅靠背位置";
        // Height words choose the cushion, and forward or back words choose the whole seat. For
        // example, "座椅往前" gives "座椅位置".
        if (text.contains("坐垫") || text.contains("升高") || text.contains("调高") || text.contains("高一点")
                || text.contains("降低") || text.contains("调低") || text.contains("低一点") || text.contains("往下")) return "座椅坐垫位置";
        if (text.contains("往前") || text.contains("向前") || text.contains("往后") || text.contains("向后")
                || text.contains("前倾") || text.contains("后退") || text.contains("往后靠")) return "座椅位置";
        return null;
    }

    /**
     * Named seats are checked in order, so "前排右" resolves to the passenger before the broader "前排"
     * check. With no seat named, seatRole is used, then the "seat" preference, defaulting to the
     * driver.
     */
    public static String resolveSeatName(Context ctx, String text) {
        if (text.contains("主驾") || text.contains("驾驶位") || text.contains("司机")) return "主驾座椅";
        if (text.contains("副驾") || text.contains("前排右") || text.contains("前右")) return "副驾座椅";
        if (text.contains("左后")) return "后排左座椅";
        if (text.contains("右后")) return "后排右座椅";
        if (text.contains("后排")) return "后排座椅";
        if (text.contains("前排")) return "前排座椅";
        String role;
        if (seatRole != null) {
            role = seatRole;
        } else {
            role = "driver";
            try { if ("passenger".equals(VoiceHelper.prefs(ctx).getString("seat", "driver"))) role = "passenger"; } catch (Throwable ignored) {}
        }
        return ("passenger".equals(role) ? "副驾" : "主驾") + "座椅";
    }

    /**
     * Index 0 is the driver, 1 the passenger, 2 rear-left and 3 rear-right. Null when no seat is
     * named tells callers to use the broadcast switch path.
     */
    public static int[] resolveSeatIndices(String text) {
        if (text.contains("主驾") || text.contains("驾驶位") || text.contains("司机")) return new int[]{0};
        if (text.contains("副驾") || text.contains("前排右") || text.contains("前右")) return new int[]{1};
        if (text.contains("左后")) return new int[]{2};
        if (text.contains("右后")) return new int[]{3};
        if (text.contains("后排")) return new int[]{2, 3};
        if (text.contains("前排")) return new int[]{0, 1};
        return null;
    }
}
