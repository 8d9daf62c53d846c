/*
 * Creates daemon threads named xp-albumart, so queued cover work never keeps the process from
 * exiting.
 */
package albumart;

import java.util.concurrent.ThreadFactory;

/** 专辑封面任务线程工厂 (守护线程) */
public final class AlbumArtThreadFactory implements ThreadFactory {

	@Override
	public final Thread newThread(Runnable r) {
		Thread t = new Thread(r, "xp-albumart");
		t.setDaemon(true);
		return t;
	}
}
