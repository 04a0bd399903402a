/*
 * Checks the widget drawn by TinyBatteryService: fill colours and height at given levels,
 * reactions to screen, power and preference changes, the tap target, stopping on disable, and
 * starting on boot. Tests set the battery with the static battery helper, which
 * SettingsTogglerTest also uses, and place the widget so its provider starts the service. They
 * then sample pixels of the bitmap held by the widget's ImageView. Pixel positions and ALPHA
 * assume the default icon size and opacity.
 */
package sk.melvadex.TinyBatteryWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetServiceTest {
    // default look: icon scale 0.75, opacity 75 %
    private static final int ALPHA = 75 * 255 / 100;
    /**
     * ALPHA works out to 75 * 255 / 100 = 191 after integer division. FILL_X, FILL_Y lies in the
     * body low enough to be filled at 50 %. y 40 is empty at 50 % and filled at 90 %.
     */
    private static final int FILL_X = 16, FILL_Y = 66;

    private Application m_App;
    private AppWidgetManager m_Widgets;
    private SharedPreferences m_Prefs;
    /**
     * Widget placed by the latest placeWidget call, read by icon().
     */
    private int m_WidgetId;

    @Before
    public void setUp() {
        m_App = RuntimeEnvironment.getApplication();
        m_Widgets = AppWidgetManager.getInstance(m_App);
        m_Prefs = PreferenceManager.getDefaultSharedPreferences(m_App);
    }

    static void battery(int level, int status, int plugged) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, status)
            .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        // Drained so a running service handles the change before the icon is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<TinyBatteryService> placeWidget(int level, int status, int plugged) {
        battery(level, status, plugged);
        m_WidgetId = shadowOf(m_Widgets).createWidget(TinyBatteryWidgetProvider.class, R.layout.widget);
        Intent started = shadowOf(m_App).getNextStartedService();
        assertEquals(TinyBatteryService.class.getName(), started.getComponent().getClassName());
        // The battery is sent first so the sticky state exists when the service starts, and the
        // provider must have started exactly TinyBatteryService.
        return Robolectric.buildService(TinyBatteryService.class, started).create().startCommand(0, 1);
    }

    private Bitmap icon() {
        ImageView view = (ImageView) shadowOf(m_Widgets).getViewFor(m_WidgetId).findViewById(R.id.widget_battery_icon);
        // The view must hold a BitmapDrawable. A redraw installs a new bitmap, which the power
        // test detects by reference.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private void set(String key, Object value) {
        SharedPreferences.Editor editor = m_Prefs.edit();
        // The put method is chosen by runtime type, and anything else is cast to String, so other
        // types throw ClassCastException.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        editor.commit();
        // Drained so a preference listener can redraw before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void placingWidgetDrawsLevelAndTapOpensQuickSettings() {
        placeWidget(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        Bitmap icon = icon();
        // At 50 % the fill uses the medium colour, yellow, at 191 alpha.
        assertEquals(Color.argb(ALPHA, 255, 255, 0), icon.getPixel(FILL_X, FILL_Y));
        assertEquals(0, icon.getPixel(FILL_X, 40));          // above the fill of 50 %
        assertTrue(count(icon, Color.WHITE) > 0);             // level text

        shadowOf(m_Widgets).getViewFor(m_WidgetId).findViewById(R.id.widget_layout).performClick();
        Intent tap = shadowOf(m_App).getNextStartedActivity();
        assertEquals(SettingsToggler.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void removingLastWidgetStopsService() {
        placeWidget(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        shadowOf(m_Widgets).getAppWidgetProviderFor(m_WidgetId)
            .onReceive(m_App, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(TinyBatteryService.class.getName(), shadowOf(m_App).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void widgetFollowsBatteryWhileScreenIsOn() {
        placeWidget(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        battery(90, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // At 90 % the fill reaches y 40 in the full colour.
        assertEquals(Color.argb(ALPHA, 0, 0xbc, 0), icon().getPixel(FILL_X, 40));

        m_App.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // While the screen is off the battery change is ignored and the old icon stays.
        assertEquals(Color.argb(ALPHA, 0, 0xbc, 0), icon().getPixel(FILL_X, 40));

        m_App.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals(0, icon().getPixel(FILL_X, 40));
        // After SCREEN_ON the battery is sent again. 10 % leaves y 40 empty and paints warning red
        // near the bottom.
        assertEquals(Color.argb(ALPHA, 255, 0, 0), icon().getPixel(FILL_X, 69));
    }

    @Test
    public void powerEventsRedrawAndDisconnectStoresUnplugTime() {
        placeWidget(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        Bitmap before = icon();
        m_App.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // Connecting power redraws the icon but stores no unplug time.
        assertNotSame(before, icon());
        assertFalse(m_Prefs.contains("time_of_last_ac_unplugged"));

        before = icon();
        m_App.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, icon());
        Time now = new Time();
        now.setToNow();
        // Compared exactly, so the clock must not move between the broadcast and this read.
        assertEquals(now.toMillis(true), m_Prefs.getLong("time_of_last_ac_unplugged", -1));
    }

    /**
     * Counts pixel rows holding at least one pixel of the colour, which measures the height of the
     * text; break stops scanning a row at its first match.
     */
    private static int textRows(Bitmap bitmap, int color) {
        int rows = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color) {
                    rows++;
                    break;
                }
        return rows;
    }

    @Test
    public void changedSettingRedrawsIconAtOnce() {
        placeWidget(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        int rows = textRows(icon(), Color.WHITE);
        set("widget_show_percent_sign", true);
        // With the percent sign shown, fewer rows contain white text pixels.
        assertTrue(textRows(icon(), Color.WHITE) < rows);
        set("widget_show_battery_level", false);
        assertEquals(0, count(icon(), Color.WHITE));

        assertEquals(0, icon().getPixel(8, 70));
        set("widget_battery_icon_size", "1.0");
        // At the default size x 8 lies outside the body. Size "1.0", stored as a String, widens
        // the body so that point is filled.
        assertEquals(Color.argb(ALPHA, 255, 255, 0), icon().getPixel(8, 70));

        set("color_battery_level", Color.BLUE);
        set("widget_style", "2");
        Bitmap numberOnly = icon();
        // Style 2 draws only the number: there is no fill at the sample point, and the text uses
        // the level colour.
        assertEquals(0, numberOnly.getPixel(FILL_X, FILL_Y));
        assertTrue(count(numberOnly, Color.BLUE) > 0);
    }

    @Test
    public void colourFollowsThresholdsBlendsAboveThemAndTakesOpacity() {
        TinyBatteryService service = placeWidget(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0).get();
        int full = Color.argb(ALPHA, 0, 0xbc, 0), medium = Color.argb(ALPHA, 255, 255, 0), warning = Color.argb(ALPHA, 255, 0, 0);
        // Defaults are medium 70 and warning 25. The tested points give plain colours at 77, 70,
        // 32, 25 and 24, and blends at 73 (146, 226, 0) and 27 (255, 73, 0).
        assertEquals(full, service.getBatteryColor(77));
        assertEquals(Color.argb(ALPHA, 146, 226, 0), service.getBatteryColor(73));
        assertEquals(medium, service.getBatteryColor(70));
        assertEquals(medium, service.getBatteryColor(32));
        assertEquals(Color.argb(ALPHA, 255, 73, 0), service.getBatteryColor(27));
        assertEquals(warning, service.getBatteryColor(25));
        assertEquals(warning, service.getBatteryColor(24));

        set("level_medium", 50);
        set("level_warning", 10);
        set("battery_icon_opacity", 100);
        set("color_full", Color.CYAN);
        // New thresholds, opacity and full colour apply to the running service without a restart,
        // and opacity 100 keeps the colours opaque.
        assertEquals(Color.CYAN, service.getBatteryColor(57));
        assertEquals(Color.YELLOW, service.getBatteryColor(49));
        assertEquals(Color.RED, service.getBatteryColor(9));
    }

    @Test
    public void chargingShowsChargingIconOrTintedUsbLogo() {
        placeWidget(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals(Color.argb(ALPHA, 255, 255, 0), icon().getPixel(30, 68));
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        // Charging over USB with default settings turns the point at 30,68 white.
        assertEquals(Color.WHITE, icon().getPixel(30, 68));

        set("widget_battery_charging_indication_usb", true);
        int charging = m_Prefs.getInt("color_charging", -6110486);
        assertEquals(Color.argb(ALPHA, 255, 255, 0), icon().getPixel(30, 68));
        // With USB indication on, 30,68 shows fill again and 44,68 takes color_charging, with blue
        // one above the stored component.
        assertEquals(Color.rgb(Color.red(charging), Color.green(charging), Color.blue(charging) + 1), icon().getPixel(44, 68));
        battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(Color.WHITE, icon().getPixel(44, 68));
        battery(100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // Full over USB shows white again at 44,68, and unplugged at 100 % shows the full-colour
        // fill.
        assertEquals(Color.argb(ALPHA, 0, 0xbc, 0), icon().getPixel(44, 68));
    }

    @Test
    public void bootStartsService() {
        m_App.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Boot completion alone starts the service; no widget is placed in this test.
        assertEquals(TinyBatteryService.class.getName(), shadowOf(m_App).getNextStartedService().getComponent().getClassName());
    }
}
