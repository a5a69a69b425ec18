/*
 * Detects the screen being switched off and on again within two seconds and then opens
 * CameraActivity. The static count_on and beginTime keep their values between broadcasts for as
 * long as the process lives.
 */
package su.ixnono.mirror.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import su.ixnono.mirror.activities.CameraActivity;
import su.ixnono.mirror.services.MirrorService;

public class MirrorReceiver extends BroadcastReceiver {

    // Интервал нажатий на кнопку блокировки
    private static final int TWO_SECOND = 2000;

    // Интенты
    public static final String ACTION_RECEIVER = "MirrorReceiver";

    private static int count_on;
    private static long beginTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is counted during a call, or when the other-apps option is on and another app is
        // in front.
        if (intent != null && !(MirrorService.getIsOtherApps() && MirrorService.isFrontApp(context)) && !MirrorService.getIsCall()) {
            long now = System.currentTimeMillis();
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i("MirrorReceiver", "ACTION_SCREEN_ON");
                // Если время нажатий превышает интервал
                if (now - beginTime > TWO_SECOND) {
                    count_on = 0;
                    beginTime = System.currentTimeMillis();
                } else {
                    // Производим запуск активити при повторном включении экрана в пределах интервала
                    if (++count_on == 1) {
                        Intent newIntent = new Intent(context, CameraActivity.class);
                        newIntent.setAction(ACTION_RECEIVER);
                        // A new task is needed because the activity is started from a receiver
                        // context, not from an activity.
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(newIntent);
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i("MirrorReceiver", "ACTION_SCREEN_OFF");
                // Если время нажатий превышает интервал
                if (now - beginTime > TWO_SECOND) {
                    count_on = 0;
                }
            }
        }
    }
}
