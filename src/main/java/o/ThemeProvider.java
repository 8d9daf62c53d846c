package o;

import android.accessibilityservice.AccessibilityService;
import android.view.KeyEvent;

import app.launcher.ThemeColors;
import app.pritavo.KeyHelper;

/** 方控映射的动作（KeyHelper.keyNames）交给系统执行；成功返回 true，按键随之被消费。 */
public final class ThemeProvider {
    private ThemeProvider() {}

    public static boolean runAction(AccessibilityService svc, String action) {
        switch (action) {
            case "prev": return KeyHelper.dispatchMediaKey(svc, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            case "next": return KeyHelper.dispatchMediaKey(svc, KeyEvent.KEYCODE_MEDIA_NEXT);
            case "play_pause": return KeyHelper.dispatchMediaKey(svc, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            case "vol_up": return KeyHelper.dispatchMediaKey(svc, KeyEvent.KEYCODE_VOLUME_UP);
            case "vol_down": return KeyHelper.dispatchMediaKey(svc, KeyEvent.KEYCODE_VOLUME_DOWN);
            case "home": return svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            case "back": return svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            case "app_switch": return svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
            case "car_info": return KeyHelper.refreshCarInfo(svc);
            case "night":
                // 深浅色互换（跟随系统时按当前显示的反过来）
                ThemeColors.setMode(svc, ThemeColors.isDark() ? 1 : 2);
                return true;
            default: return false;
        }
    }
}
