/*
 * Maps a SeekBar's progress to a value offset by baseValue, shows that value on a label through
 * the formatter, and reports it to a SeekCallback.
 */
package app.aircon.ui;

import adb.provider.LyricsSource;
import app.launcher.SeekCallback;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 通用进度条监听器。
 * 拖动时只响应用户操作（fromUser 过滤），松手时回调最终值。
 */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int baseValue;
    public final TextView label;
    public final LyricsSource formatter;
    public final SeekCallback onChange;

    public SeekBarListener(int baseValue, TextView label, LyricsSource formatter,
                           SeekCallback onChange) {
        this.baseValue = baseValue;
        this.label = label;
        this.formatter = formatter;
        this.onChange = onChange;
    }

    @Override
    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        if (!fromUser) return;
        // Progress starts at zero, so baseValue shifts the range: with baseValue 16, a progress of
        // 10 reports 26.
        int value = baseValue + progress;
        String text = formatter.formatSuffix(value);
        label.setText(text);
        onChange.onValueChanged(value);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar sb) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar sb) {
        // Reports the final value again on release, without touching the label, so the callback
        // may receive the same value twice.
        onChange.onValueChanged(sb.getProgress() + baseValue);
    }
}
