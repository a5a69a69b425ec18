/*
 * On its broadcast, starts MirrorService only if the "check_run" flag in the "shared_settings"
 * preferences is true. A missing flag reads as false, so nothing is started.
 */
package su.ixnono.mirror.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import su.ixnono.mirror.services.MirrorService;

public class MirrorBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sPref = context.getSharedPreferences("shared_settings", Context.MODE_PRIVATE);
        boolean isRun = sPref.getBoolean("check_run", false);
        if (isRun) {
            Intent i = new Intent(context, MirrorService.class);
            context.startService(i);
        }
    }
}
