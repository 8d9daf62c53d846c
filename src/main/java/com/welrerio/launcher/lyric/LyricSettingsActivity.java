/*
 * Builds the lyric settings page from SettingsRowBuilder rows and keeps three value TextViews that
 * refresh() fills from preferences. refresh() runs after the rows are built, on every resume and
 * after each change. The offset row opens a choice dialog with this activity as the callback, and
 * onSelected maps the chosen index to OFFSETS and saves it.
 */
package com.welrerio.launcher.lyric;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import albumart.MediaRepository;
import app.aircon.ui.ChoiceCallback;
import app.aircon.ui.DialogUtils;
import app.aircon.ui.SettingsRowBuilder;
import app.launcher.ThemedActivity;
import model.LyricCache;
import model.LyricMemory;
import model.PassengerLyricOverlay;

import com.welrerio.launcher.R;

import java.io.File;

/**
 * 歌词设置：歌词偏移（全局，MediaRepository.saveOffset）、副驾屏歌词开关、
 * Subsonic 歌词服务器、清除歌词缓存与取词记忆。
 */
public class LyricSettingsActivity extends ThemedActivity implements ChoiceCallback {

    /** 偏移档位（毫秒）：正数 = 歌词整体延后 */
    public static final long[] OFFSETS = {-2000, -1000, -500, 0, 500, 1000, 2000};

    /**
     * Null until onCreate has built the rows, which is why refresh() checks offsetValue first.
     */
    public TextView offsetValue, passengerStatus, subsonicValue;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.page_title)).setText("歌词");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        SettingsRowBuilder ui = new SettingsRowBuilder(this, (LinearLayout) findViewById(R.id.page_container), 0);
        ui.addNote("歌词按顺序从本地缓存、汽水、Subsonic、网易云、豆包、QQ、酷狗、酷我查找，命中的来源会优先。");
        ui.addSectionTitle("显示");
        offsetValue = ui.addValueRow("歌词偏移", "歌词比歌快或慢时调整", "", v -> {
            String[] labels = new String[OFFSETS.length];
            // Labels are built in OFFSETS order, so the dialog's index maps directly back to an
            // offset.
            for (int i = 0; i < OFFSETS.length; i++) labels[i] = offsetLabel(OFFSETS[i]);
            DialogUtils.showChoice(this, "歌词偏移", "正数让歌词整体延后", labels, this, "取消");
        });
        ui.addSwitchRow("副驾屏歌词", "在副驾屏显示整首歌词和封面",
                PassengerLyricOverlay.getPrefs(this).getBoolean("lyric_on", false),
                (btn, on) -> { PassengerLyricOverlay.setEnabled(this, on); refresh(); });
        passengerStatus = ui.addValueRow("副驾屏状态", "", "", null);
        ui.addSectionTitle("来源");
        subsonicValue = ui.addValueRow("Subsonic 歌词服务器", "自己的音乐服务器上的歌词", "",
                v -> startActivity(new Intent(this, SubsonicSettingsActivity.class)));
        ui.addArrowRow("清除歌词缓存", "删除已下载的歌词与来源成绩，下次重新查找", v -> {
            // listFiles returns null when the directory does not exist, so the count stays 0.
            File[] files = new File(getFilesDir(), "lyrics").listFiles();
            int n = 0;
            if (files != null) for (File f : files) if (f.delete()) n++;
            // Deleted while holding LyricMemory.lock, so the deletion does not interleave with
            // other code synchronized on it.
            synchronized (LyricMemory.lock) { LyricMemory.file(this).delete(); }
            // The count covers only deleted lyric files, not the memory file.
            Toast.makeText(this, "已清除 " + n + " 份歌词", Toast.LENGTH_SHORT).show();
        });
        refresh();
    }

    @Override public void onResume() {
        super.onResume();
        refresh();
    }

    @Override public void onSelected(int index) {
        // Any index outside the table, including -1, is ignored.
        if (index < 0 || index >= OFFSETS.length) return;
        MediaRepository.saveOffset(this, OFFSETS[index]);
        refresh();
    }

    public final void refresh() {
        if (offsetValue == null) return;
        // Reads back the saved value and falls back to MediaRepository.offsetMs when none is
        // stored.
        offsetValue.setText(offsetLabel(getSharedPreferences("xp_media_pos", MODE_PRIVATE)
                .getLong("offset_ms", MediaRepository.offsetMs)));
        passengerStatus.setText(PassengerLyricOverlay.getStatusText(this));
        subsonicValue.setText(LyricCache.isEnabled(getSharedPreferences("subsonic_lyric", MODE_PRIVATE)) ? "已开启" : "未开启");
    }

    public static String offsetLabel(long ms) {
        // Seconds are printed as a double, e.g. 500 gives "+0.5 秒", -2000 gives "-2.0 秒" with the
        // minus sign coming from the number, and 0 gives "不偏移".
        return ms == 0 ? "不偏移" : (ms > 0 ? "+" : "") + ms / 1000.0 + " 秒";
    }
}
