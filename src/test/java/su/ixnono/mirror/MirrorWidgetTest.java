/*
 * Robolectric tests of the placed widget and of its configuration screen. The widget reads its
 * text from "shared_settings" and its sizes from "widget_pref". Size keys end in the widget id,
 * e.g. "widget_size_icon_" + id. Each test places one widget through the shadow AppWidgetManager,
 * calls MirrorWidget.updateWidget or drives WidgetConfigActivity, and inspects the views the host
 * received.
 */
package su.ixnono.mirror;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import su.ixnono.mirror.activities.CameraActivity;
import su.ixnono.mirror.activities.WidgetConfigActivity;
import su.ixnono.mirror.widgets.MirrorWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12 and 13: the placed widget and its configuration screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorWidgetTest {

    private Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Per-widget sizes live here under names that end in the widget id.
     */
    private SharedPreferences wPref = app.getSharedPreferences("widget_pref", 0);

    /**
     * Assumes the icon view is an ImageView holding a BitmapDrawable; any other drawable makes the
     * cast throw.
     */
    static Bitmap icon(View widget) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.icon)).getDrawable())
                .getBitmap();
    }

    @Test
    public void widgetShowsTextAndIconAndDeletingRemovesItsSizes() {
        int id = widgets.createWidget(MirrorWidget.class, R.layout.widget_layout);
        View view = widgets.getViewFor(id);
        // With no text saved, the widget shows the string resource default.
        assertEquals(app.getString(R.string.edit_text),
                ((TextView) view.findViewById(R.id.text)).getText().toString());
        // Clicking the widget's root view must start CameraActivity.
        view.performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The launcher icon is decoded and scaled to the widget's icon size
        wPref.edit().putInt("widget_size_icon_" + id, 30).commit();
        MirrorWidget.updateWidget(app);
        // The saved icon size of 30 is the width of the drawn icon.
        assertEquals(30, icon(widgets.getViewFor(id)).getWidth());

        // An empty saved text switches to the layout without a text view. That layout takes its
        // icon size from the "without text" key, here 40.
        app.getSharedPreferences("shared_settings", 0).edit().putString("text", "").commit();
        wPref.edit().putInt("widget_size_icon_without_text_" + id, 40).commit();
        MirrorWidget.updateWidget(app);
        view = widgets.getViewFor(id);
        assertNull(view.findViewById(R.id.text));
        assertEquals(40, icon(view).getWidth());

        // The deleted broadcast goes straight to a fresh MirrorWidget. Every key for this id must
        // go, and since only this widget saved sizes, the file ends empty.
        new MirrorWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertTrue(wPref.getAll().isEmpty());
    }

    @Test
    public void configurationSavesSizesDrawsWidgetAndReturnsOk() {
        int id = widgets.createWidget(MirrorWidget.class, R.layout.widget_layout);
        Intent intent = new Intent(app, WidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigActivity activity = Robolectric.buildActivity(WidgetConfigActivity.class, intent)
                .setup().get();
        EditText sizeIcon = (EditText) activity.findViewById(R.id.sizeIcon);
        EditText sizeText = (EditText) activity.findViewById(R.id.sizeText);
        // Empty fields are prefilled with the dimension resources truncated to whole numbers.
        assertEquals(String.valueOf((int) app.getResources().getDimension(R.dimen.widget_icon_size)),
                sizeIcon.getText().toString());
        assertEquals(String.valueOf((int) app.getResources().getDimension(R.dimen.widget_text_size)),
                sizeText.getText().toString());
        // The result stays RESULT_CANCELED until accept succeeds, so the host discards the widget
        // if the screen is left another way.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // a cleared field saves nothing and keeps the screen open
        sizeIcon.setText("");
        activity.findViewById(R.id.accept).performClick();
        // After the rejected accept nothing is saved and the activity keeps running.
        assertTrue(wPref.getAll().isEmpty());
        assertFalse(activity.isFinishing());

        sizeIcon.setText("36");
        sizeText.setText("20");
        ((EditText) activity.findViewById(R.id.sizePadding)).setText("0");
        ((EditText) activity.findViewById(R.id.sizeIconWithoutText)).setText("50");
        // With all four fields valid, accept saves them, redraws the widget, sets the result and
        // finishes.
        activity.findViewById(R.id.accept).performClick();

        assertEquals(36, wPref.getInt("widget_size_icon_" + id, 0));
        assertEquals(20, wPref.getInt("widget_size_text_" + id, 0));
        assertEquals(0, wPref.getInt("widget_size_padding_" + id, -1));
        assertEquals(50, wPref.getInt("widget_size_icon_without_text_" + id, 0));
        View view = widgets.getViewFor(id);
        assertEquals(36, icon(view).getWidth());
        // getTextSize returns pixels, so the saved 20 is applied as 20 px.
        assertEquals(20f, ((TextView) view.findViewById(R.id.text)).getTextSize(), 0.01);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent must carry the widget id; the host matches the result by it.
        assertEquals(id, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configurationWithoutWidgetIdFinishes() {
        // No widget id extra is given, so the screen finishes at once and never reports RESULT_OK.
        WidgetConfigActivity activity = Robolectric.buildActivity(WidgetConfigActivity.class)
                .setup().get();
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(activity).getResultCode() == Activity.RESULT_OK);
    }
}
