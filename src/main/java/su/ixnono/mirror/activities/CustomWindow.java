/*
 * Base activity with a custom title bar whose logo and title work as buttons with press feedback;
 * pressing either one opens a dialog offering to view the app's store page. onCreate requests the
 * custom title, sets the main and title layouts, wires the two buttons and finds the wrap frame.
 * Subclasses then call setView to inflate their own layout into that frame. Both regTouchBtn
 * overloads share one hit rectangle to decide whether a touch ends inside the view.
 */
package su.ixnono.mirror.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import su.ixnono.mirror.R;

public class CustomWindow extends Activity {

    protected TextView title;

    private FrameLayout wrap;

    /**
     * Left and top stay 0, and each touch sets right and bottom to the view size, so contains()
     * checks view-local coordinates.
     */
    private Rect hitRect = new Rect();

    /**
     * Default action for both title-bar buttons; subclasses can use it or pass their own listener.
     */
    protected View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getIntentPlayMarket();
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configure window
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        // Custom window
        getApplicationContext().setTheme(R.style.CustomTheme);
        getWindow()
                .setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

        ImageView image = (ImageView) findViewById(R.id.logo);
        regTouchBtn(image, listener);

        title = (TextView) findViewById(R.id.title);
        regTouchBtn(title, listener);

        // Add your custom views to wrap layout
        wrap = (FrameLayout) findViewById(R.id.main_wrap);

    }

    /**
     * Inflates idxml and attaches it as a child of the wrap frame.
     */
    protected void setView(int idxml) {
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(idxml, wrap, true);
    }

    /**
     * Asks before leaving the app, and only Yes fires the view intent for this app's store page.
     */
    protected void getIntentPlayMarket() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Open Google Play?");

        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=su.ixnono.mirror"));
                // Without an app for the link the dialog just closes
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Same dialog, but with a caller-given message and a link URI that Uri.parse takes as given.
     */
    protected void getIntentPlayMarket(String message, final String link) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Open Google Play?");
        alertDialog.setMessage(message);

        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                // Without an app for the link the dialog just closes
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        alertDialog.show();
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void regTouchBtn(final ImageView view, final View.OnClickListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                hitRect.right = v.getWidth();
                hitRect.bottom = v.getHeight();

                int x = (int) event.getX();
                int y = (int) event.getY();

                // The drawable is read again on each event, so an image swapped later still gets
                // the filter.
                Drawable d = view.getDrawable();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    d.setColorFilter(Color.argb(255, 150, 150, 150),
                            PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!hitRect.contains(x, y)) {
                        d.setColorFilter(null);
                    } else {
                        d.setColorFilter(Color.argb(255, 150, 150, 150),
                                PorterDuff.Mode.MULTIPLY);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    d.setColorFilter(null);

                    if (hitRect.contains(x, y)) {
                        listener.onClick(view);
                    }
                }
                return true;
            }
        });
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("ClickableViewAccessibility")
    protected void regTouchBtn(final TextView view, final View.OnClickListener listener) {

        // Captured once at registration, so a text color set later is overwritten on the next
        // release.
        final int color = view.getCurrentTextColor();

        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                hitRect.right = v.getWidth();
                hitRect.bottom = v.getHeight();

                int x = (int) event.getX();
                int y = (int) event.getY();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setTextColor(Color.argb(255, 150, 150, 150));
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!hitRect.contains(x, y)) {
                        view.setTextColor(color);
                    } else {
                        view.setTextColor(Color.argb(255, 150, 150, 150));
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    view.setTextColor(color);

                    // A release outside the view only restores the color, which lets the user
                    // cancel by sliding off.
                    if (hitRect.contains(x, y)) {
                        listener.onClick(view);
                    }
                }
                return true;
            }
        });
    }

}
