/*
 * Runs a navigation request and only logs the reply string. pick takes priority over dest, and
 * both are trimmed before use.
 */
package adbwifi;

import android.content.Context;
import android.util.Log;

import app.voice.NavCandidates;

/**
 * CAR_CONTROL what=nav：带 pick=n 时从上次的候选里选第 n 个导航，否则检索 dest 并列出候选（没有检索 Key 时直接交给地图）。
 */
public final class NavTask implements Runnable {
    private final String dest;
    private final Context context;
    private final String pick;

    public NavTask(String dest, Context context, String pick) {
        this.dest = dest;
        this.context = context;
        this.pick = pick;
    }

    @Override
    public void run() {
        String reply;
        // A non-blank pick wins even when dest is also set; " 2 " is trimmed and parsed as 2.
        if (pick != null && pick.trim().length() > 0) {
            try {
                reply = NavCandidates.pickCandidate(context, Integer.parseInt(pick.trim()));
            } catch (NumberFormatException e) {
                // A non-numeric pick such as "two" is reported in the reply and does not fall back
                // to dest.
                reply = "pick 不是数字：" + pick;
            }
        } else if (dest != null && dest.trim().length() > 0) {
            reply = NavCandidates.searchDestination(context, dest.trim());
        } else {
            // When both values are null or blank the run ends here, and only the log shows it.
            reply = "没有 dest 也没有 pick";
        }
        Log.i("XpControl", "CAR_CONTROL what=nav → " + reply);
    }
}
