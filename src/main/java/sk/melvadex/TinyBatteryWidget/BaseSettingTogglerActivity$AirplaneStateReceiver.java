/*
 * Reacts to an airplane-mode broadcast by asking the toggler activity to refresh its airplane
 * toggle, then finishes the other held activity when the ac_airplane_toggle preference is set.
 */
package sk.melvadex.TinyBatteryWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BaseSettingTogglerActivity$AirplaneStateReceiver extends BroadcastReceiver {

    BaseSettingTogglerActivity togglerActivity;
    final BaseSettingTogglerActivity activity;

    public BaseSettingTogglerActivity$AirplaneStateReceiver(BaseSettingTogglerActivity act, BaseSettingTogglerActivity togglerActivity) {
        activity = act;
        this.togglerActivity = togglerActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The toggle is refreshed before the finish check, so the view is updated even when the
        // activity then closes; a missing preference reads as false and keeps it open.
        togglerActivity.updateAirplaneToggle();
        SharedPreferences prefs = Preferences.getPreferences(activity);
        // auto close activity if airplane mode was toggled
        if (prefs != null && prefs.getBoolean(
                "ac_airplane_toggle", false)) {
            activity.finish();
        }
    }
}
