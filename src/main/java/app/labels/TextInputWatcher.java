/*
 * Recomputes the app-list match for each edit and shows the resulting hint in the given TextView;
 * the first two callbacks do nothing.
 */
package app.labels;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import app.floatwindow.FloatWindowUtils;

/** 输入变化后重算匹配结果并刷新状态文本 */
public final class TextInputWatcher implements TextWatcher {

  public final AppListState model;
  public final TextView textView;
    public TextInputWatcher(AppListState model, TextView textView) {
        this.model = model;
        this.textView = textView;
    }

    @Override
    
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    
    public final void afterTextChanged(Editable s) {
        // A null Editable is treated as an empty query.
        String query = s == null ? "" : s.toString();
        AppListState m = model;
        // The number that resolveIndex returns is passed straight to getAppListHint, which builds
        // the shown text.
        int count = m.resolveIndex(query);
        textView.setText(FloatWindowUtils.getAppListHint(m, count));
    }
}
