/*
 * Drives the Preferences activity under Robolectric and checks three things: its two nested
 * screens, the default values present in the shared preferences after it opens, and the colour and
 * seek-bar dialogs. setUp builds a fresh resumed activity before each test. tap opens a nested
 * screen and then a row inside that screen's dialog. The dialog helpers act on whatever dialog was
 * shown last, so each test must call tap before reading ShadowAlertDialog.getLatestAlertDialog().
 */
package sk.melvadex.TinyBatteryWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Activity under test, rebuilt and resumed before every test.
     */
    private Preferences m_Screen;
    /**
     * Default shared preferences of the application, the same store the preference rows write to,
     * so saved values are read back from here.
     */
    private SharedPreferences m_Prefs;

    @Before
    public void setUp() {
        m_Prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // setup() runs create, start and resume, which inflates the preference XML before any test
        // inspects the list or the store.
        m_Screen = Robolectric.buildActivity(Preferences.class).setup().get();
    }

    /** Taps the nested screen that holds the key, then the key's row in it, as a user would. */
    private Preference tap(String key) {
        ListView root = m_Screen.getListView();
        for (int i = 0; i < root.getAdapter().getCount(); i++) {
            // Every top-level row is cast to PreferenceScreen, so a plain preference added at the
            // root would make this throw ClassCastException.
            PreferenceScreen screen = (PreferenceScreen) root.getAdapter().getItem(i);
            if (screen.findPreference(key) != null) {
                // Clicking a nested screen shows its rows as a dialog, which is why the latest
                // dialog's list is searched next.
                root.performItemClick(null, i, i);
                ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
                ListAdapter rows = list.getAdapter();
                for (int j = 0; j < rows.getCount(); j++) {
                    Preference row = (Preference) rows.getItem(j);
                    // Rows are matched by key rather than title, so a title that includes a live
                    // value still matches.
                    if (key.equals(row.getKey())) {
                        list.performItemClick(null, j, j);
                        return row;
                    }
                }
            }
        }
        // No nested screen holds a row with this key; the key itself becomes the failure message.
        throw new AssertionError(key);
    }

    @Test
    public void showsBothScreensWithEveryKeyAndTheCodeDefaults() {
        // Expected stored value for every key after the screen first opens. The types must match
        // exactly because Map.equals compares the boxed values, so the icon size is the String
        // "0.75" and not a Float.
        Map<String, Object> defaults = new HashMap<String, Object>();
        defaults.put("widget_style", "1");
        defaults.put("widget_battery_icon_size", "0.75");
        defaults.put("widget_show_battery_level", true);
        defaults.put("widget_show_percent_sign", false);
        defaults.put("widget_battery_charging_indication_usb", false);
        defaults.put("color_full", -16729088);
        defaults.put("color_medium", Color.YELLOW);
        defaults.put("color_warning", Color.RED);
        defaults.put("color_charging", -6110486);
        defaults.put("color_battery_level", Color.WHITE);
        defaults.put("level_medium", 70);
        defaults.put("level_warning", 25);
        defaults.put("battery_icon_opacity", 75);
        defaults.put("locale", "en");
        defaults.put("airplane_toggle", false);
        defaults.put("ringer_toggle", true);
        defaults.put("settings_button", true);
        defaults.put("battery_usage_button", false);
        defaults.put("gps_bug", false);
        // Each auto-close key is an action name prefixed with ac_, and all of them default to
        // false. As a result airplane_toggle and ringer_toggle appear both bare and prefixed.
        for (String ac : new String[] { "wifi_connected", "wifi_disabled", "bluetooth_enabled", "bluetooth_disabled",
                "gps_enabled", "gps_disabled", "mobiledata_enabled", "mobiledata_disabled", "airplane_toggle",
                "ringer_toggle", "brightness_change", "battery_usage" }) {
            defaults.put("ac_" + ac, false);
        }
        ListAdapter root = m_Screen.getListView().getAdapter();
        // The root holds only the two nested screens, checked by title.
        assertEquals(2, root.getCount());
        assertEquals("Widget", ((Preference) root.getItem(0)).getTitle());
        assertEquals("Quick settings", ((Preference) root.getItem(1)).getTitle());
        for (String key : defaults.keySet()) {
            assertTrue(key, m_Screen.findPreference(key) != null);
        }
        // The map from getAll is copied before retainAll, because that map must not be modified.
        // Keeping only the expected keys lets other stored keys exist without failing the
        // comparison.
        Map<String, ?> saved = new HashMap<String, Object>(m_Prefs.getAll());
        saved.keySet().retainAll(defaults.keySet());
        assertEquals(defaults, saved);
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and the event time are both the current uptime, and meta state is 0; the
        // event goes straight to the view's dispatch.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post work, so the main looper is drained before stored values are
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int swatch(Preference color) {
        ViewGroup row = (ViewGroup) color.getView(null, null);
        // The row's second child must have a GradientDrawable background. The colour state list's
        // default colour is what the row shows.
        return ((GradientDrawable) row.getChildAt(1).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void colourPickerSavesOnOkOnlyAndSwatchShowsIt() {
        Preference pref = tap("color_full");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View picker = shadowOf(dialog).getView();
        touch(picker, MotionEvent.ACTION_DOWN, 108, 50);   // saturation 0.5, value 0.75 in the field
        touch(picker, MotionEvent.ACTION_UP, 108, 50);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Only saturation and value come from the touch; hue 120 is the hue the picker opens with
        // for this key.
        int picked = Color.HSVToColor(new float[] { 120, 0.5f, 0.75f });
        assertEquals(picked, m_Prefs.getInt("color_full", 0));
        assertEquals(picked, swatch(pref));

        pref = tap("color_full");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        picker = shadowOf(dialog).getView();
        touch(picker, MotionEvent.ACTION_DOWN, 200, 10);
        touch(picker, MotionEvent.ACTION_UP, 200, 10);
        // Cancelling after a new touch must leave both the stored value and the swatch at the
        // earlier pick.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(picked, m_Prefs.getInt("color_full", 0));
        assertEquals(picked, swatch(pref));
    }

    @Test
    public void seekBarSavesOnOkShowsValueInTitleAndRestoresTitleOnCancel() {
        Preference pref = tap("level_medium");
        // The title carries the current value in parentheses, and 70 is the default.
        assertEquals("Medium level (70)", pref.getTitle());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup view = (ViewGroup) shadowOf(dialog).getView();
        SeekBar bar = (SeekBar) view.getChildAt(1);
        // Draining the looper lets the dialog lay out, so getTop and getBottom hold real
        // positions.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i : new int[] { 0, 2, 3 })     // value, min and max labels above the bar
            assertTrue(bar.getTop() > view.getChildAt(i).getBottom());
        bar.setProgress(40);
        // The title follows the bar live, before OK is pressed.
        assertEquals("Medium level (40)", pref.getTitle());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(40, m_Prefs.getInt("level_medium", 0));

        tap("level_medium");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        bar = (SeekBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
        bar.setProgress(10);
        assertEquals("Medium level (10)", pref.getTitle());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancel restores the title to the saved 40 and leaves the store unchanged.
        assertEquals("Medium level (40)", pref.getTitle());
        assertEquals(40, m_Prefs.getInt("level_medium", 0));
    }
}
