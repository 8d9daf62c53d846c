/*
 * Immutable holder that keeps a BackgroundTask callback, a label, a retryable flag and a token,
 * all set in the constructor.
 */
package app.voice;

import app.split.BackgroundTask;

public final class RequestHolder {

    public final String label;
    public final boolean retryable;
    public final BackgroundTask callback;
    public final String token;
    public RequestHolder(BackgroundTask callback, String label, boolean retryable, String token) {
    super();
        this.callback = callback;
        this.label = label;
        this.retryable = retryable;
        this.token = token;
    }
}
