/*
 * Builds a scrolling settings page for voice takeover and keeps it in sync with stored state.
 * onCreate inflates the layout, then buildUi appends section headers and switch, value and action
 * rows into one container. Each row's listener gets this activity and an integer code. refresh
 * rewrites every switch and displayed value from preferences, global settings and helper classes,
 * and runs again on each onResume. Fields keep the rows' value and subtitle TextViews, so refresh
 * updates text without rebuilding rows. Apart from refresh, the public methods are not called
 * inside this class; they show dialogs, apply switch changes or start a knowledge-base refresh.
 */
package com.welrerio.launcher;

import adb.AdbHelper;

import app.aircon.ui.SettingsRowBuilder;
import app.aircon.ui.DialogUtils;
import app.aircon.ui.SwitchToggleListener;

import app.launcher.ApiKeySaveCallback;
import app.launcher.IntentHelper;
import app.launcher.LogUtil;
import app.launcher.PolicyTask;
import app.launcher.SettingsClickListener;
import app.launcher.SettingsInputCallback;
import app.launcher.SettingsItemChoiceListener;
import app.launcher.SettingsSwitchListener;
import app.launcher.ThemedActivity;
import app.launcher.ThemeColors;

import app.voice.AiAssistant;
import app.voice.ApiClient;
import app.voice.KnowledgeBase;
import app.voice.VoiceHelper;
import app.voice.VoiceOpt;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.launcher.xiaoxiao.DoubaoA11y;

import java.util.ArrayList;
import java.util.List;

/**
 * 「晓晓」语音接管设置页：语音接管、歌词、模型与播报、地点与导航、权限与状态。
 */
public class XiaoxiaoSettingsActivity extends ThemedActivity {

    /**
     * Switches for voice, key replacement and greeting silence; refresh() sets them from stored
     * state and also fills the matching subtitle views.
     */
    private Switch mVoice, mReplace, mGreeting;
    /**
     * TextViews returned by valueRow and rowSub; refresh() rewrites their text, and several are
     * null-checked there before use.
     */
    private TextView mVoiceSub, mReplaceSub, mGreetingSub, mKeyValue, mModelValue,
            mPermEntry, mContValue, mSeatValue, mAmapValue, mLyricEntry,
            mKbValue, mProviderValue, mToneValue;
    /**
     * mContainer is the vertical list that every header and row is appended to; refresh() shows or
     * hides mOldPluginRow depending on whether the older package is installed.
     */
    private LinearLayout mContainer, mOldPluginRow;
    /**
     * True only while refresh() calls setChecked on the three switches. setChecked fires a
     * switch's OnCheckedChangeListener when the state changes, and this public flag lets code
     * reading it tell those programmatic changes from user taps.
     */
    public boolean mRefreshing;

    /**
     * Package name looked up through PackageManager to decide whether the old-plugin row is
     * visible.
     */
    private static final String OLD_PLUGIN = "com.welrerio.plugin.doubao.debug";

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_xiaoxiao);
        mContainer = findViewById(R.id.voice_container);
        ((TextView) findViewById(R.id.txt_voice_version)).setText("管线 v1.8.65");
        // The back button uses listener code 10; each row on this page passes a different code to
        // SettingsClickListener.
        findViewById(R.id.btn_back).setOnClickListener(new SettingsClickListener(this, 10));
        // buildUi must run before refresh(): refresh returns at once while mVoice is still null,
        // so this order is what lets the first refresh fill the page.
        buildUi();
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从系统设置返回时把所有开关的真实状态刷一遍
        refresh();
    }

    /** 全量刷新开关与副标题/值 */
    public final void refresh() {
        // Returns early until buildUi has assigned the rows.
        if (mVoice == null) return;
        mRefreshing = true;
        mVoice.setChecked(VoiceHelper.isVoiceEnabled(this));
        mReplace.setChecked(VoiceHelper.isKeyReplaceEnabled(this));
        // 静音开场默认开；偏好存在 xp_xiaoxiao
        mGreeting.setChecked(getApplicationContext().getSharedPreferences("xp_xiaoxiao", MODE_PRIVATE)
                .getBoolean("silence_greeting", true));
        // Cleared right after the three setChecked calls and before any text updates, so the flag
        // covers only the switch changes.
        mRefreshing = false;
        // Subtitles are re-read from the same sources as the switches just set.
        mVoiceSub.setText(VoiceHelper.isVoiceEnabled(this)
                ? "方向盘语音键 → 晓晓；原车小零保留" : "未开启，原车语音键不受影响");
        mReplaceSub.setText(VoiceHelper.isKeyReplaceEnabled(this)
                ? "识别小零窗口切换；关闭后只认方控广播"
                : "只认方控广播（可能受原车优先级影响）");
        mGreetingSub.setText(getApplicationContext().getSharedPreferences("xp_xiaoxiao", MODE_PRIVATE)
                .getBoolean("silence_greeting", true)
                ? "接管时静音「在呢 / 听着呢」" : "保留原车问候语，可能与晓晓重叠");
        mLyricEntry.setText(lyricState());
        mKeyValue.setText(ApiClient.getKeyLabel(this));
        if (mProviderValue != null) mProviderValue.setText(AiAssistant.getProviderLabel(this));
        if (mModelValue != null) mModelValue.setText(AiAssistant.getModel(this));
        if (mKbValue != null) mKbValue.setText(KnowledgeBase.getStatusText(this));
        if (mToneValue != null) mToneValue.setText(VoiceHelper.getEdgeVoiceLabel(this));
        // permissionSummary re-runs all five permission checks on every refresh, including each
        // onResume.
        mPermEntry.setText(permissionSummary());
        // Any mode other than "off" or "always" shows the five-round label, including "auto" from
        // pickContMode and any unknown value.
        if (mContValue != null) {
            String evm = VoiceHelper.getContMode(this);
            mContValue.setText("off".equals(evm) ? "关闭" : "always".equals(evm) ? "一直听" : "最多 5 轮");
        }
        // Only a stored "passenger" shows the passenger label; a missing key, any other string or
        // an exception from the preferences all leave "driver".
        if (mSeatValue != null) {
            String sl = "driver";
            try {
                if ("passenger".equals(VoiceHelper.prefs(this).getString("seat", "driver")))
                    sl = "passenger";
            } catch (Throwable ignored) {
            }
            mSeatValue.setText("passenger".equals(sl) ? "副驾" : "主驾");
        }
        if (mAmapValue != null) mAmapValue.setText(amapKeyLabel());
        // GONE removes the row from layout, so the list closes up when the old package is absent.
        if (mOldPluginRow != null) mOldPluginRow.setVisibility(isOldPluginInstalled() ? View.VISIBLE : View.GONE);
    }

    /** 检测旧独立插件是否已安装 */
    private boolean isOldPluginInstalled() {
        // getPackageInfo throws when the package is not found; any throwable is treated as not
        // installed.
        try { getPackageManager().getPackageInfo(OLD_PLUGIN, 0); return true; }
        catch (Throwable t) { return false; }
    }

    private void buildUi() {
        // ===== 语音接管 =====
        section("语音接管");
        // Rows are appended in call order, so the order of calls here is the on-screen order. Each
        // valueRow call returns its value TextView, which is kept in a field for refresh().
        valueRow("搜歌用哪个播放器",
                "说“放 XX”时优先用它搜索；自动＝按已安装顺序",
                preferredPlayerLabel(), true, new SettingsClickListener(this, 13));
        mVoice = switchRow("晓晓语音",
                "方向盘语音键 → 晓晓；原车小零保留",
                VoiceHelper.isVoiceEnabled(this), new SettingsSwitchListener(this, 0));
        // rowSub returns null when the switch's parent is not the row root, so these subtitle
        // fields can be null.
        mVoiceSub = rowSub(mVoice);
        mReplace = switchRow("无障碍接管语音键",
                "识别小零窗口切换；关闭后只认方控广播",
                VoiceHelper.isKeyReplaceEnabled(this), new SettingsSwitchListener(this, 1));
        mReplaceSub = rowSub(mReplace);
        mGreeting = switchRow("接管时小零全程静音",
                "按住语音键接管后，小零全程不插话；问车况由原车播报",
                getApplicationContext().getSharedPreferences("xp_xiaoxiao", MODE_PRIVATE)
                        .getBoolean("silence_greeting", true),
                new SettingsSwitchListener(this, 2));
        mGreetingSub = rowSub(mGreeting);

        // 连续聆听：答完一句接着听的模式
        String evm = VoiceHelper.getContMode(this);
        // Uses the same mapping as refresh(): "off" and "always" get their own labels, and
        // everything else shows the five-round label.
        mContValue = valueRow("连续聆听", "答完接着听；可语音说“开始连续聆听 / 关闭连续聆听”",
                "off".equals(evm) ? "关闭" : "always".equals(evm) ? "一直听" : "最多 5 轮", true,
                new SettingsClickListener(this, 14));
        // 默认座位：说「开窗 / 座椅加热」这类不带座位的话时按哪边执行
        String sl = "driver";
        // Any failure reading the seat preference falls back to the driver seat.
        try {
            if ("passenger".equals(VoiceHelper.prefs(this).getString("seat", "driver")))
                sl = "passenger";
        } catch (Throwable ignored) {
        }
        mSeatValue = valueRow("默认座位",
                "说“开窗 / 座椅加热”这类不带座位的话时，按这个座位执行",
                "passenger".equals(sl) ? "副驾" : "主驾", true, new SettingsClickListener(this, 15));

        section("歌词");
        mLyricEntry = valueRow("桌面歌词", "桌面卡片上的歌词显示 · 副驾屏歌词开关也在同一页",
                lyricState(), true, new SettingsClickListener(this, 16));

        // ===== 模型与播报 =====
        section("模型与播报");
        // 模型服务商：火山方舟 / DeepSeek 官方，两家 Key 分开存
        mProviderValue = valueRow("模型服务商",
                "火山方舟 / DeepSeek 官方；两家 Key 分开存",
                AiAssistant.getProviderLabel(this), true, new SettingsClickListener(this, 17));
        mKeyValue = valueRow("大模型 Key",
                "只存本机；未配置时车控/天气仍可用 · 点开有申请步骤",
                ApiClient.getKeyLabel(this), true, new SettingsClickListener(this, 0));
        mModelValue = valueRow("模型名", "默认 " + AiAssistant.getModel(this) + "；开通别的型号就改这里",
                AiAssistant.getModel(this), true, new SettingsClickListener(this, 1));
        // 语音知识库：人设与车的事实，点一下联网刷新
        mKbValue = valueRow("语音知识库",
                "人设与这台车的事实；可联网更新，点这里立即拉一次",
                KnowledgeBase.getStatusText(this), true, new SettingsClickListener(this, 2));
        // 音色：微软免费音色，选完立即试听一句
        mToneValue = valueRow("音色", "微软免费音色：台湾腔 / 方言 / 粤语；选完立即试听一句",
                VoiceHelper.getEdgeVoiceLabel(this), true, new SettingsClickListener(this, 3));
        actionRow("测试播报", "用当前音色念一句，验证 TTS / 网络",
                new SettingsClickListener(this, 4));
        actionRow("立即聆听一次", "等同按一次方向盘语音键",
                new SettingsClickListener(this, 5));
        actionRow("开始连续聆听", "切到「一直听」并立刻开始；说“退下”才停",
                new SettingsClickListener(this, 6));
        // The lyric-fetch test row is added only when the application is debuggable; in other
        // builds no row with code 7 exists.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            actionRow("测试歌词取词", "示例/当前歌曲，验证网易云连通性",
                    new SettingsClickListener(this, 7));
        }

        // ===== 地点与导航 =====
        section("地点与导航");
        // The initial label comes from amapKeyLabel(), which shows only the last four characters
        // of a stored key.
        mAmapValue = valueRow("高德 Web Key",
                "只存本机；填了才能语音选点导航（说「第几个」）",
                amapKeyLabel(), true, new SettingsClickListener(this, 8));
        actionRow("测试地点检索", "用本机 Key 查一个地方，确认可用",
                new SettingsClickListener(this, 9));

        // ===== 权限与状态 =====
        section("权限与状态");
        mPermEntry = valueRow("权限状态",
                "无障碍 / 通知读取 / 悬浮窗 / 定位 / 本机 ADB 都在「权限管理」里",
                permissionSummary(), true, new SettingsClickListener(this, 11));
        // 仅在装了旧插件时显示（见 refresh），提醒关闭它的语音开关
        mOldPluginRow = baseRow("独立豆包插件",
                "检测到旧插件；建议关闭它的语音开关，避免重复接管");
        // baseRow hides the arrow, so it is shown again for this tappable row; refresh() later
        // sets the row's own visibility.
        mOldPluginRow.findViewById(R.id.row_arrow).setVisibility(View.VISIBLE);
        mOldPluginRow.setOnClickListener(new SettingsClickListener(this, 12));
        // post queues the task on the container's UI-thread message queue, so it runs after
        // buildUi returns rather than inline.
        mContainer.post(new PolicyTask(this, 2));

        // The footer note is added last so it stays below every section.
        TextView tip = new TextView(this);
        tip.setText("说明：晓晓只在本机解析控车/开应用指令；普通问答才发方舟 Key 请求。"
                + "语音键接管依赖无障碍服务，关闭开关不会删除系统无障碍名单；"
                + "歌词与天气联网取数，只在本机缓存，不会写入安装包。");
        tip.setTextColor(ThemeColors.textPrimary());
        tip.setTextSize(13);
        tip.setLineSpacing(dp(4), 1f);
        tip.setPadding(dp(6), dp(14), dp(6), dp(20));
        mContainer.addView(tip);
    }

    // ================================================================
    // 开关动作
    // ================================================================
    /** 把晓晓无障碍服务加入系统名单；没有权限时引导去系统设置 */
    public final void enableA11y(boolean notify) {
        // Only the result "no_perm" counts as failure; any other return value is treated as
        // success and shows the confirmation toast when notify is true.
        if ("no_perm".equals(ApiClient.enableAccessibilityService(this, DoubaoA11y.class))) {
            Toast.makeText(this,
                    "缺少 WRITE_SECURE_SETTINGS，需用 ADB 授权或在系统设置手动开启",
                    Toast.LENGTH_LONG).show();
            // Starting the system accessibility screen can throw; the error is ignored and the
            // long toast still shows.
            try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
            catch (Throwable ignored) { }
        } else if (notify) {
            Toast.makeText(this, "已把晓晓无障碍服务加入名单", Toast.LENGTH_SHORT).show();
        }
        // Refreshes so the permission summary reflects the new accessibility state.
        refresh();
    }

    /** 晓晓语音开关：写本地偏好与全局开关，开启时尝试开无障碍 */
    public final void onVoiceSwitch(boolean on) {
        // The local preference is written first; apply() persists it asynchronously.
        getApplicationContext().getSharedPreferences("xp_xiaoxiao", MODE_PRIVATE).edit()
                .putBoolean("voice_on", on).apply();
        try {
            Integer cur = ApiClient.readIntSetting(this, "xp_doubao_voice");
            // The global setting is written only when it is missing (null) or differs, e.g.
            // on=true with a stored 1 skips the write. Writing Settings.Global needs
            // WRITE_SECURE_SETTINGS, and any failure is swallowed, so the local preference still
            // holds.
            if (cur == null || cur.intValue() != (on ? 1 : 0)) {
                Settings.Global.putInt(getContentResolver(), "xp_doubao_voice", on ? 1 : 0);
            }
        } catch (Throwable ignored) { }
        if (on) {
            if ("no_perm".equals(ApiClient.enableAccessibilityService(this, DoubaoA11y.class))) {
                Toast.makeText(this,
                        "需要系统设置权限才能自动开无障碍，请手动开启",
                        Toast.LENGTH_LONG).show();
                try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
                catch (Throwable ignored) { }
            }
            // When turning on, the greeting built with false is sent only if silence_greeting is
            // set (default true); turning off always sends the greeting built with true.
            if (getApplicationContext().getSharedPreferences("xp_xiaoxiao", MODE_PRIVATE)
                    .getBoolean("silence_greeting", true)) {
                ApiClient.sendGreeting(this, ApiClient.buildGreeting(false));
            }
        } else {
            ApiClient.sendGreeting(this, ApiClient.buildGreeting(true));
        }
        refresh();
    }

    // ================================================================
    // 对话框
    // ================================================================
    /** Key 菜单：填写 / 申请说明 / 清空 */
    public final void showKeyDialog() {
        final String[] items = {"填写 / 更换 Key", "怎么申请 Key（看图照着做）", "清空 Key"};
        // The title follows the current provider; the callback is created with code 0, while the
        // map-key menu uses code 1 with the same class.
        DialogUtils.showChoice(this, AiAssistant.getProviderLabel(this) + " Key",
                "当前：" + ApiClient.getKeyLabel(this) + "\nKey 只保存在本机，不写全局设置",
                items, new SettingsInputCallback(this, 0), "取消");
    }

    /** 填写 Key：弹窗跟着当前所选服务商走 */
    public final void inputKey() {
        // Only the provider "deepseek" selects the sk- prefix and its hint; every other provider
        // value falls back to the ark- variant.
        final boolean ds = "deepseek".equals(AiAssistant.getProvider(this));
        final String idPrefix = ds ? "sk-" : "ark-";
        // The password input type masks the key while typing; the provider flag and prefix go to
        // ApiKeySaveCallback together with this activity.
        DialogUtils.showInput(this, ds ? "填写 DeepSeek Key" : "填写方舟 Key",
                ds ? "sk- 开头的 DeepSeek API Key" : "ark- 开头的火山方舟 API Key", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                "保存", new ApiKeySaveCallback(this, ds, idPrefix));
    }

    /** 按服务商写分步申请说明 */
    public final void showKeyGuide() {
        // Uses the same provider test as inputKey: only "deepseek" picks the first guide, and any
        // other value picks the second.
        final boolean ds = "deepseek".equals(AiAssistant.getProvider(this));
        final String msg;
        if (ds) {
            msg = "1）浏览器打开 platform.deepseek.com，注册并登录。\n\n"
                + "2）右上角「API keys」→「创建 API key」，复制那串 sk- 开头的密钥。"
                + "只用在本机，别发给别人。\n\n"
                + "3）回到本页 →「大模型 Key」→「填写 / 更换 Key」→ 长按粘贴 → 保存。\n"
                + "模型名默认 deepseek-v4.1-flash，你开通别的型号就点「模型名」改。\n\n"
                + "4）验证：按方向盘语音键说一句「打开氛围灯」或「今天天气怎么样」。"
                + "没反应时看 权限与诊断 → 工作日志 里的 XpDoubao 行："
                + "401＝Key 不对或没充值；404＝模型名不对；超时/取词放弃＝车机没网。\n\n"
                + "不填 Key 也能用：车控、开应用、天气、在线歌词都不依赖它，"
                + "只有普通问答和 AI 歌词兜底会跳过。";
        } else {
            msg = "1）手机或电脑浏览器打开  console.volcengine.com/ark（火山方舟控制台），"
                + "手机号注册并做实名认证。\n\n"
                + "2）左侧「开通管理」里开通豆包大模型，状态显示「已开通」就行。"
                + "新用户有免费额度，之后按 token 计费。\n\n"
                + "3）左侧「API Key 管理」→「创建 API Key」，复制那串 ark- "
                + "开头的密钥。只用在本机，别发给别人。\n\n"
                + "4）区域要选「北京」：桌面请求的是 ark.cn-beijing.volces.com。"
                + "开通在别的区域会一直 401/404。\n\n"
                + "5）回到本页 →「大模型 Key」→「填写 / 更换 Key」→ 长按粘贴 → 保存。"
                + "模型名默认 doubao-seed-2-1-lite-260915；想用 DeepSeek-V4.1-Flash 经济版"
                + "（闲忙时 8 折），点「模型名」选 deepseek-v4-1-flash-economy-261017 就行，"
                + "Key 不变。\n\n"
                + "6）验证：按方向盘语音键说一句「打开氛围灯」或「今天天气怎么样」。"
                + "没反应时看 权限与诊断 → 工作日志 里的 XpDoubao 行："
                + "401＝Key 不对或没开通；404＝模型名不对；超时/取词放弃＝车机没网。\n\n"
                + "不填 Key 也能用：车控、开应用、天气、在线歌词都不依赖它，"
                + "只有普通问答和 AI 歌词兜底会跳过。";
        }
        DialogUtils.showNotice(this,
                (ds ? "怎么申请 DeepSeek Key" : "怎么申请方舟 Key"), msg);
    }

    /**
     * Builds a chooser whose first entry is automatic, followed by installedMusicApps and then
     * other launcher apps whose label passes looksLikeMusicApp.
     */
    public final void pickSearchPlayer() {
        // 已知音乐 App + 启动器里其他像播放器的应用
        java.util.ArrayList<String[]> apps = VoiceHelper.installedMusicApps(this);
        java.util.ArrayList<String[]> extra = new java.util.ArrayList<>();
        android.content.Context app = getApplicationContext();
        android.content.pm.PackageManager pm = app.getPackageManager();
        try {
            // Launcher activities cover apps with a home-screen entry; one package can own
            // several, hence the duplicate check below.
            Intent q = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            java.util.List<android.content.pm.ResolveInfo> rs = pm.queryIntentActivities(q, 0);
            for (int qi = 0; qi < rs.size(); qi++) {
                android.content.pm.ResolveInfo ri = rs.get(qi);
                if (ri == null || ri.activityInfo == null) continue;
                String pn = ri.activityInfo.packageName;
                // This app's own package and packages for which findMusicAppByPackage returns
                // non-null are skipped.
                if (pn == null || pn.equals(app.getPackageName())) continue;
                if (VoiceHelper.findMusicAppByPackage(pn) != null) continue;
                // The linear scan keeps extra free of repeated packages, e.g. two launcher
                // activities of one app yield one entry.
                boolean dup = false;
                for (int ei = 0; ei < extra.size(); ei++) {
                    if (extra.get(ei)[0].equals(pn)) { dup = true; break; }
                }
                if (dup) continue;
                String label = String.valueOf(ri.loadLabel(pm));
                // The label test alone decides inclusion for packages that reach this point.
                if (!VoiceHelper.looksLikeMusicApp(label)) continue;
                extra.add(new String[]{pn, label});
            }
        } catch (Throwable ex) {
            // A failure during enumeration is logged, and the chooser still opens with the known
            // apps plus any extras gathered before the error.
            LogUtil.error("其他播放器枚举失败: ", ex, "XpDoubao");
        }
        apps.addAll(extra);
        // The arrays are one longer than the list: index 0 is the empty package meaning automatic,
        // and app i lands at i+1. E.g. two apps give length 3 with pkgs {"", a, b}.
        final String[] pkgs = new String[apps.size() + 1];
        final String[] labels = new String[apps.size() + 1];
        pkgs[0] = ""; labels[0] = "自动（按已安装顺序）";
        for (int i = 0; i < apps.size(); i++) {
            pkgs[i + 1] = apps.get(i)[0];
            // label 缺失时兜底用包名
            labels[i + 1] = apps.get(i).length > 1 ? apps.get(i)[1] : apps.get(i)[0];
        }
        // The listener receives pkgs with code 1, so a chosen index maps to the package at the
        // same position.
        DialogUtils.showChoice(this, "搜歌用哪个播放器",
                "选择后“放 XX”优先用它搜索", labels,
                new SettingsItemChoiceListener(this, pkgs, 1), "取消");
    }

    /** 当前首选播放器的显示名；未设置时为「自动」 */
    private String preferredPlayerLabel() {
        // Reads search_pkg from the xp_voice preferences and trims it; a read failure leaves it
        // empty, and the label becomes "自动".
        String pkg = "";
        try {
            String saved = getApplicationContext().getSharedPreferences("xp_voice", MODE_PRIVATE)
                    .getString("search_pkg", "");
            if (saved != null) pkg = saved.trim();
        } catch (Throwable ignored) { }
        if (pkg.length() != 0) {
            // A package that matches an installed known music app is replaced by that app's label;
            // otherwise the raw package name is returned, e.g. one picked from the launcher-app
            // extras.
            for (String[] entry : VoiceHelper.installedMusicApps(this)) {
                if (!entry[0].equals(pkg)) continue;
                pkg = entry.length > 1 ? entry[1] : entry[0];
                break;
            }
            return pkg;
        }
        return "自动";
    }

    /** 播报音色选单（微软免费音色） */
    public final void pickVoice() {
        // The listener gets a copy, so the static VOICE_OPTIONS array itself is never handed out.
        final app.voice.VoiceOpt[] vs = app.voice.VoiceHelper.VOICE_OPTIONS.clone();
        final String[] labels = new String[vs.length];
        for (int i = 0; i < vs.length; i++)
            labels[i] = vs[i].label + " · " + vs[i].detail;
        // SettingsRowBuilder gets the copied options with code 7, so indices into labels line up
        // with vs.
        DialogUtils.showChoice(this, "播报音色",
                "当前：" + app.voice.VoiceHelper.getEdgeVoiceLabel(this)
                        + "\n微软「大声朗读」免费音色，选完会试听一句",
                labels, new SettingsRowBuilder(7, this, vs, false), "取消");
    }

    /** 连续聆听模式选单 */
    public final void pickContMode() {
        // The order must match the three labels below: index 0 off, 1 auto, 2 always.
        final String[] modes = {"off", "auto", "always"};
        DialogUtils.showChoice(this, "连续聆听", "答完这一句后要不要接着听",
                new String[]{"关闭（答完这一句就停）",
                        "最多 5 轮（8 秒没说话就结束）",
                        "一直听（说“退下”才停）"},
                new SettingsItemChoiceListener(this, modes, 2), "取消");
    }

    /** 默认座位选单 */
    public final void pickSeat() {
        // Index 0 is driver and 1 is passenger, matching the label order.
        final String[] seats = {"driver", "passenger"};
        DialogUtils.showChoice(this, "默认座位",
                "车里语音助手认得出谁在说话，我们读不到；"
                        + "不带座位的指令按这个座位走。说了“副驾开窗”这类带座位的话时，"
                        + "以话里的为准。",
                new String[]{"主驾（方向盘这边）", "副驾（右边）"},
                new SettingsItemChoiceListener(this, seats, 3), "取消");
    }

    public final void showAmapKeyGuide() {
        // Shows fixed guide text only; no key is read or saved here.
        DialogUtils.showNotice(this, "怎么申请高德 Web Key",
                "1）浏览器打开 lbs.amap.com（高德开放平台），用手机号注册并做实名认证。\n\n"
                + "2）左侧「应用管理」→「我的应用」→「创建新应用」，名称随便填"
                + "（如「小跑桌面」），类型选「工具类」。\n\n"
                + "3）应用里加 Key，服务平台勾「Web服务」（不是「Android」「iOS」「微信」），"
                + "提交后拿到一串 32 位十六进制 Key。\n\n"
                + "4）注意配额与计费：Web 服务有每日调用配额，个人认证一般够用；"
                + "超额会返回 USERKEY_PLANT_NOMATCH 或配额相关错误。\n\n"
                + "5）回到本页 →「高德 Web Key」→「填写 / 更换 Key」→ 长按粘贴 → 保存。\n\n"
                + "6）验证：点「测试地点检索」，能查到坐标就说明 Key 和网络都正常。\n\n"
                + "不填 Key 也能用：语音说「导航去西湖」会打开原车高德候选页，"
                + "但只能在屏幕上点目的地；填了 Key 才能用「说第几个」直接带坐标导航。");
    }

    public final void showAmapKeyDialog() {
        // Same three-item shape as the model-key menu; the callback is created with code 1, where
        // that menu uses 0.
        final String[] items = {"填写 / 更换 Key", "怎么申请 Key", "清空 Key"};
        DialogUtils.showChoice(this, "高德 Web Key",
                "当前：" + amapKeyLabel() + "\n只保存在本机，不写全局设置，不随安装包分发",
                items, new SettingsInputCallback(this, 1), "取消");
    }

    public final void inputAmapKey() {
        // The password input type masks the key; saving is left to SettingsInputCallback with code
        // 2.
        DialogUtils.showInput(this, "填写高德 Web Key",
                "高德开放平台的 Web 服务 Key（32 位十六进制）", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                "保存", new SettingsInputCallback(this, 2));
    }

    // ================================================================
    // 行构建
    // ================================================================
    private void section(String t) {
        // Appends a bold 20sp header to the container; the larger top padding separates it from
        // the previous row.
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(20);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setTextColor(ThemeColors.textPrimary());
        tv.setPadding(dp(6), dp(20), dp(6), dp(8));
        mContainer.addView(tv);
    }

    private LinearLayout baseRow(String title, String sub) {
        // Inflated with attachToRoot false so it gets the parent's layout params, then added
        // explicitly with a 12dp bottom margin.
        LinearLayout row = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.item_settings_row, mContainer, false);
        TextView t = row.findViewById(R.id.row_title);
        t.setText(title);
        ((TextView) row.findViewById(R.id.row_sub)).setText(sub);
        // Icon and arrow start hidden; valueRow, actionRow and the old-plugin row show the arrow
        // again for tappable rows.
        row.findViewById(R.id.row_icon).setVisibility(View.GONE);
        row.findViewById(R.id.row_arrow).setVisibility(View.GONE);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(12);
        mContainer.addView(row, lp);

        // markRow and tintContent run only after the row is attached to the container.
        app.launcher.IntentHelper.markRow(row);
        // The layout's text colours are the dark page's; they follow the current mode here.
        app.launcher.IntentHelper.tintContent(this, row);
        return row;
    }

    private TextView rowSub(Switch sw) {
        // The switch's direct parent is expected to be the row root.
        View root = (View) sw.getParent();
        // 父布局不是设置行时返回 null
        if (root == null || root.getId() != R.id.row_root) return null;
        return root.findViewById(R.id.row_sub);
    }

    private TextView valueRow(String title, String sub, String value, boolean clickable,
                              View.OnClickListener l) {
        LinearLayout row = baseRow(title, sub);
        // Returns the value view rather than the row, which is why callers keep it in a field for
        // refresh().
        TextView v = row.findViewById(R.id.row_value);
        v.setText(value);
        v.setVisibility(View.VISIBLE);
        // Every call in buildUi passes true, so all value rows show the arrow and accept taps.
        if (clickable) {
            row.findViewById(R.id.row_arrow).setVisibility(View.VISIBLE);
            row.setOnClickListener(l);
        }
        return v;
    }

    /** 带箭头的动作行 */
    private void actionRow(String title, String sub, View.OnClickListener l) {
        LinearLayout row = baseRow(title, sub);
        row.findViewById(R.id.row_arrow).setVisibility(View.VISIBLE);
        row.setOnClickListener(l);
    }

    private Switch switchRow(String title, String sub, boolean checked,
                             CompoundButton.OnCheckedChangeListener l) {
        LinearLayout row = baseRow(title, sub);
        Switch s = row.findViewById(R.id.row_switch);
        s.setVisibility(View.VISIBLE);
        s.setShowText(false);
        // 开关放大 1.1 倍
        s.setScaleX(1.1f);
        s.setScaleY(1.1f);
        // The checked state is set before the listener is attached, so this initial setChecked
        // does not fire it.
        s.setChecked(checked);
        s.setOnCheckedChangeListener(l);
        // 点整行切换开关
        row.setOnClickListener(new app.aircon.ui.SwitchToggleListener(s, 1));
        return s;
    }

    // ================================================================
    // 状态与动作
    // ================================================================
    private String lyricState() {
        // Lyrics count as on when lyrics_on has never been written.
        return VoiceHelper.prefs(this).getBoolean("lyrics_on", true) ? "已开启" : "已关闭";
    }

    private boolean hasLocation() {
        // Only fine location counts; a grant of coarse location alone is reported as missing.
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED; }

    private boolean hasNotificationAccess() {
        try {
            // The secure setting lists enabled listener components as a string. A substring test
            // looks for this package's LyricService component, and a null value or a read failure
            // means no access.
            String s = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            return s != null && s.contains(getPackageName() + "/com.welrerio.launcher.system.LyricService");
        } catch (Throwable t) { return false; }
    }

    private String permissionSummary() {
        // Five checks are counted: accessibility, notification listener, overlay, fine location
        // and local ADB. E.g. with overlay and location missing, the text becomes 还缺 2 项.
        int missing = 0;
        if (!ApiClient.isAccessibilityEnabled(this)) missing++;
        if (!hasNotificationAccess()) missing++;
        if (!android.provider.Settings.canDrawOverlays(this)) missing++;
        if (!hasLocation()) missing++;
        // 第 5 项：本机 ADB
        try {
            // An exception from the ADB check also counts as missing, so the count can reach 5.
            if (!AdbHelper.INSTANCE.isReady(this)) missing++;
        } catch (Throwable t) { missing++; }
        return missing == 0 ? "已全部授权" : "还缺 " + missing + " 项，点开查看";
    }

    private String amapKeyLabel() {
        String k = VoiceHelper.getAmapKey(this);
        // A null or empty key shows the not-configured label; otherwise only the last four
        // characters are shown, e.g. characters 29 to 32 of a 32-character key.
        if (k == null || k.length() == 0) return "未配置（点开填写）";
        return "已配置（末 4 位 " + k.substring(k.length() - 4) + "）";
    }

    /** 模型名选单：常用型号 + 手动输入 */
    public final void inputModel() {
        // Presets follow the current provider; only "deepseek" selects the deepseek list.
        final String[] presets = "deepseek".equals(AiAssistant.getProvider(this))
                ? AiAssistant.deepseekModels : AiAssistant.arkModels;
        final String[] items = new String[presets.length + 1];
        // items holds the presets plus a final manual-entry item. The listener gets presets
        // itself, so the manual item's index equals presets.length, one past that array's end.
        System.arraycopy(presets, 0, items, 0, presets.length);
        items[presets.length] = "手动输入型号…";
        DialogUtils.showChoice(this, "模型名",
                "当前：" + AiAssistant.getModel(this) + "\n选一个常用型号，或手动填",
                items, new SettingsItemChoiceListener(this, presets, 0), "取消");
    }

    /** 手动输入模型名（不在预设里的新型号） */
    public final void inputModelText() {
        // Prefills the field with the current model name, which also appears as the example hint.
        DialogUtils.showInput(this, "模型名", "例：" + AiAssistant.getModel(this),
                AiAssistant.getModel(this), android.text.InputType.TYPE_CLASS_TEXT,
                "保存", new SettingsInputCallback(this, 5));
    }

    /** 切模型服务商：火山方舟 / DeepSeek 官方。 */
    public final void pickProvider() {
        // Two labels, at index 0 and 1, are passed with callback code 3.
        final String[] labels = {"火山方舟（豆包 / DeepSeek 经济版）", "DeepSeek 官方"};
        DialogUtils.showChoice(this, "模型服务商",
                "当前：" + AiAssistant.getProviderLabel(this)
                        + "\n两家 Key 分开存，换服务商后按新服务商重新填 Key",
                labels, new SettingsInputCallback(this, 3), "取消");
    }

    /** 联网刷新语音知识库，完成后回调本页 */
    public final void refreshKb() {
        // The toast shows before the update starts; KnowledgeBase.refresh gets true and a callback
        // built with code 4 and this activity.
        Toast.makeText(this, "正在更新知识库…", Toast.LENGTH_SHORT).show();
        KnowledgeBase.refresh(this, true, new SettingsInputCallback(this, 4));
    }

    /**
     * Converts dp to pixels with rounding, e.g. 12dp at density 2.75 gives 33px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
