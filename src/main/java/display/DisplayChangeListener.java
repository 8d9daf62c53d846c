/*
 * Display listener that shows or hides the passenger lyric overlay only for events on its own
 * displayId.
 */
package display;

import android.content.Context;
import android.hardware.display.DisplayManager;

import model.PassengerLyricOverlay;

/** 盯着一块屏（displayId）：出现或变化时重挂副驾屏歌词，移除时摘掉。 */
public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final Context context;
    public final int displayId;

    public DisplayChangeListener(Context context, int displayId) {
        this.context = context;
        this.displayId = displayId;
    }

    @Override
    public void onDisplayAdded(int id) {
        // Showing again on add and on change keeps the overlay attached after the display
        // reappears or reconfigures.
        if (id == displayId) PassengerLyricOverlay.show(context);
    }

    @Override
    public void onDisplayChanged(int id) {
        if (id == displayId) PassengerLyricOverlay.show(context);
    }

    @Override
    public void onDisplayRemoved(int id) {
        // Events for other display IDs are ignored.
        if (id == displayId) PassengerLyricOverlay.hide("副驾屏移除");
    }
}
