/*
 * The start screen loads the saved run flag, other-apps flag and widget text into its views,
 * restarts MirrorService if running was saved, and only then attaches listeners. Each listener
 * commits its change and then starts or stops the service. The text button and the image picker
 * both end by calling MirrorWidget.updateWidget, so the widget redraws from the values just
 * committed. The two public static helpers, ResourceToUri and decodeUri, are not called by the
 * activity itself.
 */
package su.ixnono.mirror;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import su.ixnono.mirror.activities.CustomWindow;
import su.ixnono.mirror.services.MirrorService;
import su.ixnono.mirror.widgets.MirrorWidget;

/**
 * Start screen. It saves the settings read from "shared_settings" by the service, the boot
 * receiver and the widget, and starts or stops MirrorService.
 */
public class MainActivity extends CustomWindow {

    /**
     * Request code that ties the picker started by the image button to onActivityResult, which
     * ignores results carrying any other code.
     */
    private static final int REQUEST_IMAGE = 1;

    final String LOG_TAG = "MainActivity";

    private SharedPreferences sPref;
    private CheckBox checkRun;
    private CheckBox checkOtherApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_main);

        // The keys used here are "check_run", "check_on_off_other_apps", "text" and "image"; the
        // other readers look up the same names, so renaming one breaks them.
        sPref = getSharedPreferences("shared_settings", MODE_PRIVATE);

        checkRun = (CheckBox) findViewById(R.id.check_run);
        checkOtherApps = (CheckBox) findViewById(R.id.check_on_off_other_apps);
        final EditText editText = (EditText) findViewById(R.id.edit_text);

        // Saved values are shown before the listeners are set, so showing them saves nothing.
        checkRun.setChecked(sPref.getBoolean("check_run", false));
        checkOtherApps.setChecked(sPref.getBoolean("check_on_off_other_apps", false));
        // The resource default applies only when no "text" key exists; a saved empty string stays
        // empty.
        editText.setText(sPref.getString("text", getString(R.string.edit_text)));

        // This runs on every creation of the activity, including re-creation. Starting an already
        // running service only delivers a new intent to it.
        if (checkRun.isChecked()) {
            startMirrorService();
        }

        checkRun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the flag is stored before the service is started
                // or stopped.
                sPref.edit().putBoolean("check_run", isChecked).commit();
                if (isChecked) {
                    startMirrorService();
                } else {
                    stopService(new Intent(MainActivity.this, MirrorService.class));
                }
            }
        });

        checkOtherApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sPref.edit().putBoolean("check_on_off_other_apps", isChecked).commit();
                // A running service gets the new value at once.
                if (checkRun.isChecked()) {
                    startMirrorService();
                }
            }
        });

        // An empty text is saved too: it selects the icon-only widget.
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The commit finishes before updateWidget runs, so the redraw reads the new text.
                sPref.edit().putString("text", editText.getText().toString()).commit();
                MirrorWidget.updateWidget(getApplicationContext());
            }
        });

        findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // GET_CONTENT with an image type lets any app that offers images answer. The
                // choice comes back as a content Uri in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        });
    }

    /**
     * The picked image is copied into the app's files folder, so the widget can read it later.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a result for another request, or a result without data leaves the
        // saved image and the widget unchanged.
        if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || data == null) {
            return;
        }
        // The file name is fixed, so each pick overwrites the previous copy and the stored path
        // stays the same.
        File file = new File(getFilesDir(), "image");
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream. For example, a
            // 20 000 byte image takes two full chunks and one of 3 616 bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "image not copied", e);
            // On a copy error the "image" key and the widget are left as they were.
            return;
        }
        // The absolute path is stored, so readers can open it with new File(path) without knowing
        // the files folder.
        sPref.edit().putString("image", file.getAbsolutePath()).commit();
        MirrorWidget.updateWidget(getApplicationContext());
    }

    private void startMirrorService() {
        Intent intent = new Intent(this, MirrorService.class);
        // The flag is sent as the string "true" or "false", not as a boolean extra, so the
        // receiving side must read it with getStringExtra.
        intent.putExtra("check_on_off_other_apps", String.valueOf(checkOtherApps.isChecked()));
        startService(intent);
    }

    /**
     * The android.resource Uri of a resource, e.g. android.resource://su.ixnono.mirror/mipmap/ic_launcher.
     */
    public static Uri ResourceToUri(Context context, int resID) {
        Resources res = context.getResources();
        // The URI is built as scheme, then package, type and entry name, each separated by a
        // slash.
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + res.getResourcePackageName(resID) + '/'
                + res.getResourceTypeName(resID) + '/'
                + res.getResourceEntryName(resID));
    }

    /**
     * Reads an image through the ContentResolver, scaled so its longer side is size pixels.
     * Throws FileNotFoundException when the Uri can't be opened.
     */
    public static Bitmap decodeUri(Context context, Uri uri, int size) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        // The longer side is mapped to size. For example, a 40 by 20 image with size 30 gives
        // scale 0.75 and a 30 by 15 result.
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Math.max(1, …) stops a thin side from truncating to zero, which createScaledBitmap would
        // reject. For example, 1000 by 1 with size 30 gives 0.03, which becomes 1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }
}
