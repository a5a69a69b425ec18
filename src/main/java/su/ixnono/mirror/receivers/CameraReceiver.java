/*
 * Closes the activity passed in as context when the screen turns off. The context must be an
 * Activity for the cast to succeed.
 */
package su.ixnono.mirror.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CameraReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                ((Activity)context).finish();
            }
        }
    }
}
