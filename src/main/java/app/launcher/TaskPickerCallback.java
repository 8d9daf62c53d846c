/*
 * Serves the task editor of XpTaskSettingsActivity as a choice, selection and text-input callback.
 * The mode given at construction decides which editing step a choice or typed text belongs to.
 * onChoice sends picks on to the activity for the trigger category, speed direction, action type,
 * seat action or message kind. onSelected maps the four import and export entries the same way
 * whatever the mode. onInput checks a typed time, keyword or message and passes it to createDraft
 * or addAction; when the message text is empty it reopens the editor instead.
 */
package app.launcher;

import app.aircon.ui.ChoiceCallback;
import app.aircon.ui.DialogUtils;
import app.aircon.ui.InputCallback;
import com.welrerio.launcher.XpTaskSettingsActivity;

public final class TaskPickerCallback implements AlbumArtListener, InputCallback, ChoiceCallback {
    public final int mode;
    public final XpTaskSettingsActivity activity;

    public TaskPickerCallback(XpTaskSettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onChoice(int choice) {
        switch (mode) {
            case 0:
                this.activity.onTriggerCategory(choice);
                return;
            case 2:
                // Choice 0 means "above". Every other choice, including out-of-range values, means
                // "below".
                String key = choice == 0 ? "SPEED_ABOVE" : "SPEED_BELOW";
                String text;
                if (choice == 0) {
                    text = "车速超过";
                } else {
                    text = "车速低于";
                }
                String title = text.concat("多少 km/h");
                // The DeferredAction with mode 1 keeps the label and trigger key for the next
                // step. The input dialog then asks with a title such as "车速超过多少 km/h".
                DeferredAction action = new DeferredAction(1, text, this, key);
                DialogUtils.showInput(this.activity, title, "km/h", "", 2, "下一步", action);
                return;
            case 4:
                // Choices 0 to 4 open their own pickers. Any other value, including 5 or a
                // negative one, falls through to the notice picker.
                if (choice == 0) {
                    this.activity.pickApp();
                } else if (choice == 1) {
                    this.activity.pickSeatZone();
                } else if (choice == 2) {
                    this.activity.pickLight();
                } else if (choice == 3) {
                    this.activity.pickCameraAround();
                } else if (choice == 4) {
                    this.activity.pickLockWindow();
                } else {
                    this.activity.pickNotice();
                }
                return;
            case 5:
                this.activity.pickSeatAction(choice);
                return;
            default:
                // Choice 0 asks for toast text. Any other choice asks for speech text.
                if (choice == 0) {
                    this.activity.askToast();
                } else {
                    this.activity.askSpeak();
                }
                return;
        }
    }

    @Override
    public void onSelected(int choice) {
        XpTaskSettingsActivity activity = this.activity;
        if (choice == 0) {
            activity.exportTasks();
        } else if (choice == 1) {
            activity.importTasks();
        } else if (choice == 2) {
            activity.copyTasks();
        } else {
            activity.importClipboard();
        }
    }

    @Override
    public void onInput(String text) {
        switch (mode) {
            case 1: {
                // The pattern accepts a one- or two-digit hour and exactly two minute digits. For
                // example, "7:05" gives hour 7 and minute 5, which becomes "07:05" and a draft
                // labelled "每天 07:05".
                boolean matches = text.matches("\\d{1,2}:\\d{2}");
                XpTaskSettingsActivity activity = this.activity;
                if (!matches) {
                    activity.toast("请按 HH:mm 填写");
                } else {
                    String[] parts = text.split(":");
                    int hour = Integer.parseInt(parts[0]);
                    int minute = Integer.parseInt(parts[1]);
                    // The pattern alone lets through values such as "24:00" or "9:75". This range
                    // check rejects them with "时间不合法".
                    if (hour <= 23 && minute <= 59) {
                        String time = String.format("%02d:%02d", Integer.valueOf(hour), Integer.valueOf(minute));
                        activity.createDraft("TIME", "每天 ".concat(time), time);
                    } else {
                        activity.toast("时间不合法");
                    }
                }
                return;
            }
            case 3: {
                int length = text.length();
                XpTaskSettingsActivity activity = this.activity;
                // Only an empty keyword is rejected. Whitespace-only text passes and becomes a
                // voice trigger.
                if (length == 0) {
                    activity.toast("关键词不能为空");
                } else {
                    activity.createDraft("VOICE", "语音：".concat(text), text);
                }
                return;
            }
            case 8: {
                int length = text.length();
                XpTaskSettingsActivity activity = this.activity;
                // Non-empty text becomes an action such as "SPEAK:hello". Empty text adds nothing
                // and just reopens the editor.
                if (length > 0) {
                    activity.addAction("SPEAK:".concat(text));
                } else {
                    activity.showEditor();
                }
                return;
            }
            // Handles every mode not matched above, the same way as speech but with the "TOAST:"
            // prefix.
            default: {
                int length = text.length();
                XpTaskSettingsActivity activity = this.activity;
                if (length > 0) {
                    activity.addAction("TOAST:".concat(text));
                } else {
                    activity.showEditor();
                }
                return;
            }
        }
    }
}
