/*
 * Runs the whole flow once and records it as output instead of asserting. It sets a sticky battery
 * state taken from system properties, a brightness value and one APN, then places the widget so
 * the provider starts the service. The widget is rendered to target/widget.png and tapped, and the
 * activity named by the tap intent is built. The test prints the battery line and each row's two
 * lines, then renders that screen to target/toggler.png.
 */
package sk.melvadex.TinyBatteryWidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.telephony.TelephonyProvider;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the phone's and the launcher's part, places the widget and opens its tap.
 * Run with: mvn -B test -Dtest=StartWidget [-Dlevel=57 -Dscale=100 -Dstatus=3 -Dplugged=0]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWidget {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Integer.getInteger reads -D properties and falls back to 57 out of 100, discharging,
        // unplugged. Level and scale are passed through unchanged.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("level", 57))
            .putExtra(BatteryManager.EXTRA_SCALE, Integer.getInteger("scale", 100))
            .putExtra(BatteryManager.EXTRA_STATUS, Integer.getInteger("status", BatteryManager.BATTERY_STATUS_DISCHARGING))
            .putExtra(BatteryManager.EXTRA_PLUGGED, Integer.getInteger("plugged", 0));
        // Sticky, so the service can read the state when it starts without a receiver having to
        // fire.
        app.sendStickyBroadcast(battery);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);

        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        ContentValues apn = new ContentValues();
        apn.put("apn", "internet");
        apn.put("type", "default,supl");
        apn.put("current", 1);
        app.getContentResolver().insert(Uri.parse("content://telephony/carriers"), apn);

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Creating the widget makes the provider start the service; that intent is taken so the
        // service can be built with it.
        int widgetId = shadowOf(widgets).createWidget(TinyBatteryWidgetProvider.class, R.layout.widget);
        Intent started = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1.
        Robolectric.buildService(TinyBatteryService.class, started).create().startCommand(0, 1);

        View widget = shadowOf(widgets).getViewFor(widgetId);
        // The widget is laid out and drawn at 66 by 96 pixels.
        save(widget, 66, 96, "target/widget.png");

        widget.findViewById(R.id.widget_layout).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        // The class comes from the tap intent rather than being named here, and the activity
        // receives that same intent.
        Activity toggler = Robolectric.buildActivity(
            Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().get();
        System.out.println(((TextView) toggler.findViewById(R.id.battery_text)).getText());
        ViewGroup rows = (ViewGroup) toggler.findViewById(R.id.main_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView first = (TextView) rows.getChildAt(i).findViewById(R.id.firstLine);
            // Children without a firstLine view are skipped, and every child that has one is also
            // expected to have a secondLine.
            if (first != null) {
                TextView second = (TextView) rows.getChildAt(i).findViewById(R.id.secondLine);
                System.out.println(first.getText() + "\n    " + second.getText());
            }
        }
        View screen = toggler.getWindow().getDecorView();
        save(screen, 320, 470, "target/toggler.png");
    }

    /**
     * These views are not attached to a window, so an exact measure and layout are forced before
     * drawing into an ARGB bitmap. The result is written as a lossless PNG, and the target
     * directory must already exist.
     */
    private static void save(View view, int width, int height, String file) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
