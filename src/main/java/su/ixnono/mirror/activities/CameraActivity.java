/*
 * Shows the front camera preview full screen as a mirror, over the lock screen, inside a frame of
 * touch strips that act as a light. onCreate sizes the strips from the display size and registers
 * a screen-off receiver. The surface callbacks open the camera, fit the preview wrapper to the
 * preview's aspect ratio and start the preview, and surfaceDestroyed releases it. Dragging along
 * the strips changes window brightness, and tapping the centre area toggles the camera torch,
 * which a Timer turns off after ten minutes. All listeners share the activity's hit rectangle and
 * previous-position fields, and camera is read by both touch and timer code on the main thread.
 */
package su.ixnono.mirror.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import su.ixnono.mirror.R;
import su.ixnono.mirror.receivers.CameraReceiver;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    private KeyguardManager.KeyguardLock kl;
    private KeyguardManager km;
    public static final String LOG_TAG = "CameraActivity";

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    Camera camera;
    View wrapper;

    private int screenWidth;
    private int screenHeight;

    /**
     * Last touch position, shared by all strip listeners. A previousX of -1 marks that the finger
     * left the view, so the next move inside only reseeds the position.
     */
    private int previousX;
    private int previousY;

    /**
     * Reused by every listener. Its left and top stay 0 and each event sets right and bottom to
     * the touched view's size, so contains() tests view-local coordinates.
     */
    private Rect hitRect = new Rect();

    /**
     * Holds the pending torch-off task. It is replaced whenever the torch is turned on and
     * cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * Torch state as set by this activity. It flips on a centre tap and is cleared when the torch
     * is switched off or the camera is released.
     */
    private boolean isLightOn = false;
    private int delayed = 1000;
    private Runnable runnable;
    private CameraReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate ");
        // Must come before setContentView, since window features can't be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        timer = new Timer();

        setContentView(R.layout.camera_layout);

        // Runs after setContentView because it looks up the strip views by id.
        setSizeViews();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Starts at full brightness, the value that strip drags then adjust up or down from.
        lp.screenBrightness = 1F;
        getWindow().setAttributes(lp);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        wrapper = findViewById(R.id.wrapper);
        surfaceHolder = surfaceView.getHolder();
        Log.i(LOG_TAG, "width " + surfaceView.getLayoutParams().width + " height " +
                surfaceView.getLayoutParams().height);

        surfaceHolder.addCallback(this);

        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Closes the mirror when the screen goes off
        receiver = new CameraReceiver();
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    private void setSizeViews() {

        Display display = getWindowManager().getDefaultDisplay();

        // getSize needs API 13, so older releases fall back to getWidth and getHeight.
        if (android.os.Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        Log.i(LOG_TAG, "screenWidth " + screenWidth + " screenHeight " + screenHeight);

        View lightTop = findViewById(R.id.lightTop);
        View lightBottom = findViewById(R.id.lightBottom);
        View lightLeft = findViewById(R.id.lightLeft);
        View lightRight = findViewById(R.id.lightRight);
        View flashlight = findViewById(R.id.flashlight);
        View wrapTouch = findViewById(R.id.wrapTouch);

        // Sizes are fractions of the screen width. On a 1080x1920 screen the top and bottom strips
        // are 864x108, the side strips 108x1704 (1920 minus 216) and the centre area 756x1596
        // (1920 minus 324), so the strips frame the centre.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lightTop.getLayoutParams();
        lp.width = (int) (screenWidth * 0.8);
        lp.height = (int) (screenWidth * 0.1);
        lightTop.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) lightBottom.getLayoutParams();
        lp.width = (int) (screenWidth * 0.8);
        lp.height = (int) (screenWidth * 0.1);
        lightBottom.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) lightLeft.getLayoutParams();
        lp.width = (int) (screenWidth * 0.1);
        lp.height = (int) (screenHeight - screenWidth * 0.2);
        lightLeft.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) lightRight.getLayoutParams();
        lp.width = (int) (screenWidth * 0.1);
        lp.height = (int) (screenHeight - screenWidth * 0.2);
        lightRight.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) flashlight.getLayoutParams();
        lp.width = (int) (screenWidth * 0.7);
        lp.height = (int) (screenHeight - screenWidth * 0.3);
        flashlight.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) wrapTouch.getLayoutParams();
        lp.width = screenWidth;
        lp.height = screenHeight;
        wrapTouch.setLayoutParams(lp);

        // Horizontal strips take sideways drags, vertical strips take up-down drags, and the
        // centre area toggles the torch.
        lightTop.setOnTouchListener(new LightTouchListener(LightTouchListener.TOUCH_TOP_BOTTOM));
        lightBottom.setOnTouchListener(new LightTouchListener(LightTouchListener.TOUCH_TOP_BOTTOM));
        lightLeft.setOnTouchListener(new LightTouchListener(LightTouchListener.TOUCH_LEFT_RIGHT));
        lightRight.setOnTouchListener(new LightTouchListener(LightTouchListener.TOUCH_LEFT_RIGHT));
        flashlight.setOnTouchListener(new LightTouchListener(LightTouchListener.TOUCH_CENTER));
    }

    /**
     * Tries every camera index and opens each front-facing one. An open that throws is ignored, so
     * null comes back when no front camera could be opened.
     */
    private Camera openFrontFacingCameraGingerbread() {
        Camera cam = null;
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    cam = Camera.open(camIdx);
                } catch (RuntimeException e) {
                }
            }
        }

        return cam;
    }

    /**
     * Restarts the preview on the current holder and does nothing until the surface exists. Any
     * exception from stopping or starting is dropped, so an idle preview or a failed restart
     * leaves the activity running.
     */
    public void refreshCamera() {
        if (surfaceHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        try {
            camera.stopPreview();
        } catch (Exception e) {
        }

        // start preview with new settings
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume ");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        try {

            // The front camera is preferred, and the default back camera is the fallback when no
            // front one opens.
            camera = openFrontFacingCameraGingerbread();

            if (camera == null) {
                camera = Camera.open();
            }

        } catch (RuntimeException e) {
            // A camera that can't be opened makes open throw, and the activity then stays without
            // a preview.
            System.err.println(e);
            return;
        }

        // Camera.open() gives null when there is no back camera either
        if (camera == null) {
            return;
        }

        // Aspect is preview width over height; for example, 1280x720 gives about 1.78.
        Camera.Size size = camera.getParameters().getPreviewSize();
        float aspect = (float) size.width / size.height;

        int previewSurfaceWidth = screenWidth;
        int previewSurfaceHeight = screenHeight;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) wrapper.getLayoutParams();

        // In portrait the preview is rotated 90 degrees, so the wrapper takes the full screen
        // height and a width of height over aspect: 1920 / 1.78 is about 1080. In landscape it
        // takes the full width and a height of width over aspect.
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {

            camera.setDisplayOrientation(90);
            lp.height = previewSurfaceHeight;
            lp.width = (int) (previewSurfaceHeight / aspect);
        } else {

            camera.setDisplayOrientation(0);
            lp.width = previewSurfaceWidth;
            lp.height = (int) (previewSurfaceWidth / aspect);

        }

        // screenWidth and screenHeight now hold the wrapper size, which the surface view below is
        // sized to. A later surfaceCreated starts from these values, not from the display size.
        screenWidth = lp.width;
        screenHeight = lp.height;
        wrapper.setLayoutParams(lp);

        android.widget.FrameLayout.LayoutParams flp = (android.widget.FrameLayout.LayoutParams)
                surfaceView.getLayoutParams();
        flp.width = screenWidth;
        flp.height = screenHeight;
        surfaceView.setLayoutParams(flp);


        try {
            // The preview starts only after the surface and layout are set. A failure is printed
            // and leaves the screen without a preview.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // Each size or format change restarts the preview on the same holder.
        refreshCamera();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released so it can be opened again on the next surfaceCreated. It is
        // nulled so the torch timer task sees it is gone, and its torch goes off with it.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            isLightOn = false;
        }
    }

    @Override
    public void onAttachedToWindow() {
        // The mask equals the flags, so these five bits are set and no others change. The window
        // shows over and dismisses the lock screen, turns the screen on and keeps it on, and hides
        // the status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy ");
        super.onDestroy();
        // Matches registerReceiver in onCreate. Cancelling the timer drops a pending torch-off
        // task so it can't run after the activity is gone.
        unregisterReceiver(receiver);
        timer.cancel();

        if (kl != null) {
            // The keyguard is restored only when a lock object is held.
            kl.reenableKeyguard();
        }
    }

    /**
     * Touch handler for one strip or the centre area, where flag picks which gesture it serves.
     */
    private class LightTouchListener implements View.OnTouchListener {

        public static final int TOUCH_CENTER = 0;
        public static final int TOUCH_LEFT_RIGHT = 1;
        public static final int TOUCH_TOP_BOTTOM = 2;

        private int flag;

        public LightTouchListener(int flag) {
            this.flag = flag;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            hitRect.right = v.getWidth();
            hitRect.bottom = v.getHeight();

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Down records the start point, so the first move measures from it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                previousX = x;
                previousY = y;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                // Leaving the view marks the position invalid with -1, and coming back in reseeds
                // it, so a drag that goes out and back in doesn't jump the brightness.
                if (!hitRect.contains(x, y)) {
                    previousX = -1;
                } else {

                    if (previousX == -1) {
                        previousX = x;
                        previousY = y;
                    } else {

                        // Side strips: moving down lowers brightness by dy/200, so 40 px down
                        // drops it by 0.2. The result is capped at 1, and values at or below
                        // 0.0001 become 0.01 so the level stays above zero.
                        if (flag == LightTouchListener.TOUCH_LEFT_RIGHT) {
                            int dy = y - previousY;

                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.screenBrightness -= (dy / 200F);

                            if (lp.screenBrightness > 1) {
                                lp.screenBrightness = 1;
                            } else if (lp.screenBrightness <= 0.0001) {
                                lp.screenBrightness = 0.01F;
                            }

                            getWindow().setAttributes(lp);

                            // The position moves forward on every step, so the next change is
                            // relative to this one.
                            previousY = y;
                            previousX = x;
                        } else if (flag == LightTouchListener.TOUCH_TOP_BOTTOM) {

                            // Top and bottom strips: moving right raises brightness by dx/200, so
                            // 100 px right adds 0.5, with the same limits.
                            int dx = x - previousX;

                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.screenBrightness += (dx / 200F);

                            if (lp.screenBrightness > 1) {
                                lp.screenBrightness = 1;
                            } else if (lp.screenBrightness <= 0.0001) {
                                lp.screenBrightness = 0.01F;
                            }

                            getWindow().setAttributes(lp);

                            previousY = y;
                            previousX = x;
                        }

                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The torch toggles only when the finger is lifted inside the centre area and a
                // camera is open.
                if (flag == LightTouchListener.TOUCH_CENTER && hitRect.contains(x, y) && camera != null) {

                    Camera.Parameters param = camera.getParameters();
                    List<String> flashModes = param.getSupportedFlashModes();

                    // A null list, or one without torch mode, means the open camera has no torch,
                    // so the tap is ignored.
                    if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {

                        if (!isLightOn) {
                            param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(param);

                            // turns the torch off automatically after ten minutes
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    // On the main thread, where surfaceDestroyed releases it
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (camera == null) {
                                                isLightOn = false;
                                                return;
                                            }
                                            Camera.Parameters param = camera.getParameters();
                                            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                            camera.setParameters(param);
                                            isLightOn = false;
                                        }
                                    });
                                }
                            };
                            // A cancelled Timer can't schedule again, so a fresh one is made, and
                            // cancelling first also drops any earlier off task. The delay 10 * 60
                            // * 1000 is 600000 ms.
                            timer.cancel();
                            timer = new Timer();
                            timer.schedule(task, 10 * 60 * 1000);

                            isLightOn = true;
                        } else {
                            // Turning the torch off by tap leaves the scheduled task in place, and
                            // that task later sets OFF again on whichever camera is open.
                            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(param);
                            isLightOn = false;
                        }

                    }
                }
            }

            // Returning true consumes every event, so the move and up events of the gesture keep
            // arriving here.
            return true;
        }
    }

}
