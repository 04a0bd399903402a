/*
 * Builds a screen of quick-setting rows (Wi-Fi, Bluetooth, GPS, mobile data, airplane mode, NFC,
 * auto sync, Wi-Fi tethering, brightness and ringer) above a battery summary, and keeps it in step
 * with system state. Concrete subclasses supply the layout through getContentLayoutId. On each
 * onResume, loadPreferences applies the saved locale and reads which rows are enabled, then sets
 * the content view, fetches the system services and calls buildToggleRows. Each built row tags its
 * toggle, second line and icon, and the update methods later find those views through the tags.
 * The update methods run once on resume and again when the registered broadcast receivers fire;
 * onPause unregisters those receivers.
 */
package sk.melvadex.TinyBatteryWidget;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Locale;

import sk.melvadex.utils.MobileDataController;
import sk.melvadex.utils.StringUtils;
import sk.melvadex.utils.dialogs.AboutDialog;

/**
 * This abstract activity contains common logic for settings toggler activities. All common GUI
 * variables and methods are here.
 */
public abstract class BaseSettingTogglerActivity extends Activity
{
    /**
     * Set from the display metrics in loadPreferences and read by the static dpToPx. Until
     * loadPreferences has run it is 0, so dpToPx returns 0 for every input.
     */
    private static float displayDensity;
    /**
     * Localized resources.
     */
    protected Resources resources;
    /**
     * Bundled bold font loaded from assets in onCreate. It is applied to every row label, the
     * battery texts and the ringer buttons.
     */
    protected Typeface typeface;

    /**
     * Broadcast receiver, which reacts on some system changes e.g. Wi-Fi state.
     */
    BroadcastReceiver wifiStateReceiver;
    /**
     * Each receiver field is non-null only while that receiver is registered. The matching
     * set...ReceiverActive(false) call unregisters it and clears the field.
     */
    BroadcastReceiver bluetoothStateReceiver;
    BroadcastReceiver airplaneStateReceiver;

    // system components
    TelephonyManager telephonyManager;
    /**
     * These services are fetched again on every loadPreferences call. The rows for Wi-Fi,
     * Bluetooth and NFC are only built when the matching field is non-null.
     */
    WifiManager wifiManager;
    BluetoothAdapter bluetoothAdapter;
    MobileDataController mobileDataController;
    NfcAdapter nfcAdapter;

    // settings toggler preferences
    boolean wifiToggleEnabled;
    /**
     * Each flag is read from preferences in loadPreferences. buildToggleRows skips the row of any
     * flag that is false, and the update methods then return early because they find no tagged
     * toggle.
     */
    boolean bluetoothToggleEnabled;
    boolean gpsToggleEnabled;
    boolean mobileDataToggleEnabled;
    boolean airplaneToggleEnabled;
    boolean brightnessToggleEnabled;
    boolean ringerToggleEnabled;
    boolean nfcToggleEnabled;
    boolean wifiTetherToggleEnabled;
    boolean autoSyncToggleEnabled;

    // ringer
    AudioManager audioManager;

    /**
     * Fields for internal activity state operating.
     */
    public boolean resumed;

    /**
     * Names of Wi-Fi Tethering states.
     */
    private final String[] wifiApStateNames = new String[]{"DISABLING", "DISABLED", "ENABLING", "ENABLED", "FAILED"};

    /**
     * Started flag.
     */
    boolean started = false;

    /**
     * Runs once per instance, before the first onResume. The UI is not built here, because
     * loadPreferences rebuilds it on every resume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched only once, in contrast to the other services. If the lookup throws, the field
        // stays null, and isCdmaPhone then catches the resulting exception and reports false.
        if (telephonyManager == null)
        {
            try
            {
                // telephony manager
                telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            }
            catch (Throwable tr)
            {
                tr.printStackTrace();
            }
        }

        // init typeface
        typeface = Typeface.createFromAsset(
                getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        // start service
        Intent oneShotIntent = new Intent(getApplicationContext(), TinyBatteryService.class);
        // The same one-shot service start is repeated in openSettings, so the service is started
        // whenever the screen is created or the settings screen is opened.
        oneShotIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        startService(oneShotIntent);

        // set default preference values
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    /**
     * Loads activity preferences and builds UI elements based on these preferences.
     */
    private void loadPreferences()
    {
        // get preferences
        SharedPreferences prefs = Preferences.getPrefs(this);

        // locale appearance
        // localized resources
        resources = getBaseContext().getResources();
        // The "locale" preference, "en" by default, becomes both the JVM default locale and the
        // configuration of the base context's resources. Every later getString and
        // NumberFormat.getInstance call therefore uses the chosen language.
        String language = prefs.getString("locale", "en");
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        // available toggles
        wifiToggleEnabled = prefs.getBoolean("wifi_toggle", true);
        bluetoothToggleEnabled = prefs.getBoolean("bluetooth_toggle", true);
        gpsToggleEnabled = prefs.getBoolean("gps_toggle", true);
        mobileDataToggleEnabled = prefs.getBoolean("mobile_data_toggle", true);
        airplaneToggleEnabled = prefs.getBoolean("airplane_toggle", false);
        // The brightness row flag is stored under the key "brightness_level", not under a
        // "_toggle" key like the others.
        brightnessToggleEnabled = prefs.getBoolean("brightness_level", true);
        ringerToggleEnabled = prefs.getBoolean("ringer_toggle", true);
        nfcToggleEnabled = prefs.getBoolean("nfc_toggle", false);
        wifiTetherToggleEnabled = prefs.getBoolean("wifi_tether_toggle", false);
        autoSyncToggleEnabled = prefs.getBoolean("auto_sync_toggle", false);

        // build preferences user interface
        displayDensity = resources.getDisplayMetrics().density;

        // main layout
        LinearLayout main = (LinearLayout) findViewById(R.id.main_layout);
        // On the first resume no content view is set yet, so main is null and the clear is
        // skipped. On later resumes the old rows are removed before setContentView installs a
        // fresh layout.
        if (main != null)
        {
            // remove all views
            main.removeAllViews();
        }

        // main layout
        setContentView(getContentLayoutId());

        // some inits
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The default adapter is null on hardware without Bluetooth. In that case the Bluetooth
        // row is not built and no Bluetooth receiver is registered.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mobileDataController = new MobileDataController(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // NFC is only queried from API level 10 (GINGERBREAD_MR1) upward. Below that, and when the
        // manager or adapter is missing, nfcAdapter stays null, which hides the NFC row and makes
        // updateNfcToggle show the disabled state.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
            if (manager != null)
            {
                nfcAdapter = manager.getDefaultAdapter();
            }
            else nfcAdapter = null;
        }
        else
        {
            nfcAdapter = null;
        }

        // build UI toggle rows
        buildToggleRows();
    }

    /**
     * The order of steps matters here. loadPreferences must run first so that the tagged views
     * exist before any update method looks them up. The receivers are registered only after the
     * initial updates, and a delayed task is posted 800 ms after the first full refresh.
     */
    @Override
    public void onResume()
    {
        // set resumed state (see {@code updateWifiTetherToggle} method)
        resumed = true;

        // load preferences and build UI
        loadPreferences();

        // register wifi receiver - for instant wifi state updates
        if (wifiManager != null)
        {
            // initial update
            updateWifiToggle("disabled");

            // Registered only when a Wi-Fi manager exists. onPause removes it again, so
            // registrations never outlive the resumed state.
            setWifiReceiverActive(true);
        }

        // register bluetooth receiver - for instant bluetooth state updates
        if (bluetoothAdapter != null)
        {
            // initial update
            updateBluetoothToggle(null);

            // With a null message, updateBluetoothToggle picks the enabled or disabled text itself
            // from the adapter state.
            setBluetoothReceiverActive(true);
        }

        // airplane receiver
        if (airplaneToggleEnabled)
        {
            // The airplane receiver is registered only when the airplane row is enabled.
            // setAirplaneReceiverActive(false) in onPause is a no-op when it was never registered.
            updateAirplaneToggle();
            setAirplaneReceiverActive(true);
        }

        // init UI
        refreshAllToggles();

        // call method of superclass
        super.onResume();

        // start timer
        new Handler().postDelayed(new DelayedRefreshTask(this), 800);
    }

    /**
     * Pairs with onResume. Each setter called with false does nothing when its field is already
     * null.
     */
    @Override
    public void onPause()
    {
        // call method of superclass
        super.onPause();

        // unregister receivers
        setWifiReceiverActive(false);
        setBluetoothReceiverActive(false);
        setAirplaneReceiverActive(false);
    }

    /**
     * Calls must alternate true and false, as onResume and onPause do. A second true call
     * overwrites the field, and the earlier receiver can then no longer be reached for
     * unregistering.
     */
    protected void setWifiReceiverActive(boolean active)
    {
        if (active)
        {
            wifiStateReceiver = new BaseSettingTogglerActivity$WiFiStateReceiver(this, this);
            IntentFilter filter = new IntentFilter();
            // Listens for both connection changes and radio on/off changes, so the row follows
            // both kinds of event.
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(wifiStateReceiver, filter);
        }
        else if (wifiStateReceiver != null)
        {
            unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
    }

    protected void setBluetoothReceiverActive(boolean active)
    {
        if (active)
        {
            bluetoothStateReceiver = new BaseSettingTogglerActivity$BluetoothStateReceiver(this, this);
            // Only adapter state transitions are received here, not connection changes of paired
            // devices.
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bluetoothStateReceiver, filter);
        }
        else if (bluetoothStateReceiver != null)
        {
            unregisterReceiver(bluetoothStateReceiver);
            bluetoothStateReceiver = null;
        }
    }

    protected void setAirplaneReceiverActive(boolean active)
    {
        if (active)
        {
            airplaneStateReceiver = new BaseSettingTogglerActivity$AirplaneStateReceiver(this, this);
            // Fires when airplane mode is switched. updateAirplaneToggle reads the current value
            // from system settings and does not rely on the intent.
            IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            registerReceiver(airplaneStateReceiver, filter);
        }
        else if (airplaneStateReceiver != null)
        {
            unregisterReceiver(airplaneStateReceiver);
            airplaneStateReceiver = null;
        }
    }

    /**
     * The returned layout must contain main_layout, battery_text, battery_text_secondary and
     * btn_settings, because the methods here look these ids up and call methods on the results
     * without null checks.
     */
    protected abstract int getContentLayoutId();

    /**
     * Wi-Fi and Bluetooth are left out here. onResume updates them just before this call, and
     * their receivers keep them current afterwards.
     */
    private void refreshAllToggles()
    {
        // battery info
        updateBatteryInfo();

        // update mobile data toggle
        updateMobileDataToggle();

        // gps
        updateGpsToggle();

        // airplane
        updateAirplaneToggle();

        // nfc
        updateNfcToggle();

        // auto sync
        updateAutoSyncToggle();

        // wifi tethering
        updateWifiTetherToggle();

        // brightness bar
        updateBrightnessBar();
    }

    /**
     * Updates screen brightness seek bar (if exists).
     */
    public void updateBrightnessBar()
    {
        // When the brightness row was not built, the seek bar lookup returns null and nothing is
        // changed.
        LinearLayout brightnessRow = (LinearLayout) findViewById(R.id.main_layout);
        SeekBar brightnessSeekBar = (SeekBar) brightnessRow.findViewById(R.id.brightness_level);
        if (brightnessSeekBar != null)
        {
            // get actual brightness
            try
            {
                // The system SCREEN_BRIGHTNESS value is used directly as the seek bar progress.
                int brightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                brightnessSeekBar.setProgress(brightnessValue);
            }
            catch (Settings.SettingNotFoundException e)
            {
                // When the setting is missing, the bar falls back to position 0.
                e.printStackTrace();
                brightnessSeekBar.setProgress(0);
            }
        }
    }

    /**
     * Updates GPS toggle (if exists).
     */
    public void updateGpsToggle()
    {
        // The GPS views are found through the tags set in buildToggleRows. A null toggle means the
        // row was not built; a null resources field means loadPreferences has not run yet.
        LinearLayout view = (LinearLayout) findViewById(R.id.main_layout);
        final ToggleButton gpsToggle = (ToggleButton) view.findViewWithTag("gps");
        if ((gpsToggle == null) || (resources == null)) return;
        TextView secondLine = (TextView) view.findViewWithTag("gps_secondLine");
        ImageView icon = (ImageView) view.findViewWithTag("gps_icon");
        if (isGpsEnabled())
        {
            gpsToggle.setChecked(true);
            secondLine.setText(getString(R.string.gps_enabled));
            icon.setImageDrawable(resources.getDrawable(R.drawable.gps_on));
        }
        else
        {
            gpsToggle.setChecked(false);
            secondLine.setText(getString(R.string.gps_disabled));
            icon.setImageDrawable(resources.getDrawable(R.drawable.gps_off));
        }
        // The toggle is enabled again on every update, whichever state it shows.
        gpsToggle.setEnabled(true);
    }

    /**
     * Updates Bluetooth toggle (if exists).
     *
     * @param message Message which is shown in secound line of toggler content, if it is null, then
     *                method chooses own message (getting by system service).
     */
    public void updateBluetoothToggle(String message)
    {
        LinearLayout view = (LinearLayout) findViewById(R.id.main_layout);
        final ToggleButton bluetoothToggle = (ToggleButton) view.findViewWithTag("bluetooth");
        if (bluetoothToggle == null) return;
        TextView secondLine = (TextView) view.findViewWithTag("bluetooth_secondLine");
        ImageView icon = (ImageView) view.findViewWithTag("bluetooth_icon");
        // A caller-supplied message, such as a transitional text from a receiver, takes precedence
        // over the state text.
        if (message == null)
        {
            secondLine.setText(isBluetoothEnabled() ? getString(R.string.bluetooth_enabled) : getString(R.string.bluetooth_disabled));
        }
        else
        {
            secondLine.setText(message);
        }
        // The checked state and the icon follow only STATE_ON. In the off branch the enabled flag
        // is left untouched, so a toggle disabled elsewhere stays disabled until Bluetooth reports
        // on.
        if (isBluetoothEnabled())
        {
            bluetoothToggle.setChecked(true);
            bluetoothToggle.setEnabled(true);
            icon.setImageDrawable(resources.getDrawable(R.drawable.bluetooth_on));
        }
        else
        {
            bluetoothToggle.setChecked(false);
            icon.setImageDrawable(resources.getDrawable(R.drawable.bluetooth_off));
        }
    }

    /**
     * Updates mobile data toggle (if exists).
     */
    public void updateMobileDataToggle()
    {
        // get views
        LinearLayout view = (LinearLayout) findViewById(R.id.main_layout);
        final ToggleButton mobileDataToggle = (ToggleButton) view.findViewWithTag("mobile_data");
        // Returns early when the row is absent or when resources or mobileDataController is not
        // yet set, which happens before the first loadPreferences.
        if ((mobileDataToggle == null) || (resources == null) || (mobileDataController == null)) return;
        TextView secondLine = (TextView) view.findViewWithTag("mobile_data_secondLine");
        final ImageView mobileDataIcon = (ImageView) view.findViewWithTag("mobile_data_icon");

        // check CDMA
        if (isCdmaPhone() && (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1))
        {
            mobileDataToggle.setEnabled(false);
            secondLine.setText(getString(R.string.sentence_cdma_not_work));
            mobileDataIcon.setImageDrawable(resources.getDrawable(R.drawable.mobile_data_off));
            return;
        }

        // check state
        if (mobileDataController.isMobileDataEnabled())
        {
            secondLine.setText(getString(R.string.mobile_data_enabled));
            mobileDataToggle.setChecked(true);
            mobileDataIcon.setImageDrawable(resources.getDrawable(R.drawable.mobile_data));
        }
        else
        {
            secondLine.setText(getString(R.string.mobile_data_disabled));
            mobileDataToggle.setChecked(false);
            mobileDataIcon.setImageDrawable(resources.getDrawable(R.drawable.mobile_data_off));
        }
        mobileDataToggle.setEnabled(true);
    }

    /**
     * Updates Wi-Fi toggle (if exists).
     *
     * @param message Message which is shown in second line of toggler content.
     */
    public void updateWifiToggle(String message)
    {
        LinearLayout view = (LinearLayout) findViewById(R.id.main_layout);
        final ToggleButton wifiToggle = (ToggleButton) view.findViewWithTag("wifi");
        if (wifiToggle == null) return;
        TextView secondLine = (TextView) view.findViewWithTag("wifi_secondLine");
        ImageView icon = (ImageView) view.findViewWithTag("wifi_icon");
        secondLine.setText(message);
        // As with Bluetooth, the off branch does not touch the enabled flag. Only the on state
        // re-enables the toggle.
        if (isWifiEnabled())
        {
            wifiToggle.setChecked(true);
            wifiToggle.setEnabled(true);
            icon.setImageDrawable(resources.getDrawable(R.drawable.wifi_on));
        }
        else
        {
            wifiToggle.setChecked(false);
            icon.setImageDrawable(resources.getDrawable(R.drawable.wifi_off));
        }
    }

    /**
     * Updates battery information (if any info view exists).
     */
    public void updateBatteryInfo()
    {
        // get preferences
        SharedPreferences prefs = Preferences.getPrefs(this);

        // get battery data
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // level
        int level;
        // For the one manufacturer string tested here, the percentage is taken first from the
        // kernel charge counter. It falls back to the intent's level and scale when
        // readChargeCounter returns -1.
        if (android.os.Build.MANUFACTURER.toLowerCase().equals("motorola"))
        {
            // get level from charge counter value
            level = readChargeCounter();

            if (level < 0)
            {
                // get level from scale and level value
                level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                if ((level >= 0) && (scale > 0))
                {
                    // Integer division truncates. For example, level 199 with scale 200 gives
                    // 19900 / 200 = 99. When scale is 0 the raw level is kept unchanged.
                    level = (level * 100) / scale;
                }
            }
        }
        else
        {
            // get level from intent, read scale this value
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            if ((level >= 0) && (scale > 0))
            {
                // Same computation as above: level 45 with scale 100 gives 45%. A negative level
                // skips the scaling, and the line below then shows "---" in its place.
                level = (level * 100) / scale;
            }
        }
        // set level and scale message
        String message = (level >= 0 ? Integer.toString(level) + "%" : "---") + " - ";

        // set status
        String secondaryMessage = "";
        // Any status outside the four handled constants, including the BATTERY_STATUS_UNKNOWN
        // default, falls through to the unknown-status text.
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        if (status == BatteryManager.BATTERY_STATUS_CHARGING)
        {
            secondaryMessage = getString(R.string.battery_charging);
        }
        else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING)
        {
            secondaryMessage = getString(R.string.battery_dis_charging);
        }
        else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
        {
            secondaryMessage = getString(R.string.battery_not_charging);
        }
        else if (status == BatteryManager.BATTERY_STATUS_FULL)
        {
            secondaryMessage = getString(R.string.battery_full);
        }
        else
        {
            secondaryMessage = getString(R.string.battery_unknown_status);
        }
        message += secondaryMessage;

        // set time of standing message
        if (batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0)
        {
            // i'm not connected to some power source
            long timeOfLastACUnplugged = prefs.getLong("time_of_last_ac_unplugged", -1);
            // The stored unplug time defaults to -1 when absent, and in that case no standing time
            // is appended. The time is only shown while EXTRA_PLUGGED is 0, meaning no power
            // source is attached.
            if (timeOfLastACUnplugged >= 0)
            {
                // i know last time of charger unplugged, i can count standing time now

                // get current time
                Time now = new Time();
                now.setToNow();
                // Current time in epoch milliseconds. The true argument tells Time to ignore
                // daylight saving when converting.
                long currTime = now.toMillis(true);
                // get difference
                long diffTime = currTime - timeOfLastACUnplugged;
                // The elapsed time is split into whole units. For 93,780,000 ms: 1563 minutes % 60
                // gives 3, 26 hours % 24 gives 2, and 1 day, so the text is "1d 2h 3m".
                int mins = (int) ((diffTime / 60000) % 60);
                int hours = (int) ((diffTime / 3600000) % 24);
                int days = (int) (diffTime / 86400000);

                // create message
                secondaryMessage = message + " - ";
                // Only the largest non-zero unit and the smaller ones are shown. For example, 0
                // days and 0 hours with 45 minutes gives just "45m", and 2 h 5 min gives "2h 5m".
                if (days > 0)
                {
                    secondaryMessage += days + "d " + hours + "h " + mins + "m";
                }
                else if (hours > 0)
                {
                    secondaryMessage += hours + "h " + mins + "m";
                }
                else
                {
                    secondaryMessage += mins + "m";
                }

                // The final text reads as level, status and standing time joined by " - ", such as
                // "75% - <status> - 1d 2h 3m".
                message = secondaryMessage;
            }
        }

        // set main battery text
        ((TextView) findViewById(R.id.battery_text)).setText(message);

        // secondary text
        if (prefs.getBoolean("show_secondary_battery_info", true))
        {
            // EXTRA_TEMPERATURE is given in tenths of a degree Celsius, so 312 becomes 31.2. The
            // -1 default shows as -0.1, and a missing voltage shows as -1 mV.
            float temp = 0.1F * batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            NumberFormat nf = NumberFormat.getInstance();
            // At most two decimals and no grouping. The decimal separator follows the default
            // locale set in loadPreferences. For Fahrenheit, 31.2 °C gives 32 + 1.8 × 31.2 =
            // 88.16.
            nf.setMaximumFractionDigits(2);
            nf.setGroupingUsed(false);
            if (prefs.getBoolean("temperature_unit_celsius", true))
            {
                ((TextView) findViewById(R.id.battery_text_secondary)).setText(nf.format(temp) + " \u00b0C, " + voltage + " mV");
            }
            else
            {
                // fahrenheit
                ((TextView) findViewById(R.id.battery_text_secondary)).setText(nf.format(32 + 1.8F * temp) + " \u00b0F, " + voltage + " mV");
            }
        }
        else
        {
            // The view is hidden only in the layout currently installed. The next resume installs
            // a fresh layout, where the view starts visible again.
            findViewById(R.id.battery_text_secondary).setVisibility(View.GONE);
        }
    }

    /**
     * Reads and returns charge counter value. Charge counter value comes from pseudo-file located in
     * battery system folder ({@code /sys/class/power_supply/battery}).
     * If value is not available, method return -1.
     *
     * @return Value of charge counter. If value is not available, method return -1.
     */
    private int readChargeCounter()
    {
        // config the file name
        String fileName = "/sys/class/power_supply/battery/" + "charge_counter";
        // open file, closed also when the value is not a number
        try (RandomAccessFile raf = new RandomAccessFile(fileName, "r"))
        {
            // read from it
            int value = Integer.parseInt(raf.readLine());
            // Only values from 0 to 100 are accepted as a percentage; anything else returns -1,
            // and the caller then falls back to the intent values. An empty file makes readLine
            // return null, parseInt then throws NumberFormatException, and the result is also -1.
            return value <= 100 && value >= 0 ? value : -1;
        }
        catch (FileNotFoundException e)
        {
            // A missing file is the normal case on hardware without this counter. The
            // try-with-resources block closes the file on every path.
            return -1;
        }
        catch (IOException | NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Updates airplane toggle view (if exists).
     */
    public void updateAirplaneToggle()
    {
        // Read from the system settings table with 0 as the default, so a missing entry counts as
        // off.
        int airplaneModeOn = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

        // get tag views
        LinearLayout view = (LinearLayout) findViewById(R.id.main_layout);
        final ToggleButton toggle = (ToggleButton) view.findViewWithTag("airplane");
        if (toggle == null) return;
        TextView secondLine = (TextView) view.findViewWithTag("airplane_secondLine");
        final ImageView icon = (ImageView) view.findViewWithTag("airplane_icon");

        // localized resources
        if (resources == null) resources = getResources();

        // check state
        if (airplaneModeOn == 1)
        {
            // enabled
            secondLine.setText(getString(R.string.airplane_enabled));
            toggle.setChecked(true);
            icon.setImageDrawable(resources.getDrawable(R.drawable.airplane));
        }
        else
        {
            // disabled
            secondLine.setText(getString(R.string.airplane_disabled));
            toggle.setChecked(false);
            icon.setImageDrawable(resources.getDrawable(R.drawable.airplane_off));
        }
        toggle.setEnabled(true);
    }

    /**
     * Updates NFC toggle view (if exists).
     */
    public void updateNfcToggle()
    {
        // A null adapter, which means the API level is too low or there is no NFC hardware, is
        // shown as disabled.
        boolean nfcEnabled = (nfcAdapter != null) && nfcAdapter.isEnabled();

        // get tag views
        LinearLayout view = (LinearLayout) findViewById(R.id.main_layout);
        final ToggleButton toggle = (ToggleButton) view.findViewWithTag("nfc");
        if (toggle == null) return;
        TextView secondLine = (TextView) view.findViewWithTag("nfc_secondLine");
        final ImageView icon = (ImageView) view.findViewWithTag("nfc_icon");

        // check state
        if (nfcEnabled)
        {
            // enabled
            secondLine.setText(getString(R.string.nfc_enabled));
            toggle.setChecked(true);
            icon.setImageDrawable(resources.getDrawable(R.drawable.nfc_on));
        }
        else
        {
            // disabled
            secondLine.setText(getString(R.string.nfc_disabled));
            toggle.setChecked(false);
            icon.setImageDrawable(resources.getDrawable(R.drawable.nfc_off));
        }
        toggle.setEnabled(true);
    }

    /**
     * Updates Auto sync toggle view (if exists).
     */
    public void updateAutoSyncToggle()
    {
        // Reads the global master auto-sync switch, not any per-account setting.
        boolean autoSync = ContentResolver.getMasterSyncAutomatically();

        // get tag views
        LinearLayout view = (LinearLayout) findViewById(R.id.main_layout);
        final ToggleButton toggle = (ToggleButton) view.findViewWithTag("auto_sync");
        if (toggle == null) return;
        TextView secondLine = (TextView) view.findViewWithTag("auto_sync_secondLine");
        final ImageView icon = (ImageView) view.findViewWithTag("auto_sync_icon");

        // check state
        if (autoSync)
        {
            // enabled
            secondLine.setText(getString(R.string.auto_sync_enabled));
            toggle.setChecked(true);
            icon.setImageDrawable(resources.getDrawable(R.drawable.auto_sync_on));
        }
        else
        {
            // disabled
            secondLine.setText(getString(R.string.auto_sync_disabled));
            toggle.setChecked(false);
            icon.setImageDrawable(resources.getDrawable(R.drawable.auto_sync_off));
        }
        toggle.setEnabled(true);
    }

    /**
     * Updates Wi-Fi tethering toggle view (if exists).
     */
    final void updateWifiTetherToggle()
    {
        // get preferences
        SharedPreferences prefs = Preferences.getPrefs(this);

        // toggle message
        String message = getString(R.string.wifi_tether_disabled);

        // get tag views
        LinearLayout view = (LinearLayout) findViewById(R.id.main_layout);
        final ToggleButton toggle = (ToggleButton) view.findViewWithTag("wifi_tether");
        TextView secondLine = (TextView) view.findViewWithTag("wifi_tether_secondLine");
        final ImageView icon = (ImageView) view.findViewWithTag("wifi_tether_icon");

        // The guard runs after the lookups, but secondLine and icon are only used below it. It
        // requires the tether row, the preferences and a Wi-Fi manager.
        if ((toggle == null) || (prefs == null) || (wifiManager == null)) return;

        // get current Wi-Fi AP state
        int currWifiApState = getWifiApState();

        // The cases follow the order of wifiApStateNames: 0 disabling, 1 disabled, 2 enabling, 3
        // enabled, 4 failed. The -1 that getWifiApState returns on failure falls to the default
        // case.
        switch (currWifiApState)
        {
            case 0:
                // disabling
                message = getString(R.string.wifi_tether_disabling) + "\u2026";
                icon.setImageDrawable(resources.getDrawable(R.drawable.wifi_tether_off));
                break;
            // In the settled states (1 and 3), the activity finishes itself only when the
            // ac_wifi_tether_disabled preference is set and resumed is false. onResume sets
            // resumed to true.
            case 1:
                // disabled => OK!
                message = getString(R.string.wifi_tether_disabled);
                toggle.setEnabled(true);
                toggle.setChecked(false);
                icon.setImageDrawable(resources.getDrawable(R.drawable.wifi_tether_off));

                // if activity is not resumed, then
                if ((prefs != null)
                        && prefs.getBoolean("ac_wifi_tether_disabled", false)
                        && !resumed)
                {
                    // finish activity
                    finish();
                }
                break;
            // Transitional and failed states only change the text and the icon. The toggle's
            // enabled flag keeps whatever value it had before.
            case 2:
                // enabling
                message = getString(R.string.wifi_tether_enabling) + "\u2026";
                icon.setImageDrawable(resources.getDrawable(R.drawable.wifi_tether_off));
                break;
            case 3:
                message = getString(R.string.wifi_tether_enabled);
                toggle.setEnabled(true);
                toggle.setChecked(true);
                icon.setImageDrawable(resources.getDrawable(R.drawable.wifi_tether_on));

                // if activity is not resumed, then
                if ((prefs != null)
                        && prefs.getBoolean("ac_wifi_tether_disabled", false)
                        && !resumed)
                {
                    // finish activity
                    finish();
                }
                break;
            case 4:
                // failed -> OK, but probably an error
                message = getString(R.string.wifi_tether_failed);
                icon.setImageDrawable(resources.getDrawable(R.drawable.wifi_tether_off));
                break;
            // An unreadable state disables the toggle, and only a later update that reads state 1
            // or 3 enables it again.
            default:
                // unknown error
                message = getString(R.string.wifi_tether_unknown);
                icon.setImageDrawable(resources.getDrawable(R.drawable.wifi_tether_off));
                toggle.setEnabled(false);
                break;
        }
        // The text is applied once, after the switch, so every branch shows exactly one message.
        secondLine.setText(message);
    }

    /**
     * Builds all toggle rows in main layout.
     */
    protected void buildToggleRows()
    {
        // get preferences
        SharedPreferences prefs = Preferences.getPrefs(this);

        // dp to pixels converter
        int rowHeight = dpToPx(48);

        // get main layout - holds all toggle rows
        LinearLayout layout = (LinearLayout) findViewById(R.id.main_layout);
        // row inflater
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // battery info toggle setup click listener
        BatteryTextClickListener batteryTextClickListener = new BatteryTextClickListener(this, prefs);
        // One listener instance serves both battery texts, so a tap on either line is handled the
        // same way.
        TextView batteryText = (TextView) findViewById(R.id.battery_text);
        batteryText.setOnClickListener(batteryTextClickListener);
        batteryText.setTypeface(typeface, Typeface.NORMAL);
        TextView batterySecondaryText = (TextView) findViewById(R.id.battery_text_secondary);
        batterySecondaryText.setOnClickListener(batteryTextClickListener);
        batterySecondaryText.setTypeface(typeface, Typeface.NORMAL);

        // Wi-Fi Toggle Row
        if (wifiToggleEnabled && (wifiManager != null))
        {
            // view & text
            View wifiRow = li.inflate(R.layout.settings_toggler_row, null);
            // Every row follows one pattern: inflate the row layout, set its label, add it at full
            // width and rowHeight, then tag the toggle "<name>" and the second line and icon
            // "<name>_secondLine" and "<name>_icon". The update methods find the views only
            // through these tags, so the names must match.
            TextView wifiText = (TextView) wifiRow.findViewById(R.id.firstLine);
            wifiText.setText("Wi-Fi");
            wifiText.setTypeface(typeface, Typeface.NORMAL);
            layout.addView(wifiRow, LinearLayout.LayoutParams.FILL_PARENT, rowHeight);
            // toggle
            ToggleButton wifi_toggle = (ToggleButton) wifiRow.findViewById(R.id.toggle);
            wifi_toggle.setOnClickListener(new WifiToggleListener(this));
            wifi_toggle.setTag("wifi");
            // settings
            View settingsButton = wifiRow.findViewById(R.id.settings);
            settingsButton.setOnClickListener(new WifiSettingsListener(this));
            // set tags to 2nd line and icon
            wifiRow.findViewById(R.id.secondLine).setTag("wifi_secondLine");
            wifiRow.findViewById(R.id.icon).setTag("wifi_icon");
        }

        // Bluetooth Toggle Row
        if (bluetoothToggleEnabled && (bluetoothAdapter != null))
        {
            // view & text
            View bluetoothRow = li.inflate(R.layout.settings_toggler_row, null);
            ((TextView) bluetoothRow.findViewById(R.id.firstLine)).setText("Bluetooth");
            ((TextView) bluetoothRow.findViewById(R.id.firstLine)).setTypeface(typeface, Typeface.NORMAL);
            layout.addView(bluetoothRow, LinearLayout.LayoutParams.FILL_PARENT, rowHeight);
            // toggle
            ToggleButton bluetoothToggle = (ToggleButton) bluetoothRow.findViewById(R.id.toggle);
            bluetoothToggle.setOnClickListener(new BluetoothToggleListener(this));
            bluetoothToggle.setTag("bluetooth");
            // settings
            View settingsButton = bluetoothRow.findViewById(R.id.settings);
            settingsButton.setOnClickListener(new BluetoothSettingsListener(this));
            // set tags to 2nd line and icon
            bluetoothRow.findViewById(R.id.secondLine).setTag("bluetooth_secondLine");
            bluetoothRow.findViewById(R.id.icon).setTag("bluetooth_icon");
        }

        // GPS Toggle Row
        if (gpsToggleEnabled && isGpsProviderAvailable())
        {
            // view & text
            View gpsRow = li.inflate(R.layout.settings_toggler_row, null);
            ((TextView) gpsRow.findViewById(R.id.firstLine)).setText("GPS");
            ((TextView) gpsRow.findViewById(R.id.firstLine)).setTypeface(typeface, Typeface.NORMAL);
            layout.addView(gpsRow, LinearLayout.LayoutParams.FILL_PARENT, rowHeight);
            // toggle
            ToggleButton gpsToggle = (ToggleButton) gpsRow.findViewById(R.id.toggle);
            gpsToggle.setOnClickListener(new GpsToggleListener(this));
            gpsToggle.setTag("gps");
            // settings
            View settingsButton = gpsRow.findViewById(R.id.settings);
            settingsButton.setOnClickListener(new GpsSettingsListener(this));
            // set tags to 2nd line and icon
            gpsRow.findViewById(R.id.secondLine).setTag("gps_secondLine");
            gpsRow.findViewById(R.id.icon).setTag("gps_icon");
        }

        // Mobile Data Toggle Row
        if (mobileDataToggleEnabled)
        {
            // view & text
            View mobileDataRow = li.inflate(R.layout.settings_toggler_row, null);
            ((TextView) mobileDataRow.findViewById(R.id.firstLine)).setText(StringUtils.capitalize(getString(R.string.word_mobile_data)));
            ((TextView) mobileDataRow.findViewById(R.id.firstLine)).setTypeface(typeface, Typeface.NORMAL);
            layout.addView(mobileDataRow, LinearLayout.LayoutParams.FILL_PARENT, rowHeight);
            // toggle
            ToggleButton mobileDataToggle = (ToggleButton) mobileDataRow.findViewById(R.id.toggle);
            mobileDataToggle.setOnClickListener(new MobileDataToggleListener(this));
            mobileDataToggle.setTag("mobile_data");
            // settings
            View settingsButton = mobileDataRow.findViewById(R.id.settings);
            settingsButton.setOnClickListener(new MobileDataSettingsListener(this));
            // set tags to 2nd line and icon
            mobileDataRow.findViewById(R.id.secondLine).setTag("mobile_data_secondLine");
            mobileDataRow.findViewById(R.id.icon).setTag("mobile_data_icon");
        }

        // Airplane Toggle Row
        if (airplaneToggleEnabled)
        {
            // view & text
            View airplaneRow = li.inflate(R.layout.settings_toggler_row, null);
            ((TextView) airplaneRow.findViewById(R.id.firstLine)).setText(StringUtils.capitalize(getString(R.string.word_airplane)));
            ((TextView) airplaneRow.findViewById(R.id.firstLine)).setTypeface(typeface, Typeface.NORMAL);
            layout.addView(airplaneRow, LinearLayout.LayoutParams.FILL_PARENT, rowHeight);
            // toggle
            ToggleButton airplaneToggle = (ToggleButton) airplaneRow.findViewById(R.id.toggle);
            airplaneToggle.setOnClickListener(new AirplaneToggleListener(this));
            airplaneToggle.setTag("airplane");
            // settings
            View settingsButton = airplaneRow.findViewById(R.id.settings);
            settingsButton.setOnClickListener(new AirplaneSettingsListener(this));
            // set tags to 2nd line and icon
            airplaneRow.findViewById(R.id.secondLine).setTag("airplane_secondLine");
            airplaneRow.findViewById(R.id.icon).setTag("airplane_icon");
        }

        // NFC Toggle Row
        if (nfcToggleEnabled && (nfcAdapter != null))
        {
            // view & text
            View nfcRow = li.inflate(R.layout.settings_toggler_row, null);
            ((TextView) nfcRow.findViewById(R.id.firstLine)).setText("NFC");
            ((TextView) nfcRow.findViewById(R.id.firstLine)).setTypeface(typeface, Typeface.NORMAL);
            layout.addView(nfcRow, LinearLayout.LayoutParams.FILL_PARENT, rowHeight);
            // toggle
            ToggleButton nfcToggle = (ToggleButton) nfcRow.findViewById(R.id.toggle);
            // A single NfcListener class handles both the toggle and the settings button of this
            // row, through separate instances.
            nfcToggle.setOnClickListener(new NfcListener(this));
            nfcToggle.setTag("nfc");
            // settings
            View settingsButton = nfcRow.findViewById(R.id.settings);
            settingsButton.setOnClickListener(new NfcListener(this));
            // set tags to 2nd line and icon
            nfcRow.findViewById(R.id.secondLine).setTag("nfc_secondLine");
            nfcRow.findViewById(R.id.icon).setTag("nfc_icon");
        }

        // Auto Sync Toggle Row
        if (autoSyncToggleEnabled)
        {
            // view & text
            View autoSyncRow = li.inflate(R.layout.settings_toggler_row, null);
            ((TextView) autoSyncRow.findViewById(R.id.firstLine)).setText("Auto sync");
            ((TextView) autoSyncRow.findViewById(R.id.firstLine)).setTypeface(typeface, Typeface.NORMAL);
            layout.addView(autoSyncRow, LinearLayout.LayoutParams.FILL_PARENT, rowHeight);
            // toggle
            ToggleButton autoSyncToggle = (ToggleButton) autoSyncRow.findViewById(R.id.toggle);
            autoSyncToggle.setOnClickListener(new AutoSyncToggleListener(this));
            autoSyncToggle.setTag("auto_sync");
            // settings
            View settingsButton = autoSyncRow.findViewById(R.id.settings);
            settingsButton.setOnClickListener(new AutoSyncSettingsListener(this));
            // set tags to 2nd line and icon
            autoSyncRow.findViewById(R.id.secondLine).setTag("auto_sync_secondLine");
            autoSyncRow.findViewById(R.id.icon).setTag("auto_sync_icon");
        }

        // Wi-Fi Tethering Toggle Row
        if (wifiTetherToggleEnabled && (wifiManager != null))
        {
            // view & text
            View wifiTetherRow = li.inflate(R.layout.settings_toggler_row, null);
            ((TextView) wifiTetherRow.findViewById(R.id.firstLine)).setText("Wi-Fi tether");
            ((TextView) wifiTetherRow.findViewById(R.id.firstLine)).setTypeface(typeface, Typeface.NORMAL);
            layout.addView(wifiTetherRow, LinearLayout.LayoutParams.FILL_PARENT, rowHeight);
            // toggle
            ToggleButton wifiTetherToggle = (ToggleButton) wifiTetherRow.findViewById(R.id.toggle);
            wifiTetherToggle.setOnClickListener(new WifiTetherToggleListener(this));
            wifiTetherToggle.setTag("wifi_tether");
            // settings
            View settingsButton = wifiTetherRow.findViewById(R.id.settings);
            settingsButton.setOnClickListener(new WifiTetherSettingsListener(this));
            // set tags to 2nd line and icon
            wifiTetherRow.findViewById(R.id.secondLine).setTag("wifi_tether_secondLine");
            wifiTetherRow.findViewById(R.id.icon).setTag("wifi_tether_icon");
        }

        // Brighntess Toggle Row
        if (brightnessToggleEnabled)
        {
            // view & text
            View brightnessRow = li.inflate(R.layout.brightness_row, null);
            // The brightness row is added with default layout parameters rather than the fixed
            // rowHeight used by the toggle rows.
            layout.addView(brightnessRow);

            SeekBar brightnessSeekBar = (SeekBar) brightnessRow.findViewById(R.id.brightness_level);
            brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessSeekBarListener(this));
        }

        // Ringer Toggle Row
        if (ringerToggleEnabled)
        {
            // Rows appear in the order of these blocks, with the ringer row always last when
            // enabled.
            addRingerRow(layout);
        }

        // Action Bar
        // settings button
        findViewById(R.id.btn_settings).setOnClickListener(new SettingsButtonListener(this));

        // update layout
        layout.invalidate();
    }

    /**
     * Builds a horizontal row with up to four ringer buttons. Each one is included only when its
     * preference is set, and the checked state mirrors the current ringer mode. It relies on
     * audioManager and resources, which loadPreferences sets before calling buildToggleRows.
     */
    private void addRingerRow(LinearLayout layout)
    {
        // get preferences
        SharedPreferences prefs = Preferences.getPrefs(this);

        // get current ringer mode
        int ringerMode = audioManager.getRingerMode();
        // Whether the ringer vibrates is the only thing that separates the "normal" button from
        // the "sound only" button, since both apply to RINGER_MODE_NORMAL.
        boolean vibrate = audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
        // set views (and listeners)
        final RingerListener listener = new RingerListener(this);
        // 6 dp converted with the current density, for example 8 px at density 1.33 (7.98 + 0.5,
        // truncated).
        final int padding = dpToPx(6);
        // ringer row layout
        LinearLayout ringerRow = new LinearLayout(this);
        ringerRow.setTag("ringer_row_layout");
        // Width 0 with weight 1 splits the row equally among the buttons that are shown, so three
        // buttons each get a third. The same params object is shared by all of them.
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        ringerRow.setOrientation(LinearLayout.HORIZONTAL);
        ringerRow.setPadding(padding, 0, padding, padding);
        // normal
        if (prefs.getBoolean("ringer_toggle_buttons_normal", true))
        {
            // The on and off texts are the same, so the label stays fixed and only the checked
            // state changes.
            ToggleButton normalRingerButton = new ToggleButton(this);
            normalRingerButton.setTextOn(resources.getString(R.string.ringer_normal));
            normalRingerButton.setTextOff(resources.getString(R.string.ringer_normal));
            normalRingerButton.setTag("ringer_normal");
            normalRingerButton.setOnClickListener(listener);
            normalRingerButton.setChecked((vibrate && (ringerMode == AudioManager.RINGER_MODE_NORMAL)));
            normalRingerButton.setTypeface(typeface, Typeface.NORMAL);
            ringerRow.addView(normalRingerButton, linLayoutParam);
        }
        // sound
        if (prefs.getBoolean("ringer_toggle_buttons_sound_only", false))
        {
            ToggleButton soundOnlyRingerButton = new ToggleButton(this);
            soundOnlyRingerButton.setTextOn(resources.getString(R.string.ringer_sound));
            soundOnlyRingerButton.setTextOff(resources.getString(R.string.ringer_sound));
            soundOnlyRingerButton.setOnClickListener(listener);
            soundOnlyRingerButton.setTag("ringer_sound");
            soundOnlyRingerButton.setChecked((!vibrate && (ringerMode == AudioManager.RINGER_MODE_NORMAL)));
            soundOnlyRingerButton.setTypeface(typeface, Typeface.NORMAL);
            ringerRow.addView(soundOnlyRingerButton, linLayoutParam);
        }
        // vibrate only
        if (prefs.getBoolean("ringer_toggle_buttons_vibrate_only", true))
        {
            ToggleButton vibrateOnlyRingerButton = new ToggleButton(this);
            vibrateOnlyRingerButton.setTextOn(resources.getString(R.string.ringer_vibrate));
            vibrateOnlyRingerButton.setTextOff(resources.getString(R.string.ringer_vibrate));
            vibrateOnlyRingerButton.setOnClickListener(listener);
            vibrateOnlyRingerButton.setTag("ringer_vibrate");
            vibrateOnlyRingerButton.setChecked((ringerMode == AudioManager.RINGER_MODE_VIBRATE));
            vibrateOnlyRingerButton.setTypeface(typeface, Typeface.NORMAL);
            ringerRow.addView(vibrateOnlyRingerButton, linLayoutParam);
        }
        // silent
        if (prefs.getBoolean("ringer_toggle_buttons_silent", true))
        {
            ToggleButton silentRingerButton = new ToggleButton(this);
            silentRingerButton.setTextOn(resources.getString(R.string.ringer_silent));
            silentRingerButton.setTextOff(resources.getString(R.string.ringer_silent));
            silentRingerButton.setOnClickListener(listener);
            silentRingerButton.setTag("ringer_silent");
            silentRingerButton.setChecked((ringerMode == AudioManager.RINGER_MODE_SILENT));
            silentRingerButton.setTypeface(typeface, Typeface.NORMAL);
            ringerRow.addView(silentRingerButton, linLayoutParam);
        }
        ringerRow.invalidate();
        layout.addView(ringerRow);
    }

    /**
     * Checks if Wi-Fi is enabled or not.
     *
     * @return true if Wi-Fi is enabled; false otherwise.
     */
    protected boolean isWifiEnabled()
    {
        // A missing manager counts as disabled.
        return (wifiManager != null) && wifiManager.isWifiEnabled();
    }

    /**
     * Checks if Bluetooth is enabled or not.
     *
     * @return true if Bluetooth is enabled; false otherwise.
     */
    protected boolean isBluetoothEnabled()
    {
        // Only STATE_ON counts as enabled; the turning-on and turning-off states both report
        // false.
        return (bluetoothAdapter != null) && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
    }

    /**
     * Checks if GPS is available - some devices does not have GPS.
     *
     * @return true if GPS provider is available; false otherwise.
     */
    protected boolean isGpsProviderAvailable()
    {
        LocationManager locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getProvider returns null when the device has no GPS provider.
        return locationMgr.getProvider(LocationManager.GPS_PROVIDER) != null;
    }

    /**
     * Checks if GPS is enabled or not.
     *
     * @return true If GPS is enabled; false otherwise.
     */
    protected boolean isGpsEnabled()
    {
        boolean enabled = false;

        // Any throwable from the location service is swallowed, and the method then reports GPS as
        // disabled.
        try
        {
            // check GPS provider availability first
            if ((!isGpsProviderAvailable()))
            {
                // provider isn't available
                // return false
                return false;
            }

            LocationManager locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            enabled = locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Throwable e)
        {
        }

        return enabled;
    }

    /**
     * Checks if device use CDMA phone type.
     *
     * @return true if device use CDMA mobile connection standard; false otherwise.
     */
    protected boolean isCdmaPhone()
    {
        boolean isCdma = false;

        try
        {
            // When telephonyManager is null, this line throws, the error is printed, and the
            // method returns false.
            if (TelephonyManager.PHONE_TYPE_CDMA == telephonyManager.getPhoneType())
            {
                isCdma = true;
            }
        }
        catch (Throwable tr)
        {
            tr.printStackTrace();
        }

        return isCdma;
    }

    /**
     * Regenerates dp to pixels size for actual display.
     *
     * @param dips value for convert to pixels.
     * @return Converted pixels value.
     */
    public static int dpToPx(int dips)
    {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 48 dp at density
        // 1.5 is 72.0 + 0.5, which gives 72.
        return (int) (dips * displayDensity + 0.5f);
    }

    /**
     * Sets brightness of screen to target value. Attention: {@code android.permission.WRITE_SETTINGS} permission required.
     *
     * @param value        Target value (clamped to 2..255).
     * @param isUserAction If true, the value is also saved to system settings.
     */
    protected void setScreenBrightness(int value, boolean isUserAction)
    {
        // The value is clamped to the range 2..255, so 300 becomes 255 and 0 becomes 2.
        if (value < 2) value = 2;
        else if (value > 255) value = 255;

        try
        {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Window brightness is a fraction, so 128 becomes 128 / 255 ≈ 0.502. This changes only
            // this window, not the system setting.
            lp.screenBrightness = (float) value / 255;
            this.getWindow().setAttributes(lp);

            // update settings if this brightness change is caused how user action
            if (isUserAction)
            {
                // switch to manual brightness mode
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // The mode is switched to manual before the value is written, so that automatic
                // brightness does not replace the stored value. Any failure, such as a missing
                // WRITE_SETTINGS permission, is caught and printed, and the window change made
                // above stays in place.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate menu
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.menu_settings:
                // settings
                openSettings();
                handled = true;
                break;
            case R.id.menu_about:
                // about dialog
                showAboutDialog();
                handled = true;
                break;
            default:
                // Ids not handled here are passed to the platform's default handling.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    final void openSettings()
    {
        // start service
        Intent oneShotIntent = new Intent(getApplicationContext(), TinyBatteryService.class);
        oneShotIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        startService(oneShotIntent);
        // open preferences
        Intent settingsIntent = new Intent(getApplicationContext(), Preferences.class);
        // The settings activity is Preferences, the same class whose getPrefs supplies the
        // preferences read throughout this activity.
        startActivity(settingsIntent);
    }

    protected void showAboutDialog()
    {
        // get about dialog
        try
        {
            // If package information for the dialog cannot be found, the exception is printed and
            // no dialog is shown.
            AboutDialog.create(this).show();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets Wi-Fi tethering enabled or not enabled.
     *
     * @param enable true if need to enabling Wi-Fi tethering; false otherwise.
     * @return Wi-Fi tethering state after the call (or -1 if it cannot be read).
     */
    final int setWifiTetherEnabled(boolean enable)
    {
        // check state
        if (wifiManager == null)
        {
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }

        // disable Wi-Fi before enabling tethering
        if (enable && (wifiManager.getConnectionInfo() != null))
        {
            wifiManager.setWifiEnabled(false);
            try
            {
                Thread.sleep(1500);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // set Wi-Fi tethering enabled or not
        int result = -1;
        try
        {
            // disable Wi-Fi first!
            wifiManager.setWifiEnabled(false);
            // disable/enable Wi-Fi tethering
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // The null WifiConfiguration argument is passed as is to the hidden method.
            method.invoke(wifiManager, null, enable);

            // get result of operation
            method = wifiManager.getClass().getMethod("getWifiApState");
            // The state is read right after the call, so it can still be transitional, such as 2
            // (enabling). Any reflection failure leaves the result at -1.
            result = (Integer) method.invoke(wifiManager);
        }
        catch (Exception e)
        {
        }

        // wait for Wi-Fi AP disabling (if it is needed)
        if (!enable)
        {
            // Polls while the state is 0, 3 or 4 (disabling, enabled or failed), at most 10 times.
            // For example, ten full 500 ms sleeps end the wait after about 5 s. The counter drops
            // only after a sleep completes, so an interrupted sleep does not use up a try. Wi-Fi
            // is switched back on afterwards, whatever state was reached.
            int maxIters = 10;

            // wait for state change (try 10x after 500ms)
            while ((maxIters > 0) &&
                    ((getWifiApState() == 0) ||
                            (getWifiApState() == 3) ||
                            (getWifiApState() == 4)))
            {
                // set status txt to "disabling"
                runOnUiThread(new WifiApDisableWaitTask(this));

                // sleep 500 ms
                try
                {
                    Thread.sleep(500);
                    maxIters--;
                }
                catch (Exception e)
                {
                }
            }

            // re-init Wi-Fi manager if missing
            if (wifiManager == null)
            {
                wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            }

            // enable Wi-Fi
            wifiManager.setWifiEnabled(true);
        }
        else if (enable)
        {
            // Polls while the state is 2, 1 or 4 (enabling, disabled or failed), also at most 10 ×
            // 500 ms. Wi-Fi is not re-enabled on this path.
            int maxIters = 10;

            // wait for state change (try 10x after 500ms)
            while ((maxIters > 0) &&
                    ((getWifiApState() == 2) ||
                            (getWifiApState() == 1) ||
                            (getWifiApState() == 4)))
            {
                // set status txt to "enabling"
                runOnUiThread(new WifiApEnableWaitTask(this));

                // sleep 500 ms
                try
                {
                    Thread.sleep(500);
                    maxIters--;
                }
                catch (Exception e)
                {
                }
            }
        }

        return result;
    }

    /**
     * Gets actual Wi-Fi Tethering state.
     *
     * @return Wi-Fi Tethering actual state value.
     */
    final int getWifiApState()
    {
        try
        {
            // Reads the hidden state through reflection. Any failure, including a null
            // wifiManager, returns -1, which updateWifiTetherToggle treats as unknown.
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            return (Integer) method.invoke(wifiManager);
        }
        catch (Exception e)
        {
        }

        return -1;
    }
}
