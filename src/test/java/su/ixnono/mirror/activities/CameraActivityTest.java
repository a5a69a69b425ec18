/*
 * Robolectric tests of CameraActivity. Cameras are registered with ShadowCamera before the
 * activity opens, and openMirror fires surfaceCreated by hand, because no real surface is ever
 * created. The tests read the activity's package-visible fields (surfaceView, surfaceHolder,
 * camera, wrapper) to check which camera opened, its orientation, the preview size and release.
 * Brightness strips are driven with synthetic drags, and torch toggling with a touch on the
 * flashlight view.
 */
package su.ixnono.mirror.activities;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;

import su.ixnono.mirror.R;
import su.ixnono.mirror.receivers.CameraReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 to 11: the mirror.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a camera under this id with the given facing, as Camera.getCameraInfo will then
     * report it.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Opens the mirror and plays the surface's creation, as the window does on a phone. */
    private CameraActivity openMirror() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        SurfaceHolder holder = activity.surfaceView.getHolder();
        // Passes the real holder to each callback registered on the fake holder, which includes
        // the activity's own callback that opens the camera.
        for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder()
                .getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    private static void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A drag is one down, one move to the end point and one up.
     */
    private static void drag(View view, int fromX, int fromY, int toX, int toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Touches the flashlight view at (10, 10) with a down and an up.
     */
    private static void tapCentre(CameraActivity activity) {
        View flashlight = activity.findViewById(R.id.flashlight);
        touch(flashlight, MotionEvent.ACTION_DOWN, 10, 10);
        touch(flashlight, MotionEvent.ACTION_UP, 10, 10);
    }

    @Test
    public void mirrorOpensTheFrontCameraSizedFromThePreviewAndReleasesIt() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraActivity activity = openMirror();
        // Opening the mirror sets full window brightness.
        assertEquals(1F, activity.getWindow().getAttributes().screenBrightness, 0);
        // The front camera, id 1, is chosen over the back camera, id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = activity.camera;
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        assertEquals(height, activity.wrapper.getLayoutParams().height);
        // The wrapper fills the display height and its width follows the preview aspect of 640 by
        // 480. For example, a height of 800 gives 600.
        assertEquals((int) (height / (640 / 480F)), activity.wrapper.getLayoutParams().width);
        assertTrue(shadowOf(camera).isPreviewing());

        // Destroying the surface must release the camera and clear the field.
        activity.surfaceDestroyed(activity.surfaceHolder);
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.camera);
    }

    @Test
    public void mirrorFallsBackToTheBackCamera() {
        // With only a back camera registered, it is opened and previewing.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = openMirror();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    @Test
    public void stripsSetTheBrightnessWithinItsBounds() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        View top = activity.findViewById(R.id.lightTop);
        View side = activity.findViewById(R.id.lightLeft);

        // Each drag starts from the brightness the previous one left. A 100 px leftward drag on
        // the top strip gives 0.5, a 40 px upward drag on the side raises it to 0.7, a long upward
        // drag stops at 1, and a long leftward drag stops at 0.01 rather than 0.
        drag(top, 200, 10, 100, 10);
        assertEquals(0.5F, activity.getWindow().getAttributes().screenBrightness, 0.001);
        drag(side, 10, 300, 10, 260);
        assertEquals(0.7F, activity.getWindow().getAttributes().screenBrightness, 0.001);
        drag(side, 10, 300, 10, 100);
        assertEquals(1F, activity.getWindow().getAttributes().screenBrightness, 0);
        drag(top, 250, 10, 10, 10);
        assertEquals(0.01F, activity.getWindow().getAttributes().screenBrightness, 0.0001);
    }

    @Test
    public void centreTapTogglesTheTorch() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraActivity activity = openMirror();
        // Lists torch among the supported flash modes, so the tap can switch it on.
        activity.camera.getParameters().set("flash-mode-values", "off,torch");
        tapCentre(activity);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());
        tapCentre(activity);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.camera.getParameters().getFlashMode());
    }

    @Test
    public void centreTapWithoutCameraFlashModesOrTorchChangesNothing() {
        // the camera did not open
        tapCentre(Robolectric.buildActivity(CameraActivity.class).setup().get());

        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraActivity activity = openMirror();
        Camera.Parameters params = activity.camera.getParameters();
        // Removes the list of supported modes from the Parameters object the shadow camera
        // returns; with no list, the flash mode must stay as it was.
        params.remove("flash-mode-values");
        String mode = params.getFlashMode();
        tapCentre(activity);
        assertEquals(mode, activity.camera.getParameters().getFlashMode());

        // A list without torch must also leave the mode unchanged.
        params.set("flash-mode-values", "off,auto");
        tapCentre(activity);
        assertEquals(mode, activity.camera.getParameters().getFlashMode());
    }

    @Test
    public void screenOffClosesTheMirror() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // On a phone the receiver gets the Activity that registered it as its context
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Calls CameraReceiver directly with the activity as context. The screen-off intent
            // must finish that activity.
            if (wrapper.getBroadcastReceiver() instanceof CameraReceiver) {
                wrapper.getBroadcastReceiver().onReceive(activity, new Intent(Intent.ACTION_SCREEN_OFF));
            }
        }
        assertTrue(activity.isFinishing());
    }
}
