/*
 * Sends a click to one of sixteen launcher behaviours chosen by the action code. Most are a single
 * call into the activity, the media repository or a helper. Code 12 saves the card order as it is
 * arranged on screen and ends card editing. Codes outside 0 to 14 open the immersive lyric page,
 * and show a toast if starting it throws.
 */
package app.launcher;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import adb.provider.AmStackParser;
import albumart.MediaRepository;
import com.welrerio.launcher.AllAppsActivity;
import com.welrerio.launcher.LauncherActivity;
import com.welrerio.launcher.a11y.XpDialogClicker;
import com.welrerio.launcher.lyric.ImmersiveLyricActivity;
import perf.AdbChannelStatus;
import perf.CardHost;
import perf.CardSpec;

/**
 * Click handler for the launcher's buttons, chosen by action.
 */
public final class LauncherClickListener implements View.OnClickListener {
    public final int action;
    public final LauncherActivity activity;

    public LauncherClickListener(LauncherActivity act, int action) {
        this.action = action;
        this.activity = act;
    }

    @Override public final void onClick(View v) {
        switch (action) {
        case 0:
            AmStackParser.launch(this.activity, true);
            return;
        case 1:
            XpDialogClicker.trigger(this.activity, 0);
            return;
        case 2:
            this.activity.openOemBluetooth();
            return;
        case 3:
            this.activity.openOemSettings();
            return;
        case 4:
            this.activity.toggleFrontDefrost();
            return;
        case 5:
            this.activity.openSettings();
            return;
        case 6:
            this.activity.startActivity(new Intent(
                this.activity, AllAppsActivity.class));
            return;
        case 7:
            this.activity.mThemeToggleAt =
                System.currentTimeMillis();
            ThemeColors.setMode(this.activity,
                ThemeColors.isDark() ? 1 : 2);
            return;
        case 8:
            this.activity.toggleCarLock();
            return;
        case 9:
            // Cases 9 to 11 each get the shared media repository for this context and send
            // previous, play/pause or next.
            MediaRepository.getInstance(this.activity).previous();
            return;
        case 10:
            MediaRepository.getInstance(this.activity).togglePlay();
            return;
        case 11:
            MediaRepository.getInstance(this.activity).next();
            return;
        case 12:
            LauncherActivity self = this.activity;
            CardHost host = self.mCardHost;
            java.util.ArrayList<CardSpec> order =
                new java.util.ArrayList<CardSpec>();
            // Tagged cards on screen are kept in screen order and marked true, positioned at their
            // index among the kept cards times 10, e.g. 0, 10, 20; untagged children are not counted.
            for (int i = 0; i < host.container.getChildCount(); i++) {
                Object tag = host.container.getChildAt(i).getTag();
                String id = tag instanceof String ? (String) tag : null;
                if (id == null) {
                    continue;
                }
                // Label, icon and extra are copied from the stored card with the same id, or are
                // empty strings when no stored card matches.
                CardSpec old = null;
                for (CardSpec card : host.cards) {
                    if (card.id.equals(id)) {
                        old = card;
                        break;
                    }
                }
                order.add(new CardSpec(id, true, order.size() * 10,
                    old == null ? "" : old.label,
                    old == null ? "" : old.icon,
                    old == null ? "" : old.extra));
            }
            // Stored cards not found on screen are appended, marked false, numbering on from the
            // kept ones in stored order: with three kept cards they get 30, 40 and so on.
            int start = order.size() * 10;
            for (CardSpec card : host.cards) {
                boolean exists = false;
                // Matching by id means a stored card that is already on screen is never written
                // twice.
                for (CardSpec kept : order) {
                    if (kept.id.equals(card.id)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    order.add(new CardSpec(card.id, false, start,
                        card.label, card.icon, card.extra));
                    start += 10;
                }
            }
            // The whole list, on-screen cards first, is saved in one call before editing is turned
            // off.
            AdbChannelStatus.save(host.context, order);
            self.setCardEditing(false);
            Toast.makeText(self, "卡片顺序已保存",
                Toast.LENGTH_SHORT).show();
            return;
        case 13:
            this.activity.showAddCardDialog();
            return;
        case 14:
            AmStackParser.launch(this.activity, false);
            return;
        default:
            LauncherActivity act = this.activity;
            // A failed start becomes a toast, so the click does not throw.
            try {
                act.startActivity(new Intent(act,
                    ImmersiveLyricActivity.class));
            } catch (Throwable t) {
                Toast.makeText(act, "打开歌词页失败",
                    Toast.LENGTH_SHORT).show();
            }
            return;
        }
    }

}
