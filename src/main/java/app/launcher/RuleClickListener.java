/*
 * Click listener for a task rule card: kind 1 flips the rule's visible flag through setRuleOn, and
 * every other kind opens the rule's options.
 */
package app.launcher;

import android.view.View;

import com.welrerio.launcher.XpTaskSettingsActivity;

public final class RuleClickListener implements View.OnClickListener {
    public final int kind;
    public final XpTaskSettingsActivity activity;
    public final TaskCard rule;

    public RuleClickListener(XpTaskSettingsActivity act, TaskCard rule,
            int kind) {
        this.kind = kind;
        this.activity = act;
        this.rule = rule;
    }

    @Override public final void onClick(View unused) {
        switch (kind) {
        case 0:
            this.activity.ruleOptions(this.rule);
            return;
        case 1:
            TaskCard rule = this.rule;
            // The new state is the opposite of the card's current visible flag, so repeated clicks
            // alternate.
            boolean on = !rule.visible;
            this.activity.setRuleOn(rule, on);
            return;
        default:
            this.activity.ruleOptions(this.rule);
            return;
        }
    }
}
