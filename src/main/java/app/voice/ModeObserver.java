/*
 * ContentObserver whose kind decides what each change triggers: 0 runs
 * VoiceHelper.ensureAccessibilityServices, 1 calls ApiClient.refreshSettings, and any other value
 * calls ApiClient.refreshState; both ApiClient calls pass false.
 */
package app.voice;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public final class ModeObserver extends ContentObserver {

    public final Context context;
    public final int kind;
    public ModeObserver(Handler handler, Context context, int kind) {
        super(handler);
        this.kind = kind;
        this.context = context;
    }

        @Override
	public final void onChange (boolean selfChange) {
        switch (kind) {
            case 0:
                VoiceHelper.ensureAccessibilityServices(context);
                break;
            case 1:
                ApiClient.refreshSettings(context, false);
                break;
            default:
                ApiClient.refreshState(context, false);
                break;
        }
    }
}
