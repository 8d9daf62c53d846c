/*
 * Holds the three views of one card-picker grid cell so they can be looked up again.
 */
package app.launcher;

import android.widget.ImageView;
import android.widget.TextView;

/** 选卡片网格的一格：图标、名字和右上角的“＋/✓”角标。 */
public final class CardHolder {
    public ImageView icon;
    public TextView label;
    public TextView badge;
}
