/*
 * Turns WiFi broadcasts into a status string for the toggler activity's WiFi toggle, and may
 * finish the activity when a chosen state is reached. Two actions are handled:
 * WIFI_STATE_CHANGED_ACTION reports the radio state, and NETWORK_STATE_CHANGED_ACTION reports the
 * connection state. Both paths read activity.wifiManager for the current SSID. The activity's
 * resumed and started flags gate both auto-close and the re-enabling of buttons. The final text
 * goes to updateWifiToggle.
 */
package sk.melvadex.TinyBatteryWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ToggleButton;

public class BaseSettingTogglerActivity$WiFiStateReceiver extends BroadcastReceiver {

    BaseSettingTogglerActivity togglerActivity;
    final BaseSettingTogglerActivity activity;

    public BaseSettingTogglerActivity$WiFiStateReceiver(BaseSettingTogglerActivity act,
            BaseSettingTogglerActivity togglerActivity) {
        activity = act;
        this.togglerActivity = togglerActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This default text is kept for any path that does not set its own, including actions
        // other than the two handled ones.
        String wifiStatus = activity.getString(R.string.wifi_disabled);

        SharedPreferences prefs = Preferences.getPreferences(activity);

        ToggleButton wiFiToggleButton = null;
        // If the main layout is missing, this line throws NullPointerException. The catch leaves
        // the button null, so the check below skips all further work.
        try {
            wiFiToggleButton = (ToggleButton) togglerActivity.findViewById(R.id.main_layout)
                    .findViewWithTag("wifi");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // All three must be present; otherwise no status is computed and updateWifiToggle is not
        // called for this broadcast.
        if (wiFiToggleButton != null && prefs != null && activity.wifiManager != null) {
            String action = intent.getAction();

            // determine current status
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra reads as WIFI_STATE_UNKNOWN and ends in the unknown text.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);

                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        wifiStatus = activity.getString(R.string.wifi_disabling) + "…";
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiStatus = activity.getString(R.string.wifi_disabled);

                        // auto close activity if WiFi was disabled
                        if (prefs != null && prefs.getBoolean(
                                "ac_wifi_disabled", false) && !activity.resumed && !activity.started) {
                            // Finishing is skipped while the activity is either resumed or
                            // started, even when the preference is set.
                            activity.finish();
                        }

                        // enable WiFi toggle button unless the access point is enabled or enabling
                        if (!activity.started
                                && activity.getWifiApState() != 3
                                && activity.getWifiApState() != 2) {
                            // Two getWifiApState values block re-enabling, and so does the started
                            // flag. The tether button below is enabled regardless of these checks.
                            wiFiToggleButton.setEnabled(true);
                        }

                        // enable WiFi tethering toggle button
                        ToggleButton wifiTethButton = (ToggleButton) activity
                                .findViewById(R.id.main_layout).findViewWithTag("wifi_tether");
                        if (wifiTethButton != null) {
                            wifiTethButton.setEnabled(true);
                        }

                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        wifiStatus = activity.getString(R.string.wifi_enabling) + "…";
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:

                        // For the enabled radio state, the text depends on whether an SSID is
                        // currently known.
                        WifiInfo connectionInfo = activity.wifiManager.getConnectionInfo();
                        String ssid = connectionInfo.getSSID();

                        // A null SSID, the literal "<unknown ssid>", or "0x" counts as no known
                        // network.
                        if (ssid == null || "<unknown ssid>".equals(ssid) || "0x".equals(ssid)) {
                            wifiStatus = activity.getString(R.string.wifi_no_known_network);
                        } else {
                            // Surrounding quotes are stripped: "\"Home\"" (length 6) becomes
                            // substring(1, 5) = Home, giving the connected text followed by ":
                            // Home".
                            if (ssid.startsWith("\"") && ssid.endsWith("\""))
                                ssid = ssid.substring(1, ssid.length() - 1);
                            wifiStatus = activity.getString(R.string.wifi_connected) + ": " + ssid;
                        }

                        // enable WiFi tethering toggle button
                        ToggleButton wifiTethButton1 = (ToggleButton) activity
                                .findViewById(R.id.main_layout).findViewWithTag("wifi_tether");
                        if (wifiTethButton1 != null) {
                            wifiTethButton1.setEnabled(true);
                        }


                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        wifiStatus = activity.getString(R.string.wifi_unknown);
                        break;
                    default:
                        break;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo.State networkState;
                try {
                    // If EXTRA_NETWORK_INFO is absent, getState throws. The catch returns early,
                    // so the toggle is not updated for that broadcast.
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    networkState = networkInfo.getState();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return;
                }

                if (networkState.equals(NetworkInfo.State.CONNECTING)) {
                    wifiStatus = activity.getString(R.string.wifi_connecting) + "…";
                } else if (networkState.equals(NetworkInfo.State.CONNECTED)) {
                    WifiInfo connectionInfo = activity.wifiManager.getConnectionInfo();
                    String ssid = connectionInfo.getSSID();

                    // In this branch a connected state without a known SSID reads as disconnected,
                    // and auto-close happens only once an SSID is known.
                    if (ssid == null || "<unknown ssid>".equals(ssid) || "0x".equals(ssid)) {
                        wifiStatus = activity.getString(R.string.wifi_disconnected);
                    } else {
                        if (ssid.startsWith("\"") && ssid.endsWith("\""))
                            ssid = ssid.substring(1, ssid.length() - 1);
                        wifiStatus = activity.getString(R.string.wifi_connected) + ": " + ssid;

                        // auto close activity if WiFi was connected
                        if (prefs != null && prefs.getBoolean(
                                "ac_wifi_connected", false)
                                && !activity.resumed && !activity.started) {
                            // Like the disabled case, this is gated on the activity being neither
                            // resumed nor started.
                            activity.finish();
                        }
                    }
                } else if (networkState.equals(NetworkInfo.State.DISCONNECTING)) {
                    wifiStatus = activity.getString(R.string.wifi_disconnecting) + "…";
                } else if (networkState.equals(NetworkInfo.State.DISCONNECTED)) {
                    wifiStatus = activity.getString(R.string.wifi_disconnected);
                } else if (networkState.equals(NetworkInfo.State.SUSPENDED)) {
                    wifiStatus = activity.getString(R.string.wifi_suspended);
                } else if (networkState.equals(NetworkInfo.State.UNKNOWN)) {
                    wifiStatus = activity.getString(R.string.wifi_unknown);
                }
            }
            // Reached for both handled actions and for any other action; for other actions it
            // sends the default disabled text.
            togglerActivity.updateWifiToggle(wifiStatus);
        }
    }
}
