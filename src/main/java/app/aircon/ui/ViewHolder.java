/*
 * Groups the settings text views in fixed arrays of 4, 8 and 3 plus three handler references,
 * shared with click listeners and refresh runnables.
 */
package app.aircon.ui;

import android.widget.TextView;

public final class ViewHolder {
    public final TextView[] tempLabels = new TextView[4];
    public final TextView[] modeLabels = new TextView[8];

    public final TextView[] valueLabels = new TextView[3];

    public ItemActionHandler primaryHandler;
    public ItemActionHandler secondaryHandler;
    public ItemActionHandler tertiaryHandler;
}
