package com.welrerio.launcher;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.aircon.ui.DialogUtils;
import app.aircon.ui.SettingsRowBuilder;
import app.launcher.SettingsNavListener;
import app.launcher.ThemedActivity;

/**
 * 设置总页：每一行交给 SettingsNavListener，按行号打开对应的设置或工具页。
 */
public class SettingsActivity extends ThemedActivity {

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("设置");
        findViewById(R.id.btn_back).setOnClickListener(new SettingsNavListener(this, 10));
        SettingsRowBuilder b = new SettingsRowBuilder(this, (LinearLayout) findViewById(R.id.page_container), 0);
        b.addSectionTitle("桌面");
        b.addArrowRow("桌面设置", "壁纸、深浅色、原车 DOCK 栏", new SettingsNavListener(this, 13));
        b.addArrowRow("主题编辑", "自定义主色、副色与主题壁纸", new SettingsNavListener(this, 15));
        b.addArrowRow("主题商店", "下载主题", new SettingsNavListener(this, 14));
        b.addArrowRow("灵动岛", "岛的开关与显示内容", new SettingsNavListener(this, 16));
        b.addSectionTitle("车机");
        b.addArrowRow("投屏", "把应用投到副驾屏", new SettingsNavListener(this, 0));
        b.addArrowRow("分屏", "选两个或三个应用同屏", new SettingsNavListener(this, 1));
        b.addArrowRow("XP 空间", "车况提醒与安全项", new SettingsNavListener(this, 2));
        b.addArrowRow("自动化任务", "按挡位、时间、车况自动执行", new SettingsNavListener(this, 3));
        b.addArrowRow("悬浮氛围", "悬浮窗与氛围灯", new SettingsNavListener(this, 4));
        b.addArrowRow("方控按键", "方向盘按键映射", new SettingsNavListener(this, 19));
        b.addSectionTitle("媒体与语音");
        b.addArrowRow("歌词", "桌面歌词与副驾歌词", new SettingsNavListener(this, 17));
        b.addArrowRow("晓晓语音", "语音助手与唤醒", new SettingsNavListener(this, 18));
        b.addSectionTitle("应用与文件");
        b.addArrowRow("应用商店", "下载和更新应用", new SettingsNavListener(this, 5));
        b.addArrowRow("应用管理", "查找、打开、查看应用", new SettingsNavListener(this, 6));
        b.addArrowRow("文件管理", "浏览文件与局域网传输", new SettingsNavListener(this, 7));
        b.addSectionTitle("系统");
        b.addArrowRow("权限中心", "无障碍、通知读取与无线 ADB", new SettingsNavListener(this, 8));
        b.addArrowRow("诊断与日志", "工作日志、导出与上传诊断", new SettingsNavListener(this, 9));
        b.addArrowRow("激活", "授权状态与激活码", new SettingsNavListener(this, 12));
        b.addArrowRow("关于", "版本信息", new SettingsNavListener(this, 11));
    }

    /** 关于页打不开时的简版：应用名和版本。 */
    public final void showAbout() {
        String version = "?";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionName + " (" + pi.getLongVersionCode() + ")";
        } catch (Throwable ignored) {
        }
        DialogUtils.showNotice(this, "关于", getString(R.string.app_name) + "\n版本：" + version);
    }
}
