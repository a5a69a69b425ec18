/*
 * Robolectric tests of the start screen. They share the "shared_settings" file with MainActivity,
 * so values committed before building the activity are what its onCreate reads. Started and
 * stopped services and activities are taken from the application shadow's queues. The widget test
 * places a MirrorWidget through the shadow AppWidgetManager and reads back the views the
 * activity's updates produced.
 */
package su.ixnono.mirror;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import su.ixnono.mirror.services.MirrorService;
import su.ixnono.mirror.widgets.MirrorWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 2, 3 and 14: the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE, the same file and mode the activity opens.
     */
    private SharedPreferences sPref = app.getSharedPreferences("shared_settings", 0);

    /**
     * Sends a real down and up touch rather than performClick, so the view's own touch handling
     * runs. It then idles the main looper because the click is run from a posted message after
     * ACTION_UP.
     */
    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensMainActivityWhichRestartsTheService() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        // Checks that the launcher intent resolves to MainActivity before the activity is launched
        // with it.
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        // Committed before setup, so onCreate finds running saved and starts the service during
        // creation.
        sPref.edit().putBoolean("check_run", true).commit();
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MirrorService.class.getName(), started.getComponent().getClassName());
        // The other-apps flag was never saved, so it defaults to false and arrives as the string
        // "false".
        assertEquals("false", started.getStringExtra("check_on_off_other_apps"));
    }

    @Test
    public void titleBarAsksBeforeOpeningTheStorePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the title opens a confirmation dialog. The negative button must close it without
        // starting any activity.
        tap(activity.findViewById(R.id.title));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open Google Play?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The logo opens the same dialog. Its positive button starts a VIEW intent for the app's
        // store page.
        tap(activity.findViewById(R.id.logo));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=su.ixnono.mirror"), market.getData());
    }

    @Test
    public void runSettingStartsAndStopsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckBox run = (CheckBox) activity.findViewById(R.id.check_run);
        // Nothing has been saved in this test, so the run box starts unchecked and onCreate starts
        // no service.
        assertFalse(run.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        // performClick toggles the box and calls the listener synchronously, so the commit and
        // service start are visible at once.
        run.performClick();
        assertTrue(sPref.getBoolean("check_run", false));
        assertEquals(MirrorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // While running, the other-apps setting is sent at once
        activity.findViewById(R.id.check_on_off_other_apps).performClick();
        assertTrue(sPref.getBoolean("check_on_off_other_apps", false));
        assertEquals("true",
                shadowOf(app).getNextStartedService().getStringExtra("check_on_off_other_apps"));

        // Unchecking calls stopService, which the shadow records in its stopped-services queue.
        run.performClick();
        assertFalse(sPref.getBoolean("check_run", true));
        assertEquals(MirrorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void savedTextAndPickedImageReachTheWidget() throws IOException {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Places a widget with this id, so updateWidget has a widget to redraw and getViewFor can
        // return its views.
        int id = widgets.createWidget(MirrorWidget.class, R.layout.widget_layout);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.edit_text)).setText("Hello");
        // Save commits "Hello" and redraws, so the placed widget's text view shows it.
        activity.findViewById(R.id.save).performClick();
        assertEquals("Hello",
                ((TextView) widgets.getViewFor(id).findViewById(R.id.text)).getText().toString());

        activity.findViewById(R.id.image).performClick();
        // The intent started for result is kept so receiveResult can answer it under its request
        // code.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 20 PNG, twice as wide as it is high, encoded in memory.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://media/picked/1");
        // Makes openInputStream on this Uri return the PNG bytes, as a content provider would.
        shadowOf(app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(uri));

        File image = new File(sPref.getString("image", ""));
        // The file length equals the PNG byte count, so the whole stream was copied.
        assertEquals(png.size(), image.length());
        // The wide image keeps its aspect: half as high as the square launcher icon
        int size = (int) app.getResources().getDimension(R.dimen.widget_icon_size);
        // The longer side is scaled to the icon size, so height is half of it. For example, a size
        // of 48 gives a 48 by 24 icon.
        assertEquals(size / 2, MirrorWidgetTest.icon(widgets.getViewFor(id)).getHeight());
    }
}
