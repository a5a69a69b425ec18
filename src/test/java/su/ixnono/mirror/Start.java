/*
 * A Robolectric run that starts the launcher activity and prints its view tree instead of
 * asserting anything. It resolves the launcher entry, builds that activity with the launch intent,
 * prints each view indented by depth, and then lists every service the start queued.
 */
package su.ixnono.mirror;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and prints what its screen shows: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        // Makes the launch intent explicit for the resolved activity, as the launcher's intent
        // would be.
        launch.setClassName(app, info.activityInfo.name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("Started " + info.activityInfo.name);
        print(activity.getWindow().getDecorView(), "  ");
        Intent service;
        // Drains the shadow's queue of started services, printing each until it returns null.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("Service started: " + service.getComponent().getClassName());
        }
    }

    /**
     * Prints one line per view, then recurses into children with two more spaces of indent. The
     * line has the class name, the id's entry name when an id is set, quoted text for a TextView,
     * and [x] or [ ] for a CompoundButton. A CheckBox is both, e.g. CheckBox check_run "…" [x].
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " " + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof CompoundButton) {
            line += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
