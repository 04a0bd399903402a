/*
 * Starts TinyBatteryService whenever a broadcast reaches this receiver. The intent is built on the
 * application context and flagged as coming from the background.
 */
package sk.melvadex.TinyBatteryWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive
            (
                    Context context,
                    Intent intent
            ) {
        Intent serviceIntent
                = new Intent(context.getApplicationContext(),
                TinyBatteryService.class);
        serviceIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        context.startService(serviceIntent);
    }

}
