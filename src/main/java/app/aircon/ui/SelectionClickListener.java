/*
 * Click handler for one button in a group of choice buttons that share the labels, checkedStates
 * and values arrays. It updates the shared checkedStates in place and restyles the affected
 * buttons through SettingsRowBuilder. It then reports the index and its new state to the callback.
 */
package app.aircon.ui;

import android.view.View;
import android.widget.TextView;

/**
 * 通用选择行点击监听器：allowMultiple 为 true 时只选中当前项，否则切换当前项的选中状态。
 */
public final class SelectionClickListener implements View.OnClickListener {
    public final SettingsRowBuilder group;
    public final boolean allowMultiple;
    public final TextView[] labels;
    public final boolean[] checkedStates;
    public final int index, values[];
    public final IndexSelectionCallback listener;

    public SelectionClickListener(SettingsRowBuilder group, boolean allowMultiple,
                                  TextView[] labels,
                                  boolean[] checkedStates, int index, int[] values,
                                  IndexSelectionCallback mi) {
        this.group = group;
        this.allowMultiple = allowMultiple;
        this.labels = labels;
        this.checkedStates = checkedStates;
        this.index = index;
        this.values = values;
        this.listener = mi;
    }

    @Override
    public final void onClick(View v) {
                boolean isChecked;
                if (this.allowMultiple) {
                    // 单选：只保留当前项
                    for (int j = 0; j < this.labels.length; j++) {
                        boolean selected = j == this.index;
                        this.checkedStates[j] = selected;
                        this.group.styleChoiceButton(this.labels[j], selected,
                            this.values == null ? 0 : this.values[j]);
                    }
                    this.listener.onIndexChanged(this.index, true);
                } else {
                    // 开关模式
                    this.checkedStates[this.index] ^= true;
                    isChecked = this.checkedStates[this.index];
                    this.group.styleChoiceButton(this.labels[this.index], isChecked,
                        this.values != null ? this.values[this.index] : 0);
                    this.listener.onIndexChanged(this.index, this.checkedStates[this.index]);
                }
    }
}
