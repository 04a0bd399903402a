/*
 * Turns a Bluetooth state broadcast into a status string for the toggler activity's Bluetooth
 * toggle button, and may finish the activity once the radio settles on or off. The button is found
 * by its "bluetooth" tag inside the main layout. When the button or the preferences are absent,
 * the broadcast is ignored. Each state picks a string resource, the two transitional states get an
 * ellipsis, and the result is passed to updateBluetoothToggle.
 */
package sk.melvadex.TinyBatteryWidget;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ToggleButton;

public class BaseSettingTogglerActivity$BluetoothStateReceiver extends BroadcastReceiver {

    BaseSettingTogglerActivity togglerActivity;
    final BaseSettingTogglerActivity activity;

    public BaseSettingTogglerActivity$BluetoothStateReceiver(BaseSettingTogglerActivity act,
            BaseSettingTogglerActivity togglerActivity) {
        activity = act;
        this.togglerActivity = togglerActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = Preferences.getPreferences(activity);

        // This fallback text is also what remains when the intent carries a state that none of the
        // cases below match.
        String bluetoothStatus = activity.getString(R.string.bluetooth_disabled);
        ToggleButton bluetoothToggleButton = (ToggleButton) togglerActivity
                .findViewById(R.id.main_layout).findViewWithTag("bluetooth");
        if (bluetoothToggleButton != null && prefs != null) {
            // A missing EXTRA_STATE reads as STATE_OFF, so it takes the disabled branch, including
            // its auto-close check.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF)) {
                case BluetoothAdapter.STATE_OFF:
                    bluetoothStatus = activity.getString(R.string.bluetooth_disabled);
                    // Only the off state re-enables the button here; every other state leaves its
                    // enabled flag as it was.
                    bluetoothToggleButton.setEnabled(true);

                    // auto close activity if Bluetooth was disabled
                    if (prefs != null && prefs.getBoolean(
                            "ac_bluetooth_disabled",
                            false)) {
                        activity.finish();
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    bluetoothStatus = activity.getString(R.string.bluetooth_enabled);

                    // auto close activity if Bluetooth was enabled
                    if (prefs != null && prefs.getBoolean(
                            "ac_bluetooth_enabled",
                            false)) {
                        activity.finish();
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    bluetoothStatus = activity.getString(
                            R.string.bluetooth_enabling)
                            + "…";
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    bluetoothStatus = activity.getString(
                            R.string.bluetooth_disabling)
                            + "…";
                    break;
            }
            // This runs for every state, so the toggle text is updated even right after finish was
            // called above.
            togglerActivity.updateBluetoothToggle(bluetoothStatus);
        }
    }
}
