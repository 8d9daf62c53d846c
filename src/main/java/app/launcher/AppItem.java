/*
 * Plain holder for one list row: a title, a package name and a click action, plus a mutable
 * statusView that the constructor leaves unset so a status TextView can be attached later.
 */
package app.launcher;

import android.view.View;
import android.widget.TextView;

// ====================================================================
// UI 脚手架
// ====================================================================
public final class AppItem {
        public TextView statusView;
        public final String title;
        public final String packageName;
        public final View.OnClickListener action;
        public AppItem(String title, String packageName, View.OnClickListener action) {
            this.title = title;
            this.packageName = packageName;
            this.action = action;
        }
    }
