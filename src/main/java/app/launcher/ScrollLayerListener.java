/*
 * On any vertical scroll, switches the ScrollView to a hardware layer; the check avoids repeated
 * setLayerType calls, and nothing here switches it back.
 */
package app.launcher;

import android.view.View;
import android.widget.ScrollView;

// 纵向滚动时把 ScrollView 切到硬件层。
public final class ScrollLayerListener implements View.OnScrollChangeListener {
    private final ScrollView scrollView;
    public ScrollLayerListener(ScrollView sv) { this.scrollView = sv; }
    @Override
    public final void onScrollChange(View v, int x, int y, int ox, int oy) {
// A horizontal-only change leaves y equal to oy and is ignored.
if (y == oy) return;
        ScrollView sv = scrollView;
        if (sv.getLayerType() != View.LAYER_TYPE_HARDWARE)
            sv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
}
