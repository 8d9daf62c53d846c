/*
 * One object serves two input dialogs, a key choice dialog and a bit writer, and target and index
 * mean different things in each use. Mode 1 checks a hex colour for a theme slot, and other modes
 * save a door voice path for a card. As a choice callback it binds the chosen key name using
 * index. The no-argument form leaves target null, so a byte array must be put there before
 * appendBits is called.
 */
package app.launcher;

import android.graphics.Color;
import android.widget.Toast;

import app.aircon.ui.ChoiceCallback;
import app.aircon.ui.InputCallback;
import o.KeyBindings;
import app.pritavo.KeyHelper;
import com.welrerio.launcher.KeySettingsActivity;
import com.welrerio.launcher.ThemeEditorActivity;
import com.welrerio.launcher.XpSpaceSettingsActivity;
import theme.ColorParser;

/**
 * Shared callback: mode 1 = hex colour for a theme slot, otherwise a voice
 * file path; index is the slot. Built with no arguments it is a growable
 * bit buffer (target holds the bytes, index the bit count).
 */
public final class ThemeInputHandler implements ChoiceCallback, InputCallback {
    public final int mode;
    public Object target;
    public int index;

    public ThemeInputHandler() {
        this.mode = 2;
    }

    public ThemeInputHandler(ThemedActivity act, int which, int mode) {
        this.mode = mode;
        this.target = act;
        this.index = which;
    }

    /** Appends the lowest bitCount bits of value, most significant bit first. */
    public void appendBits(int value, int bitCount) {
        // Bit position index maps to byte index/8, bit 7-(index%8). For example, appendBits(5, 3)
        // on an empty one-byte buffer sets positions 0 and 2, which gives 0xA0.
        for (int bit = bitCount - 1; bit >= 0; bit--) {
            byte[] buffer = (byte[]) this.target;
            // A full buffer doubles in size, so the starting array must not be empty: doubling
            // zero bytes gives another empty array.
            if (this.index == buffer.length * 8) {
                byte[] grown = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, grown, 0, buffer.length);
                this.target = grown;
            }
            if ((value >>> bit & 1) != 0) {
                byte[] bytes = (byte[]) this.target;
                int pos = this.index;
                // Only 1 bits are ORed in, so 0 bits depend on the buffer already being zero at
                // that position.
                bytes[pos >>> 3] = (byte) (bytes[pos >>> 3] | (1 << (7 - (pos & 7))));
            }
            this.index++;
        }
    }

    @Override public void onInput(String text) {
        switch (mode) {
        case 1: {
            String color = text;
            // A missing # is added first, so "7C5CFF" is checked as "#7C5CFF".
            if (!color.startsWith("#")) {
                color = "#" + color;
            }
            final boolean valid = color != null
                && ColorParser.HEX_PATTERN.matcher(color).matches();
            ThemeEditorActivity editor = (ThemeEditorActivity) this.target;
            if (!valid) {
                Toast.makeText(editor,
                    "颜色不合法，示例：#7C5CFF 或 #80E6E6E6",
                    Toast.LENGTH_LONG).show();
                return;
            }
            int slot = this.index;
            // The slot's current colour is kept if parseColor throws.
            int color2 = editor.slotColor(slot);
            int parsed = color2;
            final boolean ok = color != null &&
                ColorParser.HEX_PATTERN.matcher(color).matches();
            if (ok) {
                try {
                    parsed = Color.parseColor(color);
                } catch (Throwable ignored) { }
            }
            ThemeEditorActivity.setSlotColor(editor, slot, parsed);
            editor.refreshPreview();
            return;
        }
        default: {
            String value = text == null ? "" : text.trim();
            int card = this.index;
            XpSpaceSettingsActivity self = (XpSpaceSettingsActivity) this.target;
            // An empty or blank entry clears the card's voice by saving an empty path.
            if (value.length() == 0) {
                XpSpaceSettingsActivity.saveDoorVoice(self, card, "");
                return;
            }
            // A bare file name with no '/' is placed in the voice folder, e.g. "a.mp3" becomes
            // "/sdcard/welrerio/voice/a.mp3"; anything containing '/' is kept as given.
            if (value.indexOf('/') < 0) {
                value = "/sdcard/welrerio/voice/" + value;
            }
            XpSpaceSettingsActivity.saveDoorVoice(self, card, value);
            return;
        }
        }
    }

    @Override public void onSelected(int index) {
        // The dialog's index picks the key name, and this.index is the binding slot that is passed
        // on.
        String keyCode = KeyHelper.keyNames[index];
        KeySettingsActivity activity = (KeySettingsActivity) this.target;
        KeyBindings.bind(activity, keyCode, this.index);
        activity.refresh();
    }
}
