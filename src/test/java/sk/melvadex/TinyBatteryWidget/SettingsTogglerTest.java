/*
 * Exercises the SettingsToggler activity: the battery status line, the wifi, bluetooth, GPS,
 * mobile data and airplane rows, the brightness bar, the ringer buttons, the menu and the ad
 * banner. setUp fixes the clock, screen brightness 128, a 57 % discharging battery, and a
 * telephony provider holding two current APNs. Most tests set ac_ auto-close keys with set before
 * open() builds the activity, then deliver system broadcasts with send and check row texts and
 * whether the activity is finishing. Rows are found by the tag on their toggle, and the other
 * views in a row are reached through the toggle's parent.
 */
package sk.melvadex.TinyBatteryWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.melvadex.TinyBatteryWidget.WidgetServiceTest.battery;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.providers.telephony.TelephonyProvider;
import com.mopub.mobileads.MoPubView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsTogglerTest {
    /**
     * APN table served by the TelephonyProvider registered in setUp. Rows get _id 1 and 2 in
     * insertion order, which carrier() relies on.
     */
    private static final Uri CARRIERS = Uri.parse("content://telephony/carriers");

    private Application m_App;
    private SharedPreferences m_Prefs;
    private ActivityController<SettingsToggler> m_Controller;
    private SettingsToggler m_Toggler;

    @Before
    public void setUp() {
        m_App = RuntimeEnvironment.getApplication();
        m_Prefs = PreferenceManager.getDefaultSharedPreferences(m_App);
        // Fixed clock so time-dependent text is reproducible across runs.
        SystemClock.setCurrentTimeMillis(1700000000000L);
        Settings.System.putInt(m_App.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // Sticky battery state read by the activity when it opens: 57 out of 100, discharging,
        // unplugged.
        battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        // APN 1 has two comma-separated types, so the mobile data test can check that each type is
        // renamed on its own.
        apn("internet", "default,supl");
        apn("mms", "mms");
    }

    private void apn(String name, String type) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("apn", name);
        values.put("type", type);
        values.put("current", 1);
        m_App.getContentResolver().insert(CARRIERS, values);
    }

    private void set(String key, boolean value) {
        // commit writes synchronously, so the value is stored before the next step reads it.
        m_Prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Builds a new resumed activity. Anything the activity must see when it starts has to be set
     * before this call.
     */
    private SettingsToggler open() {
        m_Controller = Robolectric.buildActivity(SettingsToggler.class).setup();
        m_Toggler = m_Controller.get();
        return m_Toggler;
    }

    private View row(String tag) {
        // Lookup is confined to main_layout. Each toggle carries the row name as its tag, and its
        // second line carries that name plus _secondLine.
        return m_Toggler.findViewById(R.id.main_layout).findViewWithTag(tag);
    }

    /** The view with the id in the row whose toggle has the tag. */
    private View rowPart(String tag, int id) {
        // Assumes the toggle and the wanted view share the same direct parent.
        return ((View) row(tag).getParent()).findViewById(id);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(m_App).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private String text(String tag) {
        return ((TextView) row(tag + "_secondLine")).getText().toString();
    }

    private void send(Intent intent) {
        m_App.sendBroadcast(intent);
        // Receivers run on the main looper, so it is drained before the text is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextActivityAction() {
        return shadowOf(m_App).getNextStartedActivity().getAction();
    }

    private void idle(long millis) {
        // Advances the paused main looper and runs delayed tasks that fall due. The GPS and mobile
        // data rows only show a changed state after a 1000 ms wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensWithBatteryLineAndAdBanner() {
        Time now = new Time();
        now.setToNow();
        // The unplug was 26 h 3 min ago. The line shows this as 1d 2h 3m, because 26 hours splits
        // into 1 day and 2 hours.
        m_Prefs.edit().putLong("time_of_last_ac_unplugged", now.toMillis(true) - ((26 * 60 + 3) * 60 * 1000)).commit();
        open();
        assertEquals("57% - Discharging - 1d 2h 3m", ((TextView) m_Toggler.findViewById(R.id.battery_text)).getText().toString());
        assertTrue(m_Toggler.findViewById(R.id.adview) instanceof MoPubView);
        // Runs pause, stop and destroy, so teardown also happens with the ad view present.
        m_Controller.pause().stop().destroy();
    }

    @Test
    public void slovakSimOpensWithoutAds() {
        TelephonyManager tm = (TelephonyManager) m_App.getSystemService(Context.TELEPHONY_SERVICE);
        // With SIM country sk the layout has no adview at all, rather than a hidden one.
        shadowOf(tm).setSimCountryIso("sk");
        open();
        assertNull(m_Toggler.findViewById(R.id.adview));
        assertTrue(((TextView) m_Toggler.findViewById(R.id.battery_text)).getText().toString().startsWith("57% - "));
        m_Controller.pause().stop().destroy();
    }

    @Test
    public void batteryLineStatusWordsAndUnplugTimeFormat() {
        open();
        Time now = new Time();
        now.setToNow();
        String[] expected = { "80% - Charging", "100% - Full", "40% - Not charging", "40% - unknown status" };
        int[][] states = {
            { 80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC },
            { 100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB },
            { 40, BatteryManager.BATTERY_STATUS_NOT_CHARGING, BatteryManager.BATTERY_PLUGGED_AC },
            { 40, BatteryManager.BATTERY_STATUS_UNKNOWN, BatteryManager.BATTERY_PLUGGED_AC } };
        // An unplug time is stored, so its absence from these four lines comes from the status and
        // not from a missing preference.
        m_Prefs.edit().putLong("time_of_last_ac_unplugged", now.toMillis(true)).commit();
        for (int i = 0; i < states.length; i++) {
            battery(states[i][0], states[i][1], states[i][2]);
            m_Toggler.updateBatteryGui();
            assertEquals(expected[i], ((TextView) m_Toggler.findViewById(R.id.battery_text)).getText().toString());
        }
        battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // 59 min 59 s shows as 59m, so seconds are dropped and not rounded up. Zero shows as 0m,
        // and below a day no day part appears.
        long[] ago = { (2 * 60 + 5) * 60 * 1000L, 59 * 60 * 1000L + 59000, 0 };
        String[] since = { "40% - Discharging - 2h 5m", "40% - Discharging - 59m", "40% - Discharging - 0m" };
        for (int i = 0; i < ago.length; i++) {
            m_Prefs.edit().putLong("time_of_last_ac_unplugged", now.toMillis(true) - ago[i]).commit();
            m_Toggler.updateBatteryGui();
            assertEquals(since[i], ((TextView) m_Toggler.findViewById(R.id.battery_text)).getText().toString());
        }
    }

    @Test
    public void wifiRowTogglesFollowsStateAndOpensSettings() {
        WifiManager wifi = (WifiManager) m_App.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        set("ac_wifi_disabled", true);
        open();
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // The connected line contains the SSID rather than equalling it.
        assertTrue(text("wifi").startsWith("Connected: ") && text("wifi").contains("home"));
        assertTrue(((ToggleButton) row("wifi")).isChecked());

        // A CONNECTING network state replaces the connected text.
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, 1, 0, true, NetworkInfo.State.CONNECTING)));
        assertEquals("Connecting...", text("wifi"));

        row("wifi").performClick();
        // The click turns wifi off at once and greys the toggle until a final state arrives.
        assertFalse(wifi.isWifiEnabled());
        assertFalse(row("wifi").isEnabled());
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
        assertEquals("Disabling...", text("wifi"));
        // DISABLING is an intermediate state: the text changes, but the activity is not closed
        // yet.
        assertFalse(m_Toggler.isFinishing());
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals("Disabled", text("wifi"));
        assertTrue(row("wifi").isEnabled());
        assertTrue(m_Toggler.isFinishing());

        // The settings view in the same row opens the system wifi settings.
        rowPart("wifi", R.id.settings).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivityAction());
    }

    @Test
    public void wifiConnectedClosesOnlyAfterFirstStateOnResume() {
        WifiManager wifi = (WifiManager) m_App.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        set("ac_wifi_connected", true);
        open();
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        // With ac_wifi_connected on, the first CONNECTED broadcast after open leaves the activity
        // running, and only the second one closes it.
        send(connected);
        assertFalse(m_Toggler.isFinishing());
        send(connected);
        assertTrue(m_Toggler.isFinishing());
    }

    @Test
    public void bluetoothRowTogglesFollowsStateAndOpensSettings() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        set("ac_bluetooth_enabled", true);
        open();
        // The shadow adapter starts off, so the row opens as Disabled.
        assertEquals("Disabled", text("bluetooth"));
        row("bluetooth").performClick();
        assertTrue(bt.isEnabled());
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        assertEquals("Enabling...", text("bluetooth"));
        // TURNING_ON only updates the text. The activity closes under ac_bluetooth_enabled once
        // STATE_ON arrives.
        assertFalse(m_Toggler.isFinishing());
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals("Enabled", text("bluetooth"));
        assertTrue(((ToggleButton) row("bluetooth")).isChecked());
        assertTrue(m_Toggler.isFinishing());

        // The toggle still acts after finish was requested; here it turns bluetooth back off.
        row("bluetooth").performClick();
        assertFalse(bt.isEnabled());
        rowPart("bluetooth", R.id.settings).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivityAction());
    }

    @Test
    public void gpsRowShowsProviderAndOpensLocationSettings() {
        LocationManager location = (LocationManager) m_App.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        set("ac_gps_enabled", true);
        open();
        assertEquals("Disabled", text("gps"));
        assertFalse(((ToggleButton) row("gps")).isChecked());
        // GPS is not switched directly. The click opens location source settings and closes the
        // activity.
        row("gps").performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivityAction());
        assertTrue(m_Toggler.isFinishing());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The row does not react to the provider change at once; it shows Enabled only after a
        // second of looper time.
        idle(1000);
        assertEquals("Enabled", text("gps"));
        assertTrue(((ToggleButton) row("gps")).isChecked());
        rowPart("gps", R.id.settings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivityAction());
    }

    @Test
    public void gpsBugSendsSettingsWidgetPoke() {
        set("gps_bug", true);
        set("ac_gps_disabled", true);
        open();
        row("gps").performClick();
        // With gps_bug on, the click sends a broadcast to the settings widget provider, carrying
        // data 3 and the alternative category, and starts no activity.
        Intent poke = lastBroadcast();
        assertEquals("com.android.settings.widget.SettingsAppWidgetProvider", poke.getComponent().getClassName());
        assertEquals("3", poke.getDataString());
        assertTrue(poke.hasCategory(Intent.CATEGORY_ALTERNATIVE));
        assertNull(shadowOf(m_App).getNextStartedActivity());
        assertTrue(m_Toggler.isFinishing());
    }

    private String carrier(String column, String apn) {
        // The moveToFirst result is not checked, so a missing row fails inside getString.
        Cursor cursor = m_App.getContentResolver().query(CARRIERS, new String[] { column }, "_id=?", new String[] { apn }, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    @Test
    public void mobileDataRowRenamesApnsAndBack() {
        set("ac_mobiledata_disabled", true);
        open();
        assertEquals("Mobile Data", ((TextView) rowPart("mobile_data", R.id.firstLine)).getText());
        assertEquals("Enabled", text("mobile_data"));
        // Disabling appends apndroid to the name and to each type of APN 1, while the mms APN 2
        // keeps its name and type.
        row("mobile_data").performClick();
        assertEquals("internetapndroid", carrier("apn", "1"));
        assertEquals("defaultapndroid,suplapndroid", carrier("type", "1"));
        assertEquals("mms", carrier("apn", "2"));
        assertEquals("mms", carrier("type", "2"));
        assertTrue(m_Toggler.isFinishing());
        assertFalse(row("mobile_data").isEnabled());
        // The toggle stays greyed until the state is read again after a second.
        idle(1000);
        assertEquals("Disabled", text("mobile_data"));
        assertTrue(row("mobile_data").isEnabled());

        // Enabling strips the suffix and restores the exact original name and types.
        row("mobile_data").performClick();
        idle(1000);
        assertEquals("internet", carrier("apn", "1"));
        assertEquals("default,supl", carrier("type", "1"));
        assertEquals("Enabled", text("mobile_data"));
        assertTrue(((ToggleButton) row("mobile_data")).isChecked());
    }

    @Test
    public void mobileDataSettingsOpensPhoneNetworkSettingsOrToastsWhenMissing() {
        open();
        View settings = rowPart("mobile_data", R.id.settings);
        settings.performClick();
        Intent intent = shadowOf(m_App).getNextStartedActivity();
        assertEquals("com.android.phone.Settings", intent.getComponent().getClassName());
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // second click takes the error path and shows the toast.
        shadowOf(m_App).checkActivities(true);
        settings.performClick();
        assertEquals("Error opening mobile network settings!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cdmaPhoneDisablesMobileDataRow() {
        TelephonyManager tm = (TelephonyManager) m_App.getSystemService(Context.TELEPHONY_SERVICE);
        // On a CDMA phone the row opens disabled with an explanation instead of a state.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        open();
        assertEquals("Not available on CDMA phones", text("mobile_data"));
        assertFalse(row("mobile_data").isEnabled());
    }

    @Test
    public void airplaneRowFlipsModeAndBroadcasts() {
        set("airplane_toggle", true);
        set("ac_airplane_toggle", true);
        open();
        assertEquals("Disabled", text("airplane"));
        row("airplane").performClick();
        // Drained so the airplane broadcast and the text update both run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Settings.System.getInt(m_App.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
        Intent sent = lastBroadcast();
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.getAction());
        // The broadcast carries the new mode in the state extra.
        assertTrue(sent.getBooleanExtra("state", false));
        assertEquals("Enabled", text("airplane"));
        assertTrue(m_Toggler.isFinishing());
        rowPart("airplane", R.id.settings).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextActivityAction());
    }

    @Test
    public void brightnessDragSetsWindowAndReleaseSavesClamped() {
        set("ac_brightness_change", true);
        open();
        SeekBar bar = (SeekBar) m_Toggler.findViewById(R.id.brightness_level);
        assertEquals(128, bar.getProgress());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Dragging to 51 changes only the window brightness, 51 / 255 = 0.2, and leaves the system
        // setting at 128.
        listener.onProgressChanged(bar, 51, true);
        assertEquals(0.2f, m_Toggler.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(128, Settings.System.getInt(m_App.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        bar.setProgress(2);
        // Releasing at 2 stores 5, so the saved value is clamped to at least 5. Release also
        // switches the mode to manual and sets the window to 5 / 255.
        listener.onStopTrackingTouch(bar);
        assertEquals(5, Settings.System.getInt(m_App.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(m_App.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(5 / 255f, m_Toggler.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(m_Toggler.isFinishing());
    }

    @Test
    public void ringerButtonsSetModeOneCheckedAtATime() {
        AudioManager audio = (AudioManager) m_App.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        open();
        ToggleButton normal = (ToggleButton) m_Toggler.findViewById(R.id.button_ringer_normal);
        ToggleButton vibrate = (ToggleButton) m_Toggler.findViewById(R.id.button_ringer_vibrate);
        ToggleButton silent = (ToggleButton) m_Toggler.findViewById(R.id.button_ringer_silent);
        assertTrue(vibrate.isChecked() && !normal.isChecked() && !silent.isChecked());
        // Choosing silent unchecks the other two buttons. With ac_ringer_toggle unset, the
        // activity stays open.
        silent.performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(silent.isChecked() && !normal.isChecked() && !vibrate.isChecked());
        assertFalse(m_Toggler.isFinishing());
        set("ac_ringer_toggle", true);
        normal.performClick();
        // A second click on the button that is already checked keeps it checked instead of
        // clearing it.
        normal.performClick();
        assertTrue(normal.isChecked() && !vibrate.isChecked() && !silent.isChecked());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(m_Toggler.isFinishing());
    }

    @Test
    public void settingsButtonAndMenuOpenPreferences() {
        open();
        m_Toggler.findViewById(R.id.button_widget_settings).performClick();
        assertEquals(Preferences.class.getName(), shadowOf(m_App).getNextStartedActivity().getComponent().getClassName());
        // The menu item leads to the same Preferences activity as the button.
        shadowOf(m_Toggler).clickMenuItem(R.id.menu_settings);
        assertEquals(Preferences.class.getName(), shadowOf(m_App).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void batteryUsageButtonOpensPowerUsageSummary() {
        set("settings_button", false);
        set("battery_usage_button", true);
        set("ac_battery_usage", true);
        // With settings_button off and battery_usage_button on, the same button is relabelled and
        // opens battery usage instead.
        open();
        TextView button = (TextView) m_Toggler.findViewById(R.id.button_widget_settings);
        assertEquals("Battery usage", button.getText());
        button.performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, nextActivityAction());
        assertTrue(m_Toggler.isFinishing());
    }

    @Test
    public void menuAboutShowsAppVersionAuthorAndText() {
        open();
        shadowOf(m_Toggler).clickMenuItem(R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("About Tiny Battery Widget", shadowOf(about).getTitle());
        String message = ((TextView) shadowOf(about).getView()).getText().toString();
        // The message is a version line, an author line, a blank line, and then the about text.
        assertEquals("Version: 1.0\nAuthor: " + m_App.getString(R.string.app_author_email) + "\n\n" + m_App.getString(R.string.app_about), message);
    }

    @Test
    @Config(qualifiers = "de")
    public void localeSettingAppliesToScreen() {
        open();
        assertEquals("en", m_Toggler.getResources().getConfiguration().locale.getLanguage());
    }
}
