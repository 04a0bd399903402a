/*
 * Shows a panel of quick switches for Wi-Fi, Bluetooth, GPS, mobile data, airplane mode, screen
 * brightness and ringer mode, under a battery status line, and keeps them in step with the system.
 * onCreate reads preferences and the saved language, picks a layout with or without an ad slot,
 * fetches the system managers and calls buildGui, which inflates one row per feature and tags its
 * views so later code can find them. onResume registers broadcast receivers for Wi-Fi, Bluetooth
 * and airplane state and redraws every row; onPause unregisters them. Click listeners switch a
 * feature and disable its toggle until a receiver or a delayed refresh reports the new state, and
 * may close the activity when an "ac_" preference asks for it.
 */
package sk.melvadex.TinyBatteryWidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mopub.mobileads.MoPubView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import sk.melvadex.utils.MobileDataToggle;
import sk.melvadex.utils.StringFunctions;
import sk.melvadex.utils.dialogs.AboutDialogBuilder;

/**
 * Activity that owns all the switches; its inner listeners and receivers read its fields and call
 * its finish() directly, so each of them acts on the instance that created it.
 */
public class SettingsToggler extends Activity {

    /**
     * Screen density, set in onCreate before buildGui runs; while it is unset, dip() returns 0 for
     * every input.
     */
    private static float DENSITY;
    private static final String TAG = "TBW SettingsToggler";
    /**
     * sysfs file read on Motorola devices ahead of the level in the battery broadcast.
     */
    private static final String MOTO_BATTERY_CAPACITY_FILE = "/sys/class/power_supply/battery/charge_counter";

    /**
     * Holds the row options and the "ac_" auto-close flags, which the listeners read again on
     * every click.
     */
    SharedPreferences m_SharedPrefs;
    /**
     * Set to null when the adapter reports an unknown state at creation; every Wi-Fi path checks
     * for null, and buildGui then adds no Wi-Fi row.
     */
    WifiManager m_Wifi;
    /**
     * True from onResume until WiFiStateReceiver handles its next broadcast. While it is true,
     * that receiver does not apply its auto-close rules, so the state delivered just after
     * registration cannot close a freshly resumed panel.
     */
    public boolean m_Resuming;
    /**
     * Null on devices without a Bluetooth adapter; then no Bluetooth row is built and no receiver
     * is registered.
     */
    BluetoothAdapter m_Bluetooth;
    /**
     * Each field is non-null only while its receiver is registered, from onResume to onPause; the
     * register methods use this to avoid unregistering twice.
     */
    BroadcastReceiver m_BluetoothReceiver, m_WifiReceiver, m_AirplaneReceiver;
    /**
     * Assigned only when the saved language differs from the current configuration.
     */
    Locale m_Locale = null;
    MobileDataToggle m_MobileData;
    AudioManager m_AudioManager;
    /**
     * Read once from "ringer_toggle" (default true); decides whether buildGui adds the ringer row.
     */
    boolean m_RingerToggle;
    /**
     * Read once from "airplane_toggle" (default false); gates the airplane row, its redraw in
     * onResume and its receiver.
     */
    boolean m_AirplaneToggle;
    /**
     * Cleared in onCreate for SIM country "sk" or "cz"; it chooses the layout and decides whether
     * initAds and the ad view's destroy run.
     */
    boolean m_Ads = true;
    /**
     * Stays null until initAds finds the view in the layout.
     */
    MoPubView m_AdView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Starts TinyBatteryService every time the panel is created.
        startService(new Intent(this, TinyBatteryService.class));

        // Fills in defaults from the preference XML; with readAgain false, values the user has
        // already set are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        m_SharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // LOCALIZATION
        Configuration config = getBaseContext().getResources().getConfiguration();
        String lang = m_SharedPrefs.getString("locale", "en");
        // Applies the saved language (default "en") to the base context's resources when it
        // differs, so every later getString uses it. This has to happen before setContentView
        // inflates any text.
        if (!config.locale.getLanguage().equals(lang)) {
            m_Locale = new Locale(lang);
            Locale.setDefault(m_Locale);
            config.locale = m_Locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        m_AirplaneToggle = m_SharedPrefs.getBoolean("airplane_toggle", false);
        m_RingerToggle = m_SharedPrefs.getBoolean("ringer_toggle", true);
        // Must be set before buildGui, which sizes every row through dip().
        DENSITY = getResources().getDisplayMetrics().density;

        // no ads for Slovak and Czech SIM cards
        try {
            // Any exception in this lookup is swallowed, which leaves m_Ads true and shows the ad
            // layout.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String country = tm.getSimCountryIso();
            if (country.equals("sk") || country.equals("cz"))
                m_Ads = false;
        } catch (Exception e) {
        }
        // The code below looks up main_layout and battery_text whichever of the two layouts is
        // chosen.
        if (m_Ads)
            setContentView(R.layout.settings_toggler_layout);
        else
            setContentView(R.layout.settings_toggler_layout_no_ads);

        m_Wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // An unknown state drops the manager, which hides the Wi-Fi row and skips its receiver.
        if (m_Wifi.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN)
            m_Wifi = null;
        m_Bluetooth = BluetoothAdapter.getDefaultAdapter();
        m_MobileData = new MobileDataToggle(this);
        m_AudioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        // Runs after setContentView and after every manager field is set, because the row builders
        // test m_Wifi and m_Bluetooth and read m_AudioManager.
        buildGui();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the Wi-Fi receiver registers, so the first broadcast it gets is treated as a
        // refresh and not as the result of a click.
        m_Resuming = true;
        if (m_Wifi != null) {
            // Draws the row with the literal text "disabled" until the receiver supplies a
            // localized status string.
            updateWifiGui("disabled");
            registerWifiStateReceiver(true);
        }
        if (m_Bluetooth != null) {
            // A null text makes updateBluetoothGui work out enabled or disabled from the adapter
            // itself.
            updateBluetoothGui(null);
            registerBluetoothStateReceiver(true);
        }
        if (m_AirplaneToggle) {
            updateAirplaneGui();
            registerAirplaneStateReceiver(true);
        }
        // Battery text is refreshed only here, so it stays fixed while the panel is in front; GPS
        // and mobile data are also refreshed after their own clicks.
        updateGui();
    }

    /**
     * Each call with true creates and registers a new receiver. Calls must alternate with the
     * false call from onPause, or the field would be overwritten while the previous receiver was
     * still registered.
     */
    protected void registerWifiStateReceiver(boolean register) {
        if (register) {
            m_WifiReceiver = new WiFiStateReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            // Network-state broadcasts give the connecting, connected and SSID texts; Wi-Fi-state
            // broadcasts give enabling and disabling and re-enable the toggle.
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(m_WifiReceiver, intentFilter);
        } else {
            // unregister if receiver was registered
            if (m_WifiReceiver != null) {
                // unregisterReceiver throws for a receiver that is not registered; clearing the
                // field keeps a second call from reaching it.
                unregisterReceiver(m_WifiReceiver);
                m_WifiReceiver = null;
            }
        }
    }

    /**
     * Same pattern as the Wi-Fi method, listening only for adapter state changes.
     */
    protected void registerBluetoothStateReceiver(boolean register) {
        if (register) {
            m_BluetoothReceiver = new BluetoothStateReceiver(this);
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(m_BluetoothReceiver, filter);
        } else {
            if (m_BluetoothReceiver != null) {
                unregisterReceiver(m_BluetoothReceiver);
                m_BluetoothReceiver = null;
            }
        }
    }

    /**
     * Same pattern again, for airplane mode changes.
     */
    protected void registerAirplaneStateReceiver(boolean register) {
        if (register) {
            m_AirplaneReceiver = new AirplaneStateReceiver(this);
            IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            registerReceiver(m_AirplaneReceiver, filter);
        } else {
            if (m_AirplaneReceiver != null) {
                unregisterReceiver(m_AirplaneReceiver);
                m_AirplaneReceiver = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // All three are called every time; each does nothing when its field is null, which covers
        // rows that were never built.
        registerWifiStateReceiver(false);
        registerBluetoothStateReceiver(false);
        registerAirplaneStateReceiver(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad view is destroyed only when ads were set up for this instance.
        if (m_Ads)
            m_AdView.destroy();
    }

    private void updateGui() {
        updateBatteryGui();
        updateMobileDataGui();
        updateGpsGui();
        updateAirplaneGui();
        updateBrightnessGui();
    }

    /**
     * Copies the system brightness setting into the seek bar; if the setting is missing, the bar
     * drops to 0.
     */
    public void updateBrightnessGui() {
        LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);
        SeekBar sb = (SeekBar) main_layout.findViewById(R.id.brightness_level);
        if (sb != null) {
            try {
                sb.setProgress(Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
            } catch (Settings.SettingNotFoundException ex) {
                ex.printStackTrace();
                sb.setProgress(0);
            }
        }
    }

    /**
     * Reads the GPS provider state and sets the toggle, status line and icon; it also re-enables
     * the toggle that OnGpsClickListener disabled.
     */
    public void updateGpsGui() {
        LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);
        // Views are found by tag rather than id because every row inflates the same row layout and
        // so repeats the same view ids; a null toggle means the row does not exist.
        ToggleButton toggle = (ToggleButton) main_layout.findViewWithTag("gps");
        if (toggle != null) {
            TextView secondLine = (TextView)main_layout.findViewWithTag("gps_secondLine");
            ImageView icon = (ImageView)main_layout.findViewWithTag("gps_icon");
            if (isGpsOn()) {
                toggle.setChecked(true);
                secondLine.setText(getString(R.string.word_enabled));
                icon.setImageDrawable(getResources().getDrawable(R.drawable.gps));
            } else {
                toggle.setChecked(false);
                secondLine.setText(getString(R.string.word_disabled));
                icon.setImageDrawable(getResources().getDrawable(R.drawable.gps_off));
            }
            toggle.setEnabled(true);
        }
    }

    /**
     * Uses the given status text when it is non-null, otherwise derives enabled or disabled from
     * the adapter. The toggle is re-enabled here only while Bluetooth is on; in the off state
     * BluetoothStateReceiver re-enables it on STATE_OFF.
     */
    public void updateBluetoothGui(String text) {
        LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);
        ToggleButton toggle = (ToggleButton) main_layout.findViewWithTag("bluetooth");
        if (toggle != null) {
            TextView secondLine = (TextView)main_layout.findViewWithTag("bluetooth_secondLine");
            ImageView icon = (ImageView)main_layout.findViewWithTag("bluetooth_icon");
            if (text == null) {
                if (isBluetoothOn()) {
                    text = getString(R.string.word_enabled);
                } else {
                    text = getString(R.string.word_disabled);
                }
            }
            secondLine.setText(text);
            if (isBluetoothOn()) {
                toggle.setChecked(true);
                toggle.setEnabled(true);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
            } else {
                toggle.setChecked(false);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
            }
        }
    }

    /**
     * On CDMA phones the toggle stays disabled and the status line explains why. On other phones
     * the row follows MobileDataToggle's current state and the toggle is re-enabled, which ends
     * the lock set by OnMobileDataClickListener.
     */
    public void updateMobileDataGui() {
        LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);
        ToggleButton toggle = (ToggleButton) main_layout.findViewWithTag("mobile_data");
        if (toggle != null) {
            TextView secondLine = (TextView)main_layout.findViewWithTag("mobile_data_secondLine");
            ImageView icon = (ImageView)main_layout.findViewWithTag("mobile_data_icon");
            if (isCdmaPhone()) {
                toggle.setEnabled(false);
                secondLine.setText(getString(R.string.sentence_cdma_not_work));
                icon.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data_off));
            } else {
                if (m_MobileData.isDataEnabled()) {
                    secondLine.setText(getString(R.string.word_enabled));
                    toggle.setChecked(true);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data));
                } else {
                    secondLine.setText(getString(R.string.word_disabled));
                    toggle.setChecked(false);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data_off));
                }
                toggle.setEnabled(true);
            }
        }
    }

    /**
     * The status text always comes from the caller, while the checked state and icon come from
     * WifiManager. When Wi-Fi is off, the toggle's enabled flag is left alone; WiFiStateReceiver
     * turns it back on at WIFI_STATE_DISABLED.
     */
    public void updateWifiGui(String text) {
        LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);
        ToggleButton toggle = (ToggleButton) main_layout.findViewWithTag("wifi");
        if (toggle != null) {
            TextView secondLine = (TextView)main_layout.findViewWithTag("wifi_secondLine");
            ImageView icon = (ImageView)main_layout.findViewWithTag("wifi_icon");
            secondLine.setText(text);
            if (isWifiOn()) {
                toggle.setChecked(true);
                toggle.setEnabled(true);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.wifi));
            } else {
                toggle.setChecked(false);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_off));
            }
        }
    }

    /**
     * Builds "percent - status" and, when running on battery with a stored unplug time, adds " -
     * elapsed time", for example "75% - <discharging text> - 2h 5m".
     */
    public void updateBatteryGui() {
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int screenPercent = -1;
        // moto bug
        if (Build.MANUFACTURER.toLowerCase().equals("motorola")) {
            int level = getMotoBatteryLevel();
            if (level >= 0) {
                screenPercent = level;
            }
        }

        // standard android
        if (screenPercent == -1){
            // The level is scaled to a percent, so a level of 150 with a scale of 200 gives 75.
            // With a scale of 0 or missing, the raw level is shown, and a negative result prints
            // "---".
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            if (level >= 0 && scale > 0) {
                screenPercent = (level * 100) / scale;
            } else {
                screenPercent = level;
            }
        }

        // screen status message
        String text = "";
        if (screenPercent >= 0) {
            text += Integer.toString(screenPercent) + "%";
        } else {
            text += "---";
        }
        text += " - ";

        // status
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Any status outside these four, including a missing extra, shows the unknown-status
        // sentence.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            text += getString(R.string.word_charging);
        } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            text += getString(R.string.word_dis_charging);
        } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            text += getString(R.string.word_not_charging);
        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            text += getString(R.string.word_full);
        } else {
            text += getString(R.string.sentence_unknown_status);
        }

        // ac unplug time
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // A plugged value of 0 means the device is on battery; this is the only case where the
        // elapsed time is shown.
        if (plugged == 0) {
            // we are unplugged, check last time plugged
            long time_last = m_SharedPrefs.getLong("time_of_last_ac_unplugged", -1);
            // The key holds a millisecond timestamp compared against the current time; -1, meaning
            // absent, skips the elapsed part.
            if (time_last >= 0) {
                Time now = new Time();
                now.setToNow();
                long time_diff = now.toMillis(true) - time_last;
                // The gap is split into whole days, remaining hours and remaining minutes, so
                // 93,780,000 ms gives 1d 2h 3m. Leading zero units are dropped: 3,900,000 ms shows
                // "1h 5m", and under an hour only minutes appear.
                int minutes = (int) ((time_diff / (1000 * 60)) % 60);
                int hours = (int) ((time_diff / (1000 * 60 * 60)) % 24);
                int days = (int) (time_diff / (24 * 60 * 60 * 1000));
                text += " - ";
                if (days > 0) {
                    text += days + "d " + hours +"h " + minutes + "m";
                } else if (hours > 0) {
                    text += hours +"h " + minutes + "m";
                } else {
                    text += minutes + "m";
                }
            }
        }
        ((TextView)findViewById(R.id.battery_text)).setText(text);
    }

    /**
     * Reads the first line of the Motorola sysfs file as a percent. A value of 0 or above 100
     * becomes -1, while a negative number is returned as read and rejected by the caller's level
     * >= 0 test. A missing file, an empty file (parseInt of null) or text that is not a number
     * also yields -1.
     */
    private int getMotoBatteryLevel() {
        int level = -1;
        try (RandomAccessFile batteryFile = new RandomAccessFile(MOTO_BATTERY_CAPACITY_FILE, "r")) {
            int moto_level = Integer.parseInt(batteryFile.readLine());
            // return -1 if value doesn't make sense
            level = moto_level <= 100 && moto_level != 0 ? moto_level : -1;
        } catch (FileNotFoundException e) {
            // file not found - return the default one
        } catch (NumberFormatException e) {
            // bad number - return the default one
        } catch (IOException e) {
            // random error - return the default one
        }
        return level;
    }

    public void updateAirplaneGui() {
        // AIRPLANE_MODE_ON is 1 when on; 0 or a missing setting draws the row as off. Without the
        // airplane row nothing is drawn.
        int enabled = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);
        ToggleButton toggle = (ToggleButton) main_layout.findViewWithTag("airplane");
        if (toggle != null) {
            TextView secondLine = (TextView)main_layout.findViewWithTag("airplane_secondLine");
            ImageView icon = (ImageView)main_layout.findViewWithTag("airplane_icon");
            if (enabled == 1) {
                secondLine.setText(getString(R.string.word_enabled));
                toggle.setChecked(true);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.airplane));
            } else {
                secondLine.setText(getString(R.string.word_disabled));
                toggle.setChecked(false);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.airplane_off));
            }
            toggle.setEnabled(true);
        }
    }

    /**
     * Adds rows in a fixed order: Wi-Fi, Bluetooth, GPS, mobile data, airplane, brightness,
     * ringer, then the settings and battery-usage buttons. Wi-Fi, Bluetooth, airplane, ringer and
     * both buttons depend on hardware or preferences. Each toggle row gets tags such as "wifi",
     * "wifi_secondLine" and "wifi_icon", which the update methods and listeners search for.
     */
    protected void buildGui() {
        // 48 dip in pixels, for example 96 at density 2.0 (96.5 truncated).
        int row_height = dip(48);
        LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        // wifi
        if (m_Wifi != null) {
            // Inflated without a parent, so the width and row height passed to addView decide its
            // size.
            view = li.inflate(R.layout.settings_toggler_row, null);
            ((TextView)view.findViewById(R.id.firstLine)).setText("Wi-Fi");
            main_layout.addView(view, LayoutParams.FILL_PARENT, row_height);
            ToggleButton toggle = (ToggleButton) view.findViewById(R.id.toggle);
            toggle.setOnClickListener(new OnWifiClickListener());
            toggle.setTag("wifi");
            view.findViewById(R.id.settings).setOnClickListener(new OnWifiSettingsClickListener());
            view.findViewById(R.id.secondLine).setTag("wifi_secondLine");
            view.findViewById(R.id.icon).setTag("wifi_icon");
        }


        // bluetooth
        if (m_Bluetooth != null) {
            view = li.inflate(R.layout.settings_toggler_row, null);
            ((TextView)view.findViewById(R.id.firstLine)).setText("Bluetooth");
            main_layout.addView(view, LayoutParams.FILL_PARENT, row_height);
            ToggleButton toggle = (ToggleButton) view.findViewById(R.id.toggle);
            toggle.setOnClickListener(new OnBluetoothClickListener());
            toggle.setTag("bluetooth");
            view.findViewById(R.id.settings).setOnClickListener(new OnBluetoothSettingsClickListener());
            view.findViewById(R.id.secondLine).setTag("bluetooth_secondLine");
            view.findViewById(R.id.icon).setTag("bluetooth_icon");
        }

        // gps
        view = li.inflate(R.layout.settings_toggler_row, null);
        ((TextView)view.findViewById(R.id.firstLine)).setText("GPS");
        main_layout.addView(view, LayoutParams.FILL_PARENT, row_height);
        ToggleButton toggle = (ToggleButton) view.findViewById(R.id.toggle);
        toggle.setOnClickListener(new OnGpsClickListener());
        toggle.setTag("gps");
        view.findViewById(R.id.settings).setOnClickListener(new OnGpsSettingsClickListener());
        view.findViewById(R.id.secondLine).setTag("gps_secondLine");
        view.findViewById(R.id.icon).setTag("gps_icon");

        // Mobile Data
        view = li.inflate(R.layout.settings_toggler_row, null);
        ((TextView)view.findViewById(R.id.firstLine)).setText(StringFunctions.wordCapitalize(getString(R.string.word_mobile_data)));
        main_layout.addView(view, LayoutParams.FILL_PARENT, row_height);
        ToggleButton mobileDataToggle = (ToggleButton)view.findViewById(R.id.toggle);
        mobileDataToggle.setOnClickListener(new OnMobileDataClickListener());
        mobileDataToggle.setTag("mobile_data");
        view.findViewById(R.id.settings).setOnClickListener(new OnMobileDataSettingsClickListener());
        view.findViewById(R.id.secondLine).setTag("mobile_data_secondLine");
        view.findViewById(R.id.icon).setTag("mobile_data_icon");

        // Airplane
        if (m_AirplaneToggle) {
            view = li.inflate(R.layout.settings_toggler_row, null);
            ((TextView)view.findViewById(R.id.firstLine)).setText(StringFunctions.wordCapitalize(getString(R.string.word_airplane)));
            main_layout.addView(view, LayoutParams.FILL_PARENT, row_height);
            ToggleButton airplaneToggle = (ToggleButton)view.findViewById(R.id.toggle);
            airplaneToggle.setOnClickListener(new OnAirplaneClickListener());
            airplaneToggle.setTag("airplane");
            view.findViewById(R.id.settings).setOnClickListener(new OnAirplaneSettingsClickListener());
            view.findViewById(R.id.secondLine).setTag("airplane_secondLine");
            view.findViewById(R.id.icon).setTag("airplane_icon");
        }

        // brightness
        view = li.inflate(R.layout.brightness_row, null);
        SeekBar sb = (SeekBar)view.findViewById(R.id.brightness_level);
        sb.setOnSeekBarChangeListener(new OnBrightnessSeekBarChangeListener());
        main_layout.addView(view);

        // ringer toggle
        if (m_RingerToggle) {
            // The ringer mode is read once here to pre-check one of the three buttons; after that,
            // only OnRingerClickListener changes them.
            int ringer = m_AudioManager.getRingerMode();
            // One listener serves all three buttons and tells them apart by their tags.
            View.OnClickListener clickListener = new OnRingerClickListener();
            view = li.inflate(R.layout.ringer_row, null);
            ToggleButton normalButton = (ToggleButton) view.findViewById(R.id.button_ringer_normal);
            normalButton.setOnClickListener(clickListener);
            if (ringer == AudioManager.RINGER_MODE_NORMAL)
                normalButton.setChecked(true);
            ToggleButton vibrateButton = (ToggleButton) view.findViewById(R.id.button_ringer_vibrate);
            vibrateButton.setOnClickListener(clickListener);
            if (ringer == AudioManager.RINGER_MODE_VIBRATE)
                vibrateButton.setChecked(true);

            ToggleButton silentButton = (ToggleButton) view.findViewById(R.id.button_ringer_silent);
            silentButton.setOnClickListener(clickListener);
            if (ringer == AudioManager.RINGER_MODE_SILENT)
                silentButton.setChecked(true);
            main_layout.addView(view);
        }

        // widget settings
        if (m_SharedPrefs.getBoolean("settings_button", true)) {
            view = li.inflate(R.layout.settings_button_row, null);
            Button btn = (Button) view.findViewById(R.id.button_widget_settings);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettings();
                }
            });
            main_layout.addView(view);
        }

        // battery usage button
        if (m_SharedPrefs.getBoolean("battery_usage_button", false)) {
            view = li.inflate(R.layout.settings_button_row, null);
            // Reuses the settings button layout and only relabels the button.
            Button btn = (Button) view.findViewById(R.id.button_widget_settings);
            btn.setText(getString(R.string.sentence_battery_usage));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the system battery usage screen, then closes this panel if
                    // "ac_battery_usage" is set.
                    Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                    startActivity(intent);
                    if (m_SharedPrefs.getBoolean("ac_battery_usage", false))
                        finish();
                }
            });
            main_layout.addView(view);
        }
        // Ads start loading only after the rest of the panel is built.
        if (m_Ads) {
            initAds();
        }
        main_layout.invalidate();
    }

    protected boolean isWifiOn() {
        if (m_Wifi == null) {
            return false;
        }
        return m_Wifi.isWifiEnabled();
    }

    protected boolean isBluetoothOn() {
        if (m_Bluetooth == null) {
            return false;
        }
        return m_Bluetooth.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * An IllegalArgumentException from the provider lookup is read as GPS off.
     */
    protected boolean isGpsOn() {
        boolean gpsOn = false;
        try {
            gpsOn = ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException ex) {
            // GPS provider not available
        }
        return gpsOn;
    }


    /**
     * Any failure reading the phone type counts as not CDMA, so the mobile data toggle stays
     * usable.
     */
    protected boolean isCdmaPhone() {
        boolean cdma = false;
        try {
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            cdma = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cdma;
    }

    /**
     * Finds the ad view, sets its unit id, attaches the last known GPS fix when one exists and
     * starts loading. Any exception is printed and the panel carries on without ads.
     */
    protected void initAds() {
        try {
            m_AdView = (MoPubView)findViewById(R.id.adview);
            m_AdView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
            LocationManager locman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (locman != null) {
                Location loc = locman.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc != null) {
                    m_AdView.setLocation(loc);
                }
            }
            m_AdView.loadAd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts density-independent units to pixels with rounding, so 48 at density 1.5 gives 72.
     * It depends on DENSITY having been set in onCreate.
     */
    public static int dip(int pixels) {
        return (int)((pixels) * DENSITY + 0.5f);
    }

    /**
     * Clamps the level to 5..255 and maps it to 0..1 for this window: 128 becomes about 0.50,
     * while 0 becomes 5/255 and 300 becomes 1.0. With save set, it also writes manual brightness
     * mode and the level to system settings; any exception is printed and ignored.
     */
    protected void setScreenBrightness(int level, boolean save) {
        if (level < 5)
            level = 5;
        else if (level > 255)
            level = 255;

        try {
            LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = (float)level / 255;
            getWindow().setAttributes(lp);
            if (save) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than settings and about go to the default handling.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                showSettings();
                handled = true;
                break;
            case R.id.menu_about:
                showAbout();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void showSettings() {
        // Starts the service before opening the preferences screen, as onCreate does.
        startService(new Intent(this, TinyBatteryService.class));
        startActivity(new Intent(this, Preferences.class));
    }

    protected void showAbout() {
        // If the builder's package lookup fails, the error is printed and no dialog appears.
        try {
            AlertDialog about = AboutDialogBuilder.create(this);
            about.show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Locks the toggle and flips Wi-Fi; the lock is released by WiFiStateReceiver at DISABLED or
     * by updateWifiGui once Wi-Fi reports enabled.
     */
    protected class OnWifiClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((ToggleButton)findViewById(R.id.main_layout).findViewWithTag("wifi")).setEnabled(false);
            m_Wifi.setWifiEnabled(!m_Wifi.isWifiEnabled());
        }
    }

    protected class OnWifiSettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }
    }

    protected class OnBluetoothClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((ToggleButton)findViewById(R.id.main_layout).findViewWithTag("bluetooth")).setEnabled(false);
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt != null) {
                // TURNING_ON counts as on, so a click during start-up switches the adapter off
                // again.
                int state = bt.getState();
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON) {
                    bt.disable();
                } else {
                    bt.enable();
                }
            }
        }
    }

    protected class OnBluetoothSettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        }
    }

    protected class OnGpsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((ToggleButton)findViewById(R.id.main_layout).findViewWithTag("gps")).setEnabled(false);
            // With "gps_bug" set, a broadcast to the system settings widget provider asks it to
            // flip GPS directly; otherwise the user is sent to the location settings screen to
            // switch it.
            if (m_SharedPrefs.getBoolean("gps_bug", false)) {
                try {
                    // toggle GPS through the settings app widget provider
                    Intent poke = new Intent();
                    poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
                    poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
                    poke.setData(Uri.parse("3"));
                    sendBroadcast(poke);
                } catch (Exception ex) {     // fall back to the security settings
                    // If the broadcast throws, a toast is shown and the security settings screen
                    // opens instead.
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.gps_bug_error), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
            // Re-reads GPS after one second, which also re-enables the toggle through
            // updateGpsGui.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    updateGpsGui();
                }
            }, 1000);
            // the toggle takes effect later: GPS is still in the state it leaves
            if ((!isGpsOn() && m_SharedPrefs.getBoolean("ac_gps_enabled", false)) || (isGpsOn() && m_SharedPrefs.getBoolean("ac_gps_disabled", false))) {
                // For example, GPS still off with "ac_gps_enabled" set closes the panel, because
                // the click is turning GPS on.
                finish();
            }
        }
    }

    protected class OnGpsSettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    protected class OnMobileDataClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((ToggleButton)findViewById(R.id.main_layout).findViewWithTag("mobile_data")).setEnabled(false);
            // The toggle stays locked until the delayed updateMobileDataGui below re-reads the
            // state and re-enables it.
            m_MobileData.toggle();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    updateMobileDataGui();
                }
            }, 1000);
            // The close rule reads the state right after toggle(): "ac_mobiledata_enabled" closes
            // when data now reads enabled, and "ac_mobiledata_disabled" when it reads disabled.
            if ((m_MobileData.isDataEnabled() && m_SharedPrefs.getBoolean("ac_mobiledata_enabled", false)) || (!m_MobileData.isDataEnabled() && m_SharedPrefs.getBoolean("ac_mobiledata_disabled", false))) {
                finish();
            }
        }
    }

    protected class OnMobileDataSettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            // Targets the phone app's settings activity by explicit component; if no such activity
            // exists, a toast is shown instead.
            ComponentName cname = new ComponentName("com.android.phone", "com.android.phone.Settings");
            intent.setComponent(cname);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), "Error opening mobile network settings!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected class OnAirplaneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((ToggleButton)findViewById(R.id.main_layout).findViewWithTag("airplane")).setEnabled(false);
            // Flips the setting between 0 and 1 (1 - 0 = 1, 1 - 1 = 0), then broadcasts the change
            // with a "state" extra that is true when switching on.
            int enabled = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
            Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1 - enabled);
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", enabled == 0);
            sendBroadcast(intent);
        }
    }

    protected class OnAirplaneSettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(intent);
        }
    }

    protected class OnBrightnessSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // During a drag only this window's brightness changes; the system setting is written
            // once, when the finger lifts.
            if (fromUser) {
                setScreenBrightness(progress, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saves the final level to system settings and then applies the "ac_brightness_change"
            // close rule.
            setScreenBrightness(seekBar.getProgress(), true);
            if (m_SharedPrefs.getBoolean("ac_brightness_change", false)) {
                finish();
            }
        }
    }

    protected class OnRingerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // These defaults apply when the tag matches none of the three buttons.
            int ringer = AudioManager.RINGER_MODE_NORMAL, vibrator = AudioManager.VIBRATE_SETTING_ON;
            ((ToggleButton)v).setChecked(true);
            if (v.getTag().equals("ringer_normal")) {
                ((ToggleButton)findViewById(R.id.main_layout).findViewWithTag("ringer_vibrate")).setChecked(false);
                ((ToggleButton)findViewById(R.id.main_layout).findViewWithTag("ringer_silent")).setChecked(false);
                ringer = AudioManager.RINGER_MODE_NORMAL;
                vibrator = AudioManager.VIBRATE_SETTING_ON;
            } else if (v.getTag().equals("ringer_vibrate")) {
                ((ToggleButton)findViewById(R.id.main_layout).findViewWithTag("ringer_normal")).setChecked(false);
                ((ToggleButton)findViewById(R.id.main_layout).findViewWithTag("ringer_silent")).setChecked(false);
                ringer = AudioManager.RINGER_MODE_VIBRATE;
                vibrator = AudioManager.VIBRATE_SETTING_ON;
            } else if (v.getTag().equals("ringer_silent")) {
                ((ToggleButton)findViewById(R.id.main_layout).findViewWithTag("ringer_normal")).setChecked(false);
                ((ToggleButton)findViewById(R.id.main_layout).findViewWithTag("ringer_vibrate")).setChecked(false);
                ringer = AudioManager.RINGER_MODE_SILENT;
                // Silent pairs with vibrate-only-in-silent, while normal and vibrate both keep
                // vibration on.
                vibrator = AudioManager.VIBRATE_SETTING_ONLY_SILENT;
            }
            // The vibrate settings for ringer and notifications are applied before the ringer mode
            // is set.
            m_AudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrator);
            m_AudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrator);
            m_AudioManager.setRingerMode(ringer);
            if (m_SharedPrefs.getBoolean("ac_ringer_toggle", false)) {
                finish();
            }
        }
    }

    /**
     * Turns Wi-Fi broadcasts into status text for updateWifiGui. getString, m_Wifi, m_SharedPrefs
     * and finish() resolve to the enclosing activity, which is also the one passed in as m_Dialog.
     */
    public class WiFiStateReceiver extends BroadcastReceiver {
        SettingsToggler m_Dialog;

        public WiFiStateReceiver(SettingsToggler dialog) {
            m_Dialog = dialog;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // This text is kept when the action matches neither branch or the state has no case.
            String text = getString(R.string.word_disabled);
            ToggleButton toggle = (ToggleButton)m_Dialog.findViewById(R.id.main_layout).findViewWithTag("wifi");
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                switch (extraWifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        text = getString(R.string.word_disabling) + "...";
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        text = getString(R.string.word_disabled);
                        toggle.setEnabled(true);
                        // Auto-close is skipped while m_Resuming is set, so the state delivered on
                        // registration cannot close the panel.
                        if (m_SharedPrefs.getBoolean("ac_wifi_disabled", false) && !m_Resuming) {
                            finish();
                        }
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        // A null SSID from the connection info shows the no-known-network
                        // sentence.
                        text = m_Wifi.getConnectionInfo().getSSID();
                        if (text == null) {
                            text = getString(R.string.sentence_no_known_network);
                        } else {
                            text = getString(R.string.word_connected) + ": " + text;
                        }
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        text = getString(R.string.word_enabling) + "...";
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        text = getString(R.string.word_unknown);
                        break;
                }
            } else {
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    NetworkInfo.State state = netInfo.getState();
                    if (state.equals(NetworkInfo.State.CONNECTING)) {
                        text = getString(R.string.word_connecting) + "...";
                    } else if (state.equals(NetworkInfo.State.CONNECTED)) {
                        // A connected state with no SSID shows the disabled text and skips the
                        // auto-close rule.
                        text = m_Wifi.getConnectionInfo().getSSID();
                        if (text == null) {
                            text = getString(R.string.word_disabled);
                        } else {
                            text = getString(R.string.word_connected) + ": " + text;
                            if (m_SharedPrefs.getBoolean("ac_wifi_connected", false) && !m_Resuming) {
                                finish();
                            }
                        }
                    } else if (state.equals(NetworkInfo.State.DISCONNECTING)) {
                        text = getString(R.string.word_disconnecting) + "...";
                    } else if (state.equals(NetworkInfo.State.DISCONNECTED)) {
                        text = getString(R.string.word_disconnected);
                    } else if (state.equals(NetworkInfo.State.SUSPENDED)) {
                        text = getString(R.string.word_suspended);
                    } else if (state.equals(NetworkInfo.State.UNKNOWN)) {
                        text = getString(R.string.word_unknown);
                    }
                }
            }
            m_Dialog.updateWifiGui(text);
            // Cleared after every broadcast, so only the first one after onResume is exempt from
            // the auto-close rules.
            m_Resuming = false;
        }
    }

    public class BluetoothStateReceiver extends BroadcastReceiver {
        SettingsToggler m_Dialog;

        public BluetoothStateReceiver(SettingsToggler dialog) {
            m_Dialog = dialog;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String text = getString(R.string.word_disabled);
            ToggleButton toggle = (ToggleButton)m_Dialog.findViewById(R.id.main_layout).findViewWithTag("bluetooth");
            // A missing extra is read as STATE_OFF. finish() only requests the close, so the row
            // is still redrawn below.
            int extra_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            switch (extra_state) {
                case BluetoothAdapter.STATE_OFF:
                    text = getString(R.string.word_disabled);
                    toggle.setEnabled(true);
                    if (m_SharedPrefs.getBoolean("ac_bluetooth_disabled", false)) {
                        finish();
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    text = getString(R.string.word_enabled);
                    if (m_SharedPrefs.getBoolean("ac_bluetooth_enabled", false)) {
                        finish();
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    text = getString(R.string.word_disabling) + "...";
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    text = getString(R.string.word_enabling) + "...";
                    break;
            }
            m_Dialog.updateBluetoothGui(text);
        }
    }

    public class AirplaneStateReceiver extends BroadcastReceiver {
        SettingsToggler m_Dialog;

        public AirplaneStateReceiver(SettingsToggler dialog) {
            m_Dialog = dialog;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws from the system setting rather than the intent's extras, then closes if
            // "ac_airplane_toggle" is set, whatever caused the change.
            m_Dialog.updateAirplaneGui();
            if (m_SharedPrefs.getBoolean("ac_airplane_toggle", false)) {
                finish();
            }
        }
    }
}
