/*
 * Serves two roles, chosen by which constructor fields are used. As a callback, `kind` picks a
 * branch in `onSelected` and `onIndexChanged`, and `owner` and `target` are cast to whatever that
 * branch needs. The branches open an app or its details page, offer a wallpaper dialog, fill or
 * clear a multi-window slot, switch a voice, toggle island options or store a ratio. As a builder,
 * `owner` must be an Activity and `target` the LinearLayout that every row, card, title and note
 * is appended to, in call order. The picker, projection and bitmap callbacks read the same two
 * fields under their own casts.
 */
package app.aircon.ui;

import app.launcher.AppEntry;
import app.launcher.TaskCallback;
import app.launcher.TaskUiRunnable;
import app.launcher.SeekCallback;
import app.launcher.ThemeColors;

import albumart.BitmapCallback;

import adb.provider.LyricsSource;

import app.floatwindow.MultiTaskRunnable;
import app.launcher.UiTask;
import app.launcher.ProjectionResultCallback;
import app.labels.AppManager;
import app.launcher.WallpaperItem;

import app.voice.VoiceHelper;
import app.voice.VoiceOpt;

import island.IslandManager;
import island.IslandPrefs;

import model.PassengerLyricOverlay;

import theme.AppColors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.launcher.AppManagerActivity;
import com.welrerio.launcher.DesktopSettingsActivity;
import com.welrerio.launcher.IslandContentActivity;
import com.welrerio.launcher.IslandSettingsActivity;
import com.welrerio.launcher.MultiWindowActivity;
import com.welrerio.launcher.R;
import com.welrerio.launcher.XiaoxiaoSettingsActivity;

import java.util.ArrayList;

/**
 * One instance implements four callback interfaces. Each entry point assumes `owner` and `target`
 * hold the types its own casts expect, so an instance is only usable for the callback it was built
 * for.
 */
public final class SettingsRowBuilder implements ChoiceCallback, IndexSelectionCallback, TaskCallback, BitmapCallback {

    /**
     * Only `onSelected` (cases 1, 2, 5, else) and `onIndexChanged` (case 3, else) read this value;
     * the row-building methods ignore it.
     */
    public final int kind;
    /**
     * In builder use this is the LinearLayout that receives every added view; in callback use its
     * type depends on the entry point.
     */
    public final Object target;
    /**
     * In builder use this is the Activity that supplies inflation, theming and display density.
     */
    public final Object owner;

    /**
     * The boolean argument is accepted but not stored.
     */
    public SettingsRowBuilder(int kind, Object target, Object owner, boolean unused) {
        this.kind = kind;
        this.target = target;
        this.owner = owner;
    }

    /**
     * Sets the same three fields as the other constructor, only with a different parameter order.
     */
    public SettingsRowBuilder(Object owner, Object target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    /**
     * Reads the entry at `position` from the list in `owner`, prefixes its path with "APP:" and
     * adds it as an action on the activity reached through `target`'s chain. A position outside
     * the list throws.
     */
    @Override
    public void onItemPicked(int position) {
        ((TaskUiRunnable) ((UiTask) target).target).activity.addAction(
            "APP:" + ((WallpaperItem) ((ArrayList) owner).get(position)).path);
    }

    /** kind 11，投屏选应用：关掉对话框，记进该槽并投到该屏，结果交给回调。 */
    public void onAppPicked(String pkg, String label) {
        ((android.app.AlertDialog) owner).dismiss();
        // The chosen app is saved into the slot first, then launched on that slot's display, with
        // the same callback object receiving the launch result.
        ProjectionResultCallback cb = (ProjectionResultCallback) target;
        AppManager.saveSlot(cb.slot, cb.activity, pkg, label);
        AppManager.launchOnDisplay(cb.activity, cb.slot, pkg, cb);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // The art is applied only if the overlay exists and the key built from `owner` and
        // `target` still matches the last lyric key. For example, "a" and "b" give "a|b". A bitmap
        // that arrives after the track has changed is dropped.
        if (PassengerLyricOverlay.sAlbumArt != null
                && ((String) owner + "|" + (String) target).equals(PassengerLyricOverlay.sLastLyricKey)) {
            PassengerLyricOverlay.sAlbumArt.setAlbumArt(bitmap);
        }
    }

    @Override
    public void onSelected(int which) {
        switch (kind) {
            case 1: {
                AppEntry entry = (AppEntry) owner;
                // Entries that cannot be launched always open the system details page
                int choice = !entry.launchable ? 1 : which;
                // The Activity is used only as a Context here, both for starting activities and
                // for toasts.
                Context context = (AppManagerActivity) target;
                if (choice == 0) {
                    try {
                        // `getLaunchIntentForPackage` can return null, in which case nothing opens
                        // and no toast is shown.
                        Intent launch = context.getPackageManager().getLaunchIntentForPackage(entry.packageName);
                        if (launch != null) {
                            // Added because the start may happen outside an activity task stack.
                            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(launch);
                        }
                    } catch (Throwable e) {
                        // Any failure while resolving or starting the launch intent shows a short
                        // toast instead of propagating.
                        Toast.makeText(context, "\u6253\u5f00\u5931\u8d25", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        // Opens the system app-details screen through a "package:" URI. Failures
                        // here are swallowed silently.
                        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:" + entry.packageName));
                        details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(details);
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
            case 2: {
                DesktopSettingsActivity activity = (DesktopSettingsActivity) target;
                // Negative or out-of-range indices do nothing, so a cancelled or stale selection
                // cannot index past the list.
                if (which >= 0) {
                    ArrayList list = (ArrayList) owner;
                    if (which < list.size()) {
                        // Opens a second three-option dialog whose message is the formatted time
                        // of the selected file. `OptionListener` receives the activity, the list
                        // and the index so it can act on that entry.
                        DialogUtils.showChoice(activity, "\u81ea\u5b9a\u4e49\u58c1\u7eb8",
                            DesktopSettingsActivity.formatFileTime((String) list.get(which)),
                            new String[]{"\u8bbe\u4e3a\u5f53\u524d\u58c1\u7eb8",
                                "\u5220\u9664\u8fd9\u5f20\u58c1\u7eb8", "\u53d6\u6d88"},
                            new app.launcher.OptionListener(activity, list, which),
                            null);
                    }
                }
                return;
            }
            case 5: {
                UiTask handler = (UiTask) target;
                MultiTaskRunnable slot = (MultiTaskRunnable) handler.target;
                MultiWindowActivity activity = (MultiWindowActivity) slot.target;
                // Position 0 clears the window slot
                if (which != 0) {
                    // The list is offset by one because position 0 is the clear entry. For
                    // example, which = 3 reads list index 2.
                    WallpaperItem entry = (WallpaperItem) ((ArrayList) owner).get(which - 1);
                    String[] slots = activity.pkg;
                    // Rejects an app already placed in another window; index `slot.arg` is skipped
                    // so that re-picking the slot's current app is allowed. With slots {"a","b"},
                    // slot 0 and pick "b", the toast names window 2 and nothing is saved.
                    for (int j = 0; j < slots.length; j++) {
                        if (j != slot.arg && entry.path.equals(slots[j])) {
                            Toast.makeText(activity,
                                "\u8fd9\u4e2a\u5e94\u7528\u5df2\u7ecf\u5728\u7b2c " + (j + 1)
                                    + " \u7a97\u91cc\u4e86", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The order is store, then persist, then redraw. refreshUi therefore sees
                    // the saved array.
                    slots[slot.arg] = entry.path;
                    MultiWindowActivity.savePackages(activity);
                    activity.refreshUi();
                    return;
                }
                // Clearing stores an empty string rather than null, then follows the same
                // save-then-refresh order.
                activity.pkg[slot.arg] = "";
                MultiWindowActivity.savePackages(activity);
                activity.refreshUi();
                return;
            }
            default:
                // Every kind other than 1, 2 and 5 lands here and is treated as a voice choice.
                if (which >= 0) {
                    VoiceOpt[] options = (VoiceOpt[]) owner;
                    if (which < options.length) {
                        String voiceId = options[which].voice;
                        boolean known = false;
                        // Only the first 13 entries of VoiceHelper.VOICE_OPTIONS are checked.
                        for (int j = 0; j < 13; j++) {
                            if (VoiceHelper.VOICE_OPTIONS[j].voice.equals(voiceId)) {
                                known = true;
                                break;
                            }
                        }
                        XiaoxiaoSettingsActivity activity = (XiaoxiaoSettingsActivity) target;
                        // Only a voice found in the checked range is persisted under "edge_voice".
                        // Any other pick still refreshes the screen, shows the toast and plays the
                        // sample.
                        if (known) {
                            activity.getApplicationContext().getSharedPreferences("xp_doubao", Context.MODE_PRIVATE).edit()
                                .putString("edge_voice", voiceId).apply();
                        }
                        activity.refresh();
                        Toast.makeText(activity, "\u5df2\u5207\u5230 ".concat(options[which].label), Toast.LENGTH_SHORT).show();
                        // Speaks a sample sentence built around the chosen label, passing null as
                        // the third argument.
                        VoiceHelper.speakEdgeText(activity,
                            "\u4f60\u597d\uff0c\u8fd9\u662f" + options[which].label
                                + "\u97f3\u8272\uff0c\u542c\u542c\u770b\u559c\u4e0d\u559c\u6b22\u3002", null);
                        return;
                    }
                }
                return;
        }
    }

    @Override
    public void onIndexChanged(int index, boolean checked) {
        switch (kind) {
            case 3: {
                String key = (String) owner;
                IslandContentActivity activity = (IslandContentActivity) target;
                // Index 0 writes the panel flag; any other index writes the lyric flag. Both use
                // `checked` for the key in `owner`.
                if (index == 0) {
                    IslandPrefs.setPanelEnabled(activity, key, checked);
                } else {
                    IslandPrefs.setLyricEnabled(activity, key, checked);
                }
                // The manager is a static instance that may not exist, and a refresh happens only
                // when it does.
                IslandManager manager = IslandManager.instance;
                if (manager != null) {
                    manager.refresh();
                }
                return;
            }
            default: {
                // Maps 0 to 0.25, 1 to 0.5 and any other index, including negative ones, to 0.75.
                // The `checked` argument is ignored here.
                float level = index == 0 ? 0.25f : index == 1 ? 0.5f : 0.75f;
                IslandPrefs.setRatio((IslandSettingsActivity) target, (String) owner, level);
                // Listeners are notified only after the new ratio has been stored.
                IslandSettingsActivity.notifyChanged();
                return;
            }
        }
    }

    /**
     * Inflates the shared row layout with the container as parent, so layout params resolve, but
     * without attaching it; the row is then added with its own params. Icon and arrow start
     * hidden, and callers re-show what they need.
     */
    public LinearLayout createRow(String title, String subtitle) {
        LayoutInflater inflater = LayoutInflater.from((Activity) owner);
        LinearLayout container = (LinearLayout) target;
        LinearLayout row = (LinearLayout) inflater.inflate(
            R.layout.item_settings_row, container, false);
        ((TextView) row.findViewById(R.id.row_title)).setText(title);
        ((TextView) row.findViewById(R.id.row_sub)).setText(subtitle);
        row.findViewById(R.id.row_icon).setVisibility(View.GONE);
        row.findViewById(R.id.row_arrow).setVisibility(View.GONE);
        // The layout's text colours are the dark page's; they follow the current mode here.
        app.launcher.IntentHelper.tintContent((Activity) owner, row);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 12dp gap below each row, in pixels. At density 2.75 that is round(33.0) = 33.
        lp.bottomMargin = toPx(12);
        container.addView(row, lp);
        java.util.Objects.requireNonNull(row);
        return row;
    }

    /**
     * The whole row toggles the switch through `SwitchToggleListener`. The returned Switch lets
     * callers change its state later.
     */
    public Switch addSwitchRow(
            String title,
            String subtitle,
            boolean checked,
            CompoundButton.OnCheckedChangeListener listener) {
        LinearLayout row = createRow(title, subtitle);
        Switch toggle = (Switch) row.findViewById(R.id.row_switch);
        toggle.setVisibility(View.VISIBLE);
        toggle.setShowText(false);
        toggle.setScaleX(1.1f);
        toggle.setScaleY(1.1f);
        // Checked is set before the listener is attached, so the initial state does not fire the
        // listener.
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(listener);
        row.setOnClickListener(new SwitchToggleListener(toggle, 0));
        return toggle;
    }

    /**
     * Returns the value view so the caller can update the text after a change.
     */
    public TextView addValueRow(String title, String subtitle, String value, View.OnClickListener listener) {
        LinearLayout row = createRow(title, subtitle);
        TextView valueView = (TextView) row.findViewById(R.id.row_value);
        valueView.setText(value);
        valueView.setVisibility(View.VISIBLE);
        // With a null listener the row is display-only, so no arrow is shown and there is no click
        // handler.
        if (listener != null) {
            row.findViewById(R.id.row_arrow).setVisibility(View.VISIBLE);
            row.setOnClickListener(listener);
        }
        return valueView;
    }

    /**
     * Added straight to the container without a card, so it sits flush between cards.
     */
    public void addSectionTitle(String title) {
        TextView text = new TextView((Activity) owner);
        text.setText(title);
        text.setTextSize(20);
        text.setTypeface(null, Typeface.BOLD);
        text.setTextColor(ThemeColors.textSecondary());
        text.setPadding(toPx(6), toPx(20), toPx(6), toPx(8));
        ((LinearLayout) target).addView(text);
    }

    /**
     * Builds a card with a title, an optional subtitle and one horizontal strip of buttons.
     * Selection lives in one boolean array shared by every button's `SelectionClickListener`,
     * which restyles the buttons and reports to `callback`. A null `colors` means every button
     * uses the theme accent.
     */
    public TextView[] addChoiceGroup(
            String title, String subtitle, String[] labels, int[] colors, boolean[] initialSelected,
            boolean multiSelect, IndexSelectionCallback callback) {
        Activity activity = (Activity) owner;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(toPx(14));
        background.setColor(ThemeColors.surfaceColor());
        background.setStroke(toPx(1), ThemeColors.strokeColor());
        card.setBackground(background);
        card.setPadding(toPx(16), toPx(16), toPx(16), toPx(16));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = toPx(12);
        ((LinearLayout) target).addView(card, cardLp);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setTextColor(ThemeColors.textPrimary());
        card.addView(titleView);

        // `subtitle` must be non-null; an empty string omits the subtitle view and its margins.
        if (subtitle.length() > 0) {
            TextView subtitleView = new TextView(activity);
            subtitleView.setText(subtitle);
            subtitleView.setTextSize(15);
            subtitleView.setTextColor(ThemeColors.textSecondary());
            LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            subtitleLp.topMargin = toPx(4);
            subtitleLp.bottomMargin = toPx(12);
            card.addView(subtitleView, subtitleLp);
        }

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        card.addView(row, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView[] buttons = new TextView[labels.length];
        boolean[] selected = new boolean[labels.length];
        // Pads a short initial array with false and ignores extra entries. With 3 labels and
        // {true}, the result is {true, false, false}.
        for (int i = 0; i < selected.length; i++) {
            selected[i] = i < initialSelected.length && initialSelected[i];
        }

        for (int i = 0; i < labels.length; i++) {
            final TextView button = new TextView(activity);
            button.setText(labels[i]);
            button.setTextSize(18);
            button.setTypeface(null, Typeface.BOLD);
            button.setGravity(Gravity.CENTER);
            button.setSingleLine(true);
            LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                0, toPx(56), 1);
            // Every button except the first gets a 6dp left gap.
            buttonLp.leftMargin = i == 0 ? 0 : toPx(6);
            button.setLayoutParams(buttonLp);
            row.addView(button);
            buttons[i] = button;
            // A non-null `colors` must have at least as many entries as `labels`; a 0 entry falls
            // back to the accent.
            styleChoiceButton(button, selected[i], colors == null ? 0 : colors[i]);
            final int index = i;
            // Every listener gets the same `buttons` and `selected` arrays, so a click can update
            // the other buttons in single-select mode.
            button.setOnClickListener(new SelectionClickListener(
                this, multiSelect, buttons, selected, index, colors, callback));
        }
        java.util.Objects.requireNonNull(card);
        return buttons;
    }

    /**
     * The arrow is the only visual cue that the row opens something; the listener is attached
     * unconditionally.
     */
    public void addArrowRow(String title, String subtitle, View.OnClickListener listener) {
        LinearLayout row = createRow(title, subtitle);
        row.findViewById(R.id.row_arrow).setVisibility(View.VISIBLE);
        row.setOnClickListener(listener);
    }

    /**
     * The SeekBar runs from 0, so `min` is subtracted on the way in and added back by
     * `SeekBarListener`. The label text is formatted from the raw `value`, not the clamped one.
     */
    public void addSeekRow(
            final String title,
            int min,
            int max,
            int value,
            final LyricsSource formatter,
            final SeekCallback callback) {
        Activity activity = (Activity) owner;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(toPx(14));
        background.setColor(ThemeColors.surfaceColor());
        background.setStroke(toPx(1), ThemeColors.strokeColor());
        card.setBackground(background);
        card.setPadding(toPx(20), toPx(14), toPx(20), toPx(14));

        LinearLayout textRow = new LinearLayout(activity);
        textRow.setOrientation(LinearLayout.HORIZONTAL);
        textRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(18);
        titleView.setTextColor(ThemeColors.textPrimary());
        textRow.addView(titleView, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final TextView valueView = new TextView(activity);
        valueView.setText(formatter.formatSuffix(value));
        valueView.setTextSize(16);
        valueView.setTextColor(ThemeColors.onAccent());
        textRow.addView(valueView);
        card.addView(textRow);

        SeekBar seek = new SeekBar(activity);
        // Keeps the range at least 1 when `max` <= `min`.
        seek.setMax(Math.max(1, max - min));
        // Clamps the start position. With min 10, max 30 and value 35, the bar max is 20 and
        // progress is 20.
        seek.setProgress(Math.max(0, Math.min(max - min, value - min)));
        card.addView(seek, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, toPx(48)));

        // The listener receives `min`, the value label and the formatter so it can rewrite the
        // label as the user drags.
        seek.setOnSeekBarChangeListener(new SeekBarListener(min, valueView, formatter, callback));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = toPx(12);
        ((LinearLayout) target).addView(card, lp);
    }

    /**
     * Adds a small secondary-coloured text block directly to the container, with no card around
     * it.
     */
    public void addNote(String textValue) {
        TextView note = new TextView((Activity) owner);
        note.setText(textValue);
        note.setTextSize(13);
        note.setTextColor(ThemeColors.textSecondary());
        // Adds 4dp of extra spacing between wrapped lines.
        note.setLineSpacing(toPx(4), 1);
        note.setPadding(toPx(6), toPx(12), toPx(6), toPx(8));
        ((LinearLayout) target).addView(note);
    }

    /**
     * Selected buttons are filled with `color`, or with the theme accent when `color` is 0.
     * Unselected buttons get the plain button background plus a 1dp stroke. Because 0 means "use
     * the accent", a fully transparent black cannot be chosen as a custom colour.
     */
    public void styleChoiceButton(TextView button, boolean selected, int color) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(toPx(14));
        int fill = selected
            ? (color == 0 ? AppColors.current.accent : color)
            : ThemeColors.buttonBackground();
        background.setColor(fill);
        if (!selected) {
            background.setStroke(toPx(1), ThemeColors.strokeColor());
        }
        button.setBackground(background);
        int text = ThemeColors.textPrimary();
        if (selected) {
            if (color == 0) {
                text = ThemeColors.onAccent();
            } else {
                // Dark text on bright custom colors, white text otherwise
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                // Relative luminance with the BT.601 weights. For 0xFFFFD54F, (79·0.114 +
                // 213·0.587 + 255·0.299) / 255 ≈ 0.82, which is above 0.62, so the text is
                // near-black.
                text = ((b * 0.114 + (g * 0.587 + r * 0.299)) / 255.0) > 0.62
                    ? 0xff101418 : 0xffffffff;
            }
        }
        button.setTextColor(text);
    }

    /**
     * Converts dp to pixels using the owner Activity's display density, rounded to nearest. For
     * example, 5dp at density 1.5 gives round(7.5) = 8.
     */
    public int toPx(int dp) {
        float density = ((Activity) owner).getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
