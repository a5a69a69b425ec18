/*
 * Robolectric tests of the quick start: two screen-on broadcasts within a short window open the
 * mirror. Before each test MirrorService is created and given a start command with no call and the
 * other-apps check off, and it is destroyed after. press broadcasts SCREEN_ON and returns any
 * activity it started. sendToService forwards what a receiver started back into the service,
 * because the shadow only records startService calls and does not deliver them.
 */
package su.ixnono.mirror;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Collections;

import su.ixnono.mirror.activities.CameraActivity;
import su.ixnono.mirror.receivers.CallReceiver;
import su.ixnono.mirror.receivers.MirrorReceiver;
import su.ixnono.mirror.services.MirrorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4 to 7: the service, its receivers and the screen-on quick start.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickStartTest {

    private Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MirrorService> service;

    @Before
    public void startService() throws Exception {
        // MirrorReceiver's window and MirrorService's flags are static: start each test afresh
        Field beginTime = MirrorReceiver.class.getDeclaredField("beginTime");
        beginTime.setAccessible(true);
        // Zeroing the static window start stops a press left over from an earlier test being
        // counted as the first of a pair.
        beginTime.setLong(null, 0);
        // create runs onCreate, then startCommand(0, 1) delivers the intent with flags 0 and start
        // id 1.
        service = Robolectric.buildService(MirrorService.class, new Intent(app, MirrorService.class)
                .putExtra(CallReceiver.KEY_CALL, "false")
                .putExtra("check_on_off_other_apps", "false")).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private Intent press() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the press started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private void sendToService(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // Replays the intent the receiver passed to startService as the service's next command,
        // start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    @Test
    public void secondScreenOnWithinTwoSecondsOpensTheMirror() {
        // The first press only opens the window and starts nothing. The second, right after it,
        // opens CameraActivity with the receiver's action.
        assertNull(press());
        Intent mirror = press();
        assertEquals(CameraActivity.class.getName(), mirror.getComponent().getClassName());
        assertEquals(MirrorReceiver.ACTION_RECEIVER, mirror.getAction());
    }

    @Test
    public void pressesAreIgnoredDuringACall() {
        // A ringing state reaches the service as a command, and it then ignores screen-on presses.
        sendToService(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertNull(press());
        assertNull(press());

        sendToService(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // After the call ends the pair must start again: the first press is still ignored and the
        // second opens the mirror.
        assertNull(press());
        assertEquals(CameraActivity.class.getName(), press().getComponent().getClassName());
    }

    @Test
    public void pressesAreIgnoredOverOtherApps() {
        // A fake app task whose top activity belongs to another package. With the other-apps check
        // on, the service treats another app as in front and ignores the presses.
        ActivityManager.RecentTaskInfo top = new ActivityManager.RecentTaskInfo();
        top.topActivity = new ComponentName("org.example.other", "org.example.other.Main");
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(top);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setAppTasks(Collections.singletonList(task));
        service.withIntent(new Intent(app, MirrorService.class)
                .putExtra("check_on_off_other_apps", "true")).startCommand(0, 2);
        assertNull(press());
        assertNull(press());
    }

    @Test
    public void pressesOpenTheMirrorWhenTheFrontAppIsUnknown() {
        // no task of this app, then API 22, where no task is read
        service.withIntent(new Intent(app, MirrorService.class)
                .putExtra("check_on_off_other_apps", "true")).startCommand(0, 2);
        assertNull(press());
        assertEquals(CameraActivity.class.getName(), press().getComponent().getClassName());

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 22 and restored in finally, so later tests see the real level even
        // if the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertFalse(MirrorService.isFrontApp(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void bootStartsTheServiceOnlyWhenRunIsSaved() {
        // Without a saved run flag, boot starts no service. Once "check_run" is committed, the
        // next boot broadcast starts MirrorService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("shared_settings", 0).edit().putBoolean("check_run", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MirrorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
