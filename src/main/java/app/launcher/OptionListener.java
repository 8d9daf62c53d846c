/*
 * Handles choices from pop-up option lists on two settings pages. The constructor used sets kind,
 * and kind fixes how payload, index and host are read. Kind 0 carries a list of wallpaper URIs
 * plus the chosen item's index. Kind 1 carries the voice option names plus a door category index.
 */
package app.launcher;

import android.widget.Toast;

import app.aircon.ui.ChoiceCallback;
import app.aircon.ui.DialogUtils;
import app.floatwindow.PrefsProvider;
import app.split.TaskRunnable;
import app.toast.CarCheck;

import com.welrerio.launcher.DesktopSettingsActivity;
import com.welrerio.launcher.XpSpaceSettingsActivity;

import java.util.ArrayList;

/** DesktopSettingsActivity / XpSpaceSettingsActivity 共用的弹窗选项回调 */
public final class OptionListener implements ChoiceCallback {

    /**
     * 0 means wallpaper options on DesktopSettingsActivity, and 1 means door voice options on
     * XpSpaceSettingsActivity. The host and payload are cast to match the kind.
     */
    public final int kind;
    public final int index;
    public final Object payload;
    public final ThemedActivity host;

    public OptionListener(XpSpaceSettingsActivity host, int index, String[] voiceNames) {
        this.kind = 1;
        this.host = host;
        this.index = index;
        this.payload = voiceNames;
    }

    public OptionListener(DesktopSettingsActivity host, ArrayList<String> uris, int uriIndex) {
        this.kind = 0;
        this.host = host;
        this.payload = uris;
        this.index = uriIndex;
    }

    @Override
    public final void onSelected(int which) {
        switch (kind) {
        case 0: {
            final ArrayList<String> uris = (ArrayList<String>) payload;
            final int uriIndex = index;
            final DesktopSettingsActivity self = (DesktopSettingsActivity) host;
            // Choice 0 sets the wallpaper, refreshes the page and shows a toast. Choice 1 opens a
            // confirmation whose button runs TaskRunnable with this listener and code 19. Any
            // other choice does nothing.
            if (which == 0) {
                PrefsProvider.setCurrentWallpaper(self, uris.get(uriIndex));
                self.refreshState();
                Toast.makeText(self, "已设为当前壁纸", Toast.LENGTH_SHORT).show();
            } else if (which == 1) {
                DialogUtils.showMessage(self,
                    "删除自定义壁纸",
                    "会删掉本机保存的这张壁纸文件，桌面横滑时不再有这一页。",
                    "删除",
                    true,
                    new TaskRunnable(this, 19));
            }
            break;
        }
        case 1: {
            final String[] voiceNames = (String[]) payload;
            final int categoryIndex = index;
            final XpSpaceSettingsActivity self = (XpSpaceSettingsActivity) host;
            // Positions are fixed. Choice 0 saves an empty string, choice 1 saves "off", the last
            // entry opens a manual input prefilled with the current voice, and every entry between
            // them saves a path under the voice folder. For example, with five names, choosing 2
            // stores the folder path followed by voiceNames[2].
            if (which == 0) {
                XpSpaceSettingsActivity.saveDoorVoice(self, categoryIndex, "");
            } else if (which == 1) {
                XpSpaceSettingsActivity.saveDoorVoice(self, categoryIndex, "off");
            } else if (which == voiceNames.length - 1) {
                // 最后一项：手动输入文件名或路径
                DialogUtils.showInput(self, CarCheck.DOOR_NAMES[categoryIndex] + "开门语音", "文件名或完整路径",
                    CarCheck.getDoorVoice(self, categoryIndex), 1, "确定",
                    new ThemeInputHandler(self, categoryIndex, 3));
            } else {
                XpSpaceSettingsActivity.saveDoorVoice(self, categoryIndex, "/sdcard/welrerio/voice/" + voiceNames[which]);
            }
            break;
        }
        }
    }
}
