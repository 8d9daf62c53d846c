/*
 * A plain mutable holder that keeps one dialog's views, its row data and the selected value
 * together; only the context is fixed at construction.
 */
package app.aircon.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** 对话框状态持有者。 */
public final class DialogHolder {
    public AlertDialog dialog;
    public AutoDismissLayout container;
    public LinearLayout listLayout;
    public ScrollView scrollView;
    public String selectedValue;
    public String[][] rows;
    public final Context context;
    public DialogHolder(Context context) { this.context = context; }
}
