/*
 * Configuration screen for a newly placed MirrorWidget. It reads the widget ID, fills four size
 * fields with defaults from dimension resources, and on accept saves them under keys ending in
 * that ID, draws the widget and returns OK. Until accept succeeds, the result stays CANCELED.
 */
package su.ixnono.mirror.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import su.ixnono.mirror.R;
import su.ixnono.mirror.widgets.MirrorWidget;

public class WidgetConfigActivity extends CustomWindow {

    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent has no ID extra.
     */
    int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
    Intent resultValue;

    public static final String WIDGET_PREF = "widget_pref";
    /**
     * Key prefixes with the widget ID appended, so widget 7's icon size is stored as
     * widget_size_icon_7.
     */
    public static final String WIDGET_SIZE_ICON = "widget_size_icon_";
    public static final String WIDGET_SIZE_ICON_WITHOUT_TEXT = "widget_size_icon_without_text_";
    public static final String WIDGET_SIZE_TEXT = "widget_size_text_";
    public static final String WIDGET_SIZE_PADDING = "widget_size_padding_";

    final String LOG_TAG = "WidgetConfigActivity";

    private EditText sizeIcon;
    private EditText sizeIconWithoutText;
    private EditText sizePadding;
    private EditText sizeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "onCreate config");

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // Set early so that leaving with Back reports CANCELED with the ID, which tells the host
        // not to add the widget.
        setResult(RESULT_CANCELED, resultValue);

        setView(R.layout.widget_config);

        title.setText(getString(R.string.title));

        sizeIcon = (EditText) findViewById(R.id.sizeIcon);
        sizePadding = (EditText) findViewById(R.id.sizePadding);
        sizeText = (EditText) findViewById(R.id.sizeText);
        sizeIconWithoutText = (EditText) findViewById(R.id.sizeIconWithoutText);

        // getDimension returns pixels as a float, cut to an int here, so the fields show
        // whole-pixel defaults.
        sizeIcon.setText(String.valueOf((int) getResources().getDimension(R.dimen.widget_icon_size)));
        sizePadding.setText(String.valueOf((int) getResources().getDimension(R.dimen.widget_padding_size)));
        sizeText.setText(String.valueOf((int) getResources().getDimension(R.dimen.widget_text_size)));
        sizeIconWithoutText.setText(String.valueOf((int) getResources().getDimension(R.dimen.widget_max_icon_size)));

        final Button accept = (Button) findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences sp = getSharedPreferences(WidgetConfigActivity.WIDGET_PREF,
                        MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // An empty or non-numeric field saves nothing and keeps the screen open.
                try {
                    // Integer.valueOf throws on an empty or non-numeric field, and the puts stay
                    // unapplied because the method returns before apply.
                    editor.putInt(WIDGET_SIZE_ICON + widgetID, Integer.valueOf(sizeIcon.getText().toString()));
                    editor.putInt(WIDGET_SIZE_PADDING + widgetID, Integer.valueOf(sizePadding.getText().toString()));
                    editor.putInt(WIDGET_SIZE_TEXT + widgetID, Integer.valueOf(sizeText.getText().toString()));
                    editor.putInt(WIDGET_SIZE_ICON_WITHOUT_TEXT + widgetID,
                            Integer.valueOf(sizeIconWithoutText.getText().toString()));
                } catch (NumberFormatException e) {
                    return;
                }
                editor.apply();
                editor.commit();

                // OK carries the same ID extra as the earlier CANCELED result.
                setResult(RESULT_OK, resultValue);

                // Both preference files are passed: the shared settings and the file that holds
                // this widget's sizes.
                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(getApplicationContext());
                // The first update is drawn here with the values just saved.
                MirrorWidget.updateWidget(getApplicationContext(),
                        appWidgetManager, widgetID, getSharedPreferences("shared_settings",
                                MODE_PRIVATE), getSharedPreferences(WIDGET_PREF,
                                MODE_PRIVATE));

                Log.d(LOG_TAG, "finish config " + widgetID);

                finish();
            }
        });
    }
}
