/*
 * Reacts to a switch on one of four settings screens, and kind chooses both the activity type of
 * target and the payload type: a package name, a component key or a CarCheck entry. Kind 1 saves
 * steering takeover packages and kind 2 hands off to OrigSettingsActivity. Kind 0 confirms a
 * component start or stop through a dialog whose action is an OrigLaunchTask. Any other kind
 * stores a CarCheck setting. Kind 0 and the default case check an activity flag first, because
 * switches changed from code can trigger this listener again.
 */
package app.launcher;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.feature.FeatureToggle;
import app.pritavo.KeyHelper;
import app.toast.CarCheck;
import app.aircon.ui.DialogUtils;
import com.welrerio.launcher.DesktopSettingsActivity;
import com.welrerio.launcher.KeySettingsActivity;
import com.welrerio.launcher.OrigSettingsActivity;
import com.welrerio.launcher.XpSpaceSettingsActivity;

import java.util.HashSet;

public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final ThemedActivity target;
    public final Object payload;
    public SwitchListener(ThemedActivity target, Object payload, int a) {
        this.kind = a;
        this.target = target;
        this.payload = payload;
    }
    @Override public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.kind) {

            case 1:
                KeySettingsActivity activityC = (KeySettingsActivity) this.target;
                // The package is added to or removed from the set read for the activity, and the
                // whole set is then written back to takeover_pkgs; adding a package already in the
                // set leaves it unchanged.
                HashSet<String> takeoverPackages = KeyHelper.getTakeoverPackages(activityC);
                String packageName = (String) this.payload;
                if (isChecked) {
                    takeoverPackages.add(packageName);
                } else {
                    takeoverPackages.remove(packageName);
                }
                activityC.getApplicationContext().getSharedPreferences("steering_settings", Context.MODE_PRIVATE)
                        .edit()
                        .putStringSet("takeover_pkgs", takeoverPackages)
                        .apply();
                break;
            case 2:
                OrigSettingsActivity.confirmToggle((OrigSettingsActivity) this.target, (String) this.payload, isChecked);
                break;
            case 0:
                DesktopSettingsActivity activityO = (DesktopSettingsActivity) this.target;
                if (activityO.suppressListener) break;
                String featureKey = (String) this.payload;
                // A component missing from the car turns the switch back off without a callback
                // and shows a short toast instead of a dialog.
                if (!FeatureToggle.isFeatureInstalled(activityO, featureKey)) {
                    Toast.makeText(activityO, "车上没有这个组件，忽略", Toast.LENGTH_SHORT).show();
                    activityO.setCheckedSilently(buttonView, false);
                    break;
                }
                // The title is the on or off word plus the feature label; the start or stop work
                // goes to the dialog as an OrigLaunchTask instead of running here.
                DialogUtils.showMessage(activityO,
                        (isChecked ? "开启" : "关闭") + FeatureToggle.getFeatureLabel(featureKey),
                        isChecked
                                ? "会把这个组件重新拉起来，并补发它的启动广播。"
                                : "只停这一个组件自己的服务（不卸载、不停用整包），随时可以再打开。",
                        "确定", !isChecked,
                        new OrigLaunchTask(activityO, featureKey, isChecked, buttonView));
                break;
            default:
                XpSpaceSettingsActivity activityS = (XpSpaceSettingsActivity) this.target;
                // setChecked below calls this listener again; busy makes that call return at
                // once.
                if (activityS.busy) break;
                CarCheck carCheck = (CarCheck) this.payload;
                String componentName = carCheck.key;
                // Turning on a safety item first reverts the switch to off while busy is set, so
                // the nested callback exits; finally clears busy even if setChecked throws.
                if (isChecked && CarCheck.isSafetyItem(componentName)) {
                    activityS.busy = true;
                    try {
                        buttonView.setChecked(false);
                    } finally {
                        activityS.busy = false;
                    }
                    String componentLabel = carCheck.title;
                    // Continuing is left to a ButtonAction with 11, which receives this listener
                    // and the switch.
                    ButtonAction confirmAction = new ButtonAction(this, buttonView, 11);
                    DialogUtils.showMessage((XpSpaceSettingsActivity) this.target, componentLabel,
                            "该功能属于行车安全项，请确认符合行车安全要求后再开启。", "继续开启", false, confirmAction);
                    break;
                } else {
                    // Turning a switch off, or turning on an item that is not a safety item, is
                    // saved at once; applyRule runs only when the switch is turned on.
                    CarCheck.set(activityS, componentName, isChecked);
                    if (isChecked) {
                        XpSpaceSettingsActivity.applyRule(activityS, carCheck);
                    }
                    break;
                }
        }
    }
}
