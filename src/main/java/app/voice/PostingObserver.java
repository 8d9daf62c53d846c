/*
 * ContentObserver that posts a new TaskRunnable(this, 12) to a second handler on each change.
 */
package app.voice;

import app.split.TaskRunnable;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public final class PostingObserver extends ContentObserver {

    public final Context context;
    public final Handler handler;
    /**
     * The first handler goes to super and only decides where onChange runs; realHandler receives
     * the posted task.
     */
    public PostingObserver(Handler handler, Handler realHandler, Context context) {
        super(handler);
        this.handler = realHandler;
        this.context = context;
    }

        @Override
	public final void onChange (boolean selfChange) {
        Runnable posted = new TaskRunnable(this, 12);
        handler.post(posted);
    }
}
