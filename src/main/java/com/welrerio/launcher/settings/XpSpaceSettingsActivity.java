/*
 * Builds a settings screen of switchable rules and manual action rows, keeping their on/off state
 * in the "xp_space_prefs" preferences. onCreate loads Rule objects into rulesByKey, tries to sync
 * them, then lays out a header per RULE_GROUPS entry with one switch row per known rule key,
 * followed by action rows handled by ActionHandler instances. The master switch
 * ("xp_space_enabled") only enables or greys out the rule switches, while each rule switch writes
 * "rule_<key>" and its Rule's enabled flag; the status text counts enabled rules. applySavedRules
 * is the static counterpart that folds the master flag and saved per-rule values into a RuleSet.
 */
package com.welrerio.launcher.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.welrerio.launcher.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import o.ActionHandler;
import o.ActionRowClickListener;
import o.PasswordPrefs;
import o.Rule;
import o.RuleSet;
import o.RuleSyncer;

public class XpSpaceSettingsActivity extends Activity {

    public LinearLayout container;
    public Switch masterSwitch;
    public TextView statusText;
    public SharedPreferences prefs;
    public boolean masterEnabled;
    /**
     * Keyed by Rule.key in the order PasswordPrefs.getAll() returns them; a repeated key replaces
     * the earlier Rule but keeps its original position.
     */
    public final LinkedHashMap<String, Rule> rulesByKey = new LinkedHashMap<>();
    /**
     * Holds only switches for rules that were found and shown, so updateSwitchStates never touches
     * action rows.
     */
    public final ArrayList<Switch> ruleSwitches = new ArrayList<>();

    /**
     * Each entry is {section title, rule keys joined by '|'}; keys with no matching Rule are
     * skipped, so a header can end up with no rows under it.
     */
    public static final String[][] RULE_GROUPS = {
        {"挡位语音", "d_gear_voice|r_gear_voice"},
        {"车门提示", "door_open_voice|door_close_audio"},
        {"转向灯联动 360", "turn_signal_on_360|turn_signal_off_360"},
        {"行车与安全", "enable_driving_video|enable_any_speed_360|disable_pedestrian_alert"},
        {"锁车", "lock_sound|lock_stop_media"},
        {"童锁联动", "child_lock_on|child_lock_off"},
        {"座舱", "navi_lower_media"},
    };

    /**
     * For each rule the effective state is master && saved, where saved falls back to the rule's
     * current flag: master off gives false for every rule; master on with no "rule_<key>" entry
     * keeps the current value. A null ctx leaves the set unchanged.
     */
    public static void applySavedRules(RuleSet set, Context ctx) {
        if (ctx == null) return;
        SharedPreferences p = ctx.getSharedPreferences("xp_space_prefs", MODE_PRIVATE);
        boolean masterOn = p.getBoolean("xp_space_enabled", true);
        for (Rule r : set.list()) {
            boolean saved = p.getBoolean("rule_" + r.key, r.enabled);
            boolean effective = masterOn && saved;
            Rule live = (Rule) set.byKey.get(r.key);
            if (live != null) live.enabled = effective;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_xpspace);
        prefs = getSharedPreferences("xp_space_prefs", MODE_PRIVATE);

        container = findViewById(R.id.xp_container);
        masterSwitch = findViewById(R.id.xp_switch_master);
        statusText = findViewById(R.id.xp_txt_status);

        ((View) findViewById(R.id.xp_btn_back)).setOnClickListener(v -> finish());

        // If two rules share a key, the later one wins.
        for (Rule r : PasswordPrefs.getAll()) rulesByKey.put(r.key, r);

        // Syncs a copy of the values; any Throwable is swallowed so the screen still builds.
        try { new RuleSyncer(this, 0).sync(new ArrayList<>(rulesByKey.values())); }
        catch (Throwable ignored) { }

        masterEnabled = prefs.getBoolean("xp_space_enabled", true);
        masterSwitch.setChecked(masterEnabled);
        // Registered after setChecked, so restoring the saved state does not write it back or
        // refresh the switches.
        masterSwitch.setOnCheckedChangeListener((btn, on) -> {
            masterEnabled = on;
            prefs.edit().putBoolean("xp_space_enabled", on).apply();
            updateSwitchStates();
        });

        LayoutInflater inflater = LayoutInflater.from(this);

        for (String[] group : RULE_GROUPS) {
            String title = group[0];
            // split takes a regex, so the bar must be escaped; an unescaped "|" matches the empty
            // string and would split between every character.
            String[] keys = group[1].split("\\|");

            addSectionHeader(title);
            for (String key : keys) {
                Rule rule = rulesByKey.get(key);
                if (rule == null) continue;

                View row = inflater.inflate(R.layout.item_settings_group, container, false);
                ((TextView) row.findViewById(R.id.row_icon)).setText("规");
                ((TextView) row.findViewById(R.id.row_title)).setText(rule.title);
                ((TextView) row.findViewById(R.id.row_sub)).setText(
                    (rule.subtitle != null ? rule.subtitle : "")
                        + (isSafetyRule(rule.key) ? "　[行车安全]" : ""));

                Switch sw = row.findViewById(R.id.row_switch);
                sw.setVisibility(View.VISIBLE);
                row.findViewById(R.id.row_arrow).setVisibility(View.GONE);
                row.findViewById(R.id.row_value).setVisibility(View.GONE);

                // The saved value overrides the rule's default and is written back into the Rule
                // so the status count matches the switch; the master flag is not folded in here,
                // unlike applySavedRules.
                boolean on = prefs.getBoolean("rule_" + rule.key, rule.enabled);
                rule.enabled = on;
                sw.setChecked(on);
                final Rule fRule = rule;
                sw.setOnCheckedChangeListener((btn, checked) -> {
                    fRule.enabled = checked;
                    prefs.edit().putBoolean("rule_" + fRule.key, checked).apply();
                    updateStatusText();
                });
                // When the master switch is off the rule switch is disabled, so tapping the row
                // does nothing; otherwise performClick toggles the switch and fires its listener.
                row.setOnClickListener(v -> { if (sw.isEnabled()) sw.performClick(); });

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Converts 6dp to pixels and truncates: density 2.0 gives 12px, density 1.5 gives
                // 9px.
                lp.bottomMargin = (int) (6 * getResources().getDisplayMetrics().density);
                row.setLayoutParams(lp);

                container.addView(row);
                ruleSwitches.add(sw);
            }
        }

        LayoutInflater inflater2 = LayoutInflater.from(this);
        addSectionHeader("车辆控制（手动执行）");
        addActionRow(inflater2, "警", "行人警示音", "低速提示音（AVAS）。行车安全功能，执行前会二次确认",
            true, new ActionHandler(2));
        addActionRow(inflater2, "锁", "童锁", "控制后排车门与车窗，行车安全功能",
            true, new ActionHandler(3));
        addActionRow(inflater2, "窗", "车窗锁", "禁止车窗升降", false, new ActionHandler(4));
        addActionRow(inflater2, "箱", "后备箱", "远程开启或关闭后备箱", false, new ActionHandler(5));
        addActionRow(inflater2, "折", "后视镜折叠", "停车时收起后视镜", false, new ActionHandler(6));
        addActionRow(inflater2, "热", "后视镜加热", "雨雪天除雾", false, new ActionHandler(7));

        // Needed because the master listener never ran during setup; it applies the saved master
        // state to the new switches and fills the status text.
        updateSwitchStates();
    }

    /**
     * Adds a tappable row with the switch hidden and a fixed label shown; the click goes to
     * ActionRowClickListener with the confirm flag, title and handler. These rows are not added to
     * ruleSwitches, so the master switch does not disable them.
     */
    public final void addActionRow(LayoutInflater inflater, String icon, String title, String subtitle,
                                   boolean requiresDoubleConfirm, ActionHandler handler) {
        View row = inflater.inflate(R.layout.item_settings_group, container, false);
        ((TextView) row.findViewById(R.id.row_icon)).setText(icon);
        ((TextView) row.findViewById(R.id.row_title)).setText(title);
        ((TextView) row.findViewById(R.id.row_sub)).setText(subtitle);
        row.findViewById(R.id.row_switch).setVisibility(View.GONE);
        TextView value = row.findViewById(R.id.row_value);
        value.setVisibility(View.VISIBLE);
        value.setText("执行");
        row.setOnClickListener(new ActionRowClickListener(this, requiresDoubleConfirm, title, handler));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (6 * getResources().getDisplayMetrics().density);
        row.setLayoutParams(lp);
        container.addView(row);
    }

    /**
     * Adds a plain text header with 14dp above and 6dp below, using the same truncating
     * dp-to-pixel conversion as the rows.
     */
    public final void addSectionHeader(String title) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextColor(Color.parseColor("#7E8FA3"));
        header.setTextSize(13.0f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (14 * getResources().getDisplayMetrics().density);
        lp.bottomMargin = (int) (6 * getResources().getDisplayMetrics().density);
        header.setLayoutParams(lp);
        container.addView(header);
    }

    public final void updateSwitchStates() {
        for (Switch sw : ruleSwitches) {
            sw.setEnabled(masterEnabled);
            // Disabled switches are drawn at 40% opacity.
            sw.setAlpha(masterEnabled ? 1.0f : 0.4f);
        }
        updateStatusText();
    }

    /**
     * Counts every Rule in rulesByKey, including ones not placed in any group; with the master off
     * the text shows the disabled label whatever the count. The switch resync only fires when the
     * two differ, which never happens when called from the master listener.
     */
    public final void updateStatusText() {
        int active = 0;
        for (Rule r : rulesByKey.values()) if (r.enabled) active++;
        statusText.setText(masterEnabled ? ("已启用 " + active + " 条") : "已停用");
        if (masterSwitch != null && masterSwitch.isChecked() != masterEnabled) {
            masterSwitch.setChecked(masterEnabled);
        }
    }

    /**
     * Used only to tag row subtitles; it does not change how these rules are stored or applied.
     */
    public static final String[] SAFETY_RULE_KEYS = {
        "disable_pedestrian_alert", "child_lock_on", "child_lock_off", "lock_stop_media"
    };

    private static boolean isSafetyRule(String key) {
        for (String k : SAFETY_RULE_KEYS) if (k.equals(key)) return true;
        return false;
    }
}
