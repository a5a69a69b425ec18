/*
 * Draws home-screen widgets that show the chosen image and text, and opens CameraActivity when a
 * widget is tapped. The one-argument updateWidget finds every widget id of this provider and
 * redraws each one with the five-argument overload. The content comes from "shared_settings" and
 * the per-widget sizes from "widget_pref", whose keys end in the widget id. onUpdate redraws all
 * widgets, and onDeleted removes the per-widget keys.
 */
package su.ixnono.mirror.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;

import su.ixnono.mirror.MainActivity;
import su.ixnono.mirror.R;
import su.ixnono.mirror.activities.CameraActivity;

public class MirrorWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidget(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences wPref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor wEdit = wPref.edit();
        // These four key names must match the ones read in updateWidget, or stale sizes stay in
        // storage.
        for (int widgetID : appWidgetIds) {
            wEdit.remove("widget_size_icon_" + widgetID);
            wEdit.remove("widget_size_padding_" + widgetID);
            wEdit.remove("widget_size_text_" + widgetID);
            wEdit.remove("widget_size_icon_without_text_" + widgetID);
        }
        wEdit.apply();
        wEdit.commit();
    }

    public static void updateWidget(Context context) {
        SharedPreferences sPref = context.getSharedPreferences("shared_settings", Context.MODE_PRIVATE);
        SharedPreferences wPref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, MirrorWidget.class);
        // If no widget is placed the array is empty and nothing is drawn.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId, sPref, wPref);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, SharedPreferences sPref, SharedPreferences wPref) {
        RemoteViews widgetView;
        // The fallback is a dimension resource in pixels, cast to int, so any fraction is cut off.
        int sizeIcon = wPref.getInt("widget_size_icon_" + widgetId, (int) context.getResources().getDimension(R.dimen.widget_icon_size));
        String value = sPref.getString("text", context.getString(R.string.edit_text));
        Uri uri;
        // With a stored image the icon comes from a file URI built from its path. Otherwise it
        // comes from the launcher icon resource.
        if (sPref.contains("image")) {
            String imagePath = sPref.getString("image", "");
            uri = Uri.fromFile(new File(imagePath));
        } else {
            uri = MainActivity.ResourceToUri(context, R.mipmap.ic_launcher);
        }
        // Empty text selects the text-free layout and replaces sizeIcon with its own stored value,
        // falling back to the larger default size.
        if (value.equals("")) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_no_text);
            sizeIcon = wPref.getInt("widget_size_icon_without_text_" + widgetId, (int) context.getResources().getDimension(R.dimen.widget_max_icon_size));
        } else {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            widgetView.setTextViewText(R.id.text, value);
            // setFloat calls TextView.setTextSize(float), so the stored int becomes a size in sp.
            widgetView.setFloat(R.id.text, "setTextSize", wPref.getInt("widget_size_text_" + widgetId, (int) context.getResources().getDimension(R.dimen.widget_text_size)));
            int padding = wPref.getInt("widget_size_padding_" + widgetId, (int) context.getResources().getDimension(R.dimen.widget_padding_size));
            // Padding is applied as the text size of the padding_text view, and a stored 0 is
            // replaced by 1 before it is set.
            if (padding == 0) padding = 1;
            widgetView.setFloat(R.id.padding_text, "setTextSize", padding);
        }
        // Установка значения начального изображения
        try {
            // If decoding throws IOException, the icon stays as the layout defines it and the
            // widget is still updated.
            widgetView.setImageViewBitmap(R.id.icon, MainActivity.decodeUri(context, uri, sizeIcon));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // При нажатии на виджет
        Intent intent = new Intent(context, CameraActivity.class);
        // PendingIntents with the same request code are told apart by their intent's action. A
        // distinct action such as "MIRROR7" for widget 7 therefore gives each widget its own
        // PendingIntent, and FLAG_CANCEL_CURRENT replaces only that widget's earlier one.
        intent.setAction("MIRROR" + widgetId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Устанавливаем интент на это событие
        widgetView.setOnClickPendingIntent(R.id.widget, pendingIntent);
        // Обновляем виджет
        appWidgetManager.updateAppWidget(widgetId, widgetView);
    }
}
