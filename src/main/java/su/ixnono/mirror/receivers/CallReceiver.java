/*
 * Turns phone-state broadcasts into a start command for MirrorService that carries KEY_CALL as a
 * string, "true" while ringing or off-hook and "false" when idle. Any other state sends nothing.
 */
package su.ixnono.mirror.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import su.ixnono.mirror.services.MirrorService;

public class CallReceiver extends BroadcastReceiver {

    // Интенты
    public static final String KEY_CALL = "key_call";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Проверка на звонок
        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            Intent callIntent = new Intent(context, MirrorService.class);
            String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Проверка на входящий звонок
            if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // Ringing and off-hook both set the flag. While it is true, MirrorReceiver ignores
                // screen events. The service turns the string back into a boolean with
                // Boolean.valueOf.
                callIntent.putExtra(KEY_CALL, String.valueOf(true));
                context.startService(callIntent);
                // Проверка на активный разговор
            } else if (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                callIntent.putExtra(KEY_CALL, String.valueOf(true));
                context.startService(callIntent);
            } else if (phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // Idle clears the flag, so screen-on handling resumes once the call ends.
                callIntent.putExtra(KEY_CALL, String.valueOf(false));
                context.startService(callIntent);
            }
        }
    }
}
