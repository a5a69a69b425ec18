/*
 * A background service that keeps MirrorReceiver registered for screen on and off events while the
 * service is alive. It also holds two static flags that MirrorReceiver reads. Start commands set
 * the flags from their extras: the other-apps option, and the call state sent by CallReceiver. A
 * start without extras leaves both flags as they were. isFrontApp decides whether some other app's
 * activity is on top.
 */
package su.ixnono.mirror.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.List;

import su.ixnono.mirror.receivers.CallReceiver;
import su.ixnono.mirror.receivers.MirrorReceiver;

public class MirrorService extends Service {

    private static boolean isOtherApps = false;
    private static boolean isCall = false;
    private BroadcastReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();

        receiver = new MirrorReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver is registered here and unregistered in onDestroy, so both must use the same
        // receiver field.
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can deliver a null intent when it restarts the service.
        if (intent != null) {
            if (intent.hasExtra("check_on_off_other_apps")) {
                // Boolean.valueOf gives true only for "true" in any letter case. Any other string,
                // or null, gives false.
                isOtherApps = Boolean.valueOf(intent.getStringExtra("check_on_off_other_apps"));
            }
            if (intent.hasExtra(CallReceiver.KEY_CALL)) {
                isCall = Boolean.valueOf(intent.getStringExtra(CallReceiver.KEY_CALL));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Получение информации о запущенном стеке приложений
    public static boolean isFrontApp(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = "";
        // Below API 21 the top task of the device is read. From 23 on, only this app's own tasks
        // are read. When no name is read (API 21 and 22, or no task), no other app is in front.
        if (Build.VERSION.SDK_INT < 21) {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            // Before API 21 this reads only the single top task of the whole device.
            packageName = taskInfo.get(0).topActivity.getPackageName();
        } else if (Build.VERSION.SDK_INT >= 23) {
            List<ActivityManager.AppTask> taskAppInfo = am.getAppTasks();
            if (!taskAppInfo.isEmpty()) {
                packageName = taskAppInfo.get(0).getTaskInfo().topActivity.getPackageName();
            }
        }
        // Returns true only when a package name was read, it is not this app's package, and it
        // does not contain all three of "com.", ".android." and "launcher". A name that contains
        // all three gives false.
        return !packageName.isEmpty() && !context.getPackageName().equals(packageName) && (!packageName.contains("com.") || !packageName.contains(".android.") || !packageName.contains("launcher"));
    }

    public static boolean getIsOtherApps() {
        return isOtherApps;
    }

    public static boolean getIsCall() {
        return isCall;
    }
}
