/*
 * Dispatches clicks on the floating ambient panel by the id fixed at construction. Id 0 closes the
 * activity, 1 flips the overlay enable flag, 2 and 3 call toggleFloat with 0 and 1, 4 steps
 * overlay opacity, 5 flips the ambient lamp and 6 flips music sync. Any other id flips the lamp
 * mode between 0 and 1. Each branch that changes state then calls refreshStates, so the panel
 * shows the values just written.
 */
package app.launcher;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.welrerio.launcher.FloatAmbientActivity;

import java.util.Collection;

import ambient.AmbientLamp;
import ambient.AmbientSync;
import app.ixrivia.IxriViaManager;

public final class AmbientClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick, so one listener instance serves one button.
     */
    public final int id;
    public final FloatAmbientActivity floatAmbientActivity;

    public AmbientClickListener(FloatAmbientActivity floatAmbientActivity, int i) {
        this.id = i;
        this.floatAmbientActivity = floatAmbientActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (id) {
            case 0:
                floatAmbientActivity.finish();
                return;
            case 1:
                FloatAmbientActivity ctx = this.floatAmbientActivity;
                SharedPreferences prefs = IxriViaManager.getPrefs(ctx);
                boolean cur = prefs.getBoolean("enabled", true);
                boolean want = !cur;
                // 开启前先确认悬浮窗权限，没有就不改开关
                if (!cur && !ctx.ensureOverlayPermission()) return;
                IxriViaManager.setEnabled(ctx, want);
                ctx.refreshStates();
                return;
            case 2:
                FloatAmbientActivity.toggleFloat(this.floatAmbientActivity, 0);
                return;
            case 3:
                FloatAmbientActivity.toggleFloat(this.floatAmbientActivity, 1);
                return;
            case 4:
                int percent = IxriViaManager.getOpacityPercent(this.floatAmbientActivity);
                // Steps through 40, 60, 80, 100 by ranges, so any stored value snaps to the next
                // step. For example 55 gives 60, 90 gives 40 and 25 gives 60.
                int next = percent <= 40 ? 60 : percent <= 60 ? 80 : percent <= 80 ? 100 : 40;
                FloatAmbientActivity ctx2 = this.floatAmbientActivity;
                // Every value from the cycle above already lies in 40..100, so this 25..100 clamp
                // never changes it.
                int clamped = Math.max(25, Math.min(100, next));
                IxriViaManager.getPrefs(ctx2).edit().putInt("opacity", clamped).apply();
                // Applies the new alpha to each open overlay view under the IxriViaManager class
                // monitor, so the change shows without reopening them; 80 becomes 0.8f.
                synchronized (IxriViaManager.class) {
                    for (View iv : IxriViaManager.overlayViews.values()) {
                        iv.setAlpha(clamped / 100.0f);
                    }
                }
                this.floatAmbientActivity.refreshStates();
                return;
            case 5:
                // 氛围灯开关
                FloatAmbientActivity ctx5 = this.floatAmbientActivity;
                boolean on = AmbientLamp.isAmbientOn(ctx5);
                AmbientLamp.applyUserSwitch(ctx5, !on);
                ctx5.refreshStates();
                Toast.makeText(ctx5, !on ? "氛围灯已开启"
                        : "氛围灯已关闭，切深色模式也不会再亮", Toast.LENGTH_SHORT).show();
                return;
            case 6:
                // 音乐流光总开关
                FloatAmbientActivity ctx6 = this.floatAmbientActivity;
                boolean syncOn = AmbientSync.isEnabled(ctx6);
                boolean turningOn = !syncOn;
                AmbientSync.setEnabled(ctx6, turningOn);
                ctx6.refreshStates();
                Toast.makeText(ctx6, turningOn ? "音乐流光已开启" : "音乐流光已关闭，氛围灯已熄灭", Toast.LENGTH_SHORT).show();
                return;
            default:
                FloatAmbientActivity ctx7 = this.floatAmbientActivity;
                int colorOn = 0;
                try {
                    // Only a stored 1 counts as mode 1. Any other value, or a failed read, is
                    // treated as 0, so the flip below always lands on 0 or 1.
                    int mode = AmbientLamp.getPrefs(ctx7).getInt("mode", 0);
                    colorOn = mode == 1 ? 1 : 0;
                } catch (Throwable ignored) {
                    // ignore
                }
                // XOR with 1 turns 0 into 1 and 1 into 0.
                int next2 = colorOn ^ 1;
                try {
                    AmbientLamp.getPrefs(ctx7).edit().putInt("mode", next2 == 1 ? 1 : 0).apply();
                    // 切模式时把手动开灯和用户关灯两个标记都清掉
                    AmbientLamp.saveManualOn(ctx7, false);
                    AmbientLamp.saveUserOff(ctx7, false);
                } catch (Throwable ignored) {
                    // ignore
                }
                // 从模式 0 切到模式 1 时，音乐流光没开就一起打开
                if (colorOn == 0 && !AmbientSync.isEnabled(ctx7)) {
                    AmbientSync.setEnabled(ctx7, true);
                }
                ctx7.refreshStates();
        }
    }
}
