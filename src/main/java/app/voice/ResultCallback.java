/*
 * Delivers a result list plus answer text and a confidence string.
 */
package app.voice;

import java.util.ArrayList;

public interface ResultCallback {
    void onResult(ArrayList results, String answerText, String confidence);
}
