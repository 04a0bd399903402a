/*
 * Starts the battery service when widgets need an update and stops it when the last widget is
 * removed. attachClickEvents is called by the service after each redraw. It sets a click action
 * that opens SettingsToggler and pushes the given views to every widget of this provider.
 */
package sk.melvadex.TinyBatteryWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class TinyBatteryWidgetProvider extends AppWidgetProvider {

    public static final String TAG = "TinyBattery";

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {
		Intent serviceIntent = new Intent(context, TinyBatteryService.class);
		context.stopService(serviceIntent);
    }

    @Override
    public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent serviceIntent = new Intent(context, TinyBatteryService.class);
		// If the service is already running, starting it again only calls onStartCommand, which
		// redraws.
		context.startService(serviceIntent);
		
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    /**
     * A null widget is replaced by a blank layout. The same views and click target go to every
     * widget id, so all instances look the same.
     */
    public static void attachClickEvents(Context context, RemoteViews widget) {
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName widgetProvider = new ComponentName(context, TinyBatteryWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(widgetProvider);
		
		if (widget == null) {
			widget = new RemoteViews(context.getPackageName(), R.layout.widget);
		}
		
		Intent intent = new Intent(context, SettingsToggler.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent activityIntent = PendingIntent.getActivity(context, 0, intent, 0);
		widget.setOnClickPendingIntent(R.id.widget_layout, activityIntent);
		
		for (int widgetId : allWidgetIds) {
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			appWidgetManager.updateAppWidget(widgetId, widget);
		}
    }
}
