/* Stand-in for the Scanbot SDK's CameraView (outside code, not served by any registry): a plain
 * camera preview over android.hardware.Camera. It opens the back camera on resume and releases it on
 * pause, shows the preview in a SurfaceView (its first child), takes pictures and hands the JPEG
 * bytes to the picture callbacks, and sets flash and focus through the camera parameters. The
 * obfuscated method names (a, b) are the ones the SDK's ScanbotCameraView calls. */
package net.syvodor.snap.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.commonsware.cwac.camera.PictureTransaction;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout implements SurfaceHolder.Callback {

    /**
     * Told when an auto-focus request has finished, whether it succeeded or not.
     */
    public interface AutofocusCallback {
        void onAutoFocusCompleted();
    }

    private final SurfaceView surfaceView;
    private final PreviewBuffer previewBuffer = new PreviewBuffer();
    private final List<PictureCallback> pictureCallbacks = new CopyOnWriteArrayList<PictureCallback>();
    private a host;
    private AutofocusCallback autofocusCallback;
    private CameraOpenCallback cameraOpenCallback;

    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private Camera.Size previewSize;
    private boolean surfaceReady = false;
    private boolean previewing = false;
    private boolean autoFocusOnTouch = false;
    private boolean shutterSound = true;
    /**
     * Display rotation in degrees the orientation is locked to, or -1 when it follows the display.
     */
    private int lockedDegrees = -1;
    private int surfaceWidth;
    private int surfaceHeight;

    public CameraView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
    }

    public void setCameraHost(a host) {
        this.host = host;
    }

    public void a(AutofocusCallback callback) {
        autofocusCallback = callback;
    }

    public PreviewBuffer b() {
        return previewBuffer;
    }

    public void a(PictureCallback callback) {
        if (!pictureCallbacks.contains(callback)) {
            pictureCallbacks.add(callback);
        }
    }

    public void b(PictureCallback callback) {
        pictureCallbacks.remove(callback);
    }

    public void a(CameraOpenCallback callback) {
        cameraOpenCallback = callback;
    }

    /**
     * Opens the back camera (or the default one) and starts the preview once the surface exists.
     * A camera that cannot be opened (in use, no permission) leaves the view without a camera.
     */
    public void onResume() {
        if (camera != null) {
            return;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        try {
            camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            return;
        }
        cameraInfo = cameraId >= 0 ? info : null;

        Camera.Parameters params = camera.getParameters();
        Camera.Size pictureSize = host != null ? host.getPictureSize() : null;
        if (pictureSize == null) {
            pictureSize = largest(params.getSupportedPictureSizes());
        }
        if (pictureSize != null) {
            params.setPictureSize(pictureSize.width, pictureSize.height);
        }
        Camera.Size hostPreviewSize = host != null ? host.getPreviewSize() : null;
        if (hostPreviewSize != null) {
            params.setPreviewSize(hostPreviewSize.width, hostPreviewSize.height);
        }
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            // The camera keeps its own sizes.
        }
        camera.enableShutterSound(shutterSound);
        camera.setDisplayOrientation(cameraRotation());
        previewSize = camera.getParameters().getPreviewSize();
        requestLayout();

        if (surfaceReady) {
            startPreview();
        }
        if (cameraOpenCallback != null) {
            cameraOpenCallback.onCameraOpened();
        }
    }

    /**
     * Stops the preview and releases the camera for other apps.
     */
    public void onPause() {
        if (camera == null) {
            return;
        }
        stopPreview();
        camera.release();
        camera = null;
    }

    public void startPreview() {
        if (camera == null || !surfaceReady || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            previewing = true;
        } catch (IOException e) {
            previewing = false;
        } catch (RuntimeException e) {
            previewing = false;
        }
    }

    public void stopPreview() {
        if (camera == null || !previewing) {
            return;
        }
        camera.stopPreview();
        previewing = false;
    }

    /**
     * A copy of the open camera's parameters, or null while no camera is open.
     */
    public Camera.Parameters getCameraParameters() {
        return camera != null ? camera.getParameters() : null;
    }

    /**
     * Applies the parameters; a new preview size restarts a running preview, as the camera
     * requires.
     */
    public void setCameraParameters(Camera.Parameters params) {
        if (camera == null) {
            return;
        }
        Camera.Size newPreviewSize = params.getPreviewSize();
        boolean restart = previewing && previewSize != null && newPreviewSize != null
                && !previewSize.equals(newPreviewSize);
        if (restart) {
            stopPreview();
        }
        camera.setParameters(params);
        previewSize = camera.getParameters().getPreviewSize();
        if (restart) {
            startPreview();
        }
        requestLayout();
    }

    public void setFlashMode(String flashMode) {
        Camera.Parameters params = getCameraParameters();
        if (params == null) {
            return;
        }
        params.setFlashMode(flashMode);
        setCameraParameters(params);
    }

    /**
     * Takes a picture and hands the JPEG bytes with the image orientation to every picture
     * callback.
     *
     * @throws IllegalStateException when no camera is open or the preview is not running
     */
    public void takePicture(final PictureTransaction transaction) {
        if (camera == null || !previewing) {
            throw new IllegalStateException("The camera preview is not running");
        }
        String flashMode = transaction.getFlashMode();
        if (flashMode != null) {
            Camera.Parameters params = camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(flashMode) && !flashMode.equals(params.getFlashMode())) {
                params.setFlashMode(flashMode);
                camera.setParameters(params);
            }
        }
        final int imageOrientation = cameraRotation();
        // The camera stops the preview for the picture.
        previewing = false;
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    if (!transaction.isSingleShotMode()) {
                        startPreview();
                    }
                    if (transaction.needsByteArray()) {
                        for (PictureCallback callback : pictureCallbacks) {
                            callback.onPictureTaken(data, imageOrientation);
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            throw new IllegalStateException("The camera failed to take a picture", e);
        }
    }

    /**
     * Focuses once; the autofocus callback is told when done (at once when there is nothing to
     * focus), so a pending shot always goes on.
     */
    public void autoFocus() {
        if (camera == null) {
            notifyAutoFocusCompleted();
            return;
        }
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera c) {
                    if (host != null && host.isAutoFocusSound()) {
                        new MediaActionSound().play(MediaActionSound.FOCUS_COMPLETE);
                    }
                    notifyAutoFocusCompleted();
                }
            });
        } catch (RuntimeException e) {
            notifyAutoFocusCompleted();
        }
    }

    private void notifyAutoFocusCompleted() {
        if (autofocusCallback != null) {
            autofocusCallback.onAutoFocusCompleted();
        }
    }

    /**
     * Switches to continuous focus where the camera supports it.
     */
    public void a() {
        Camera.Parameters params = getCameraParameters();
        if (params == null) {
            return;
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            camera.cancelAutoFocus();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            setCameraParameters(params);
        }
    }

    /**
     * When enabled, lifting a finger from the preview starts an auto-focus.
     */
    public void a(boolean enabled) {
        autoFocusOnTouch = enabled;
    }

    /**
     * Enables / disables the shutter sound.
     */
    public void b(boolean enabled) {
        shutterSound = enabled;
        if (camera != null) {
            camera.enableShutterSound(enabled);
        }
    }

    public void lockToPortrait() {
        lockOrientation(0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void lockToLandscape() {
        lockOrientation(90, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void unlockOrientation() {
        lockOrientation(-1, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void lockOrientation(int degrees, int requestedOrientation) {
        lockedDegrees = degrees;
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(requestedOrientation);
        }
        if (camera != null) {
            camera.setDisplayOrientation(cameraRotation());
            requestLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!autoFocusOnTouch) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            autoFocus();
        }
        return true;
    }

    /**
     * The clockwise rotation of the display in degrees, or the locked one.
     */
    private int displayDegrees() {
        if (lockedDegrees >= 0) {
            return lockedDegrees;
        }
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Degrees the back camera's image is turned against the display: used both for the preview and
     * for the orientation handed out with each picture.
     */
    private int cameraRotation() {
        int sensorOrientation = cameraInfo != null ? cameraInfo.orientation : 0;
        return (sensorOrientation - displayDegrees() + 360) % 360;
    }

    private static Camera.Size largest(List<Camera.Size> sizes) {
        Camera.Size largest = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (largest == null || size.width * size.height > largest.width * largest.height) {
                    largest = size;
                }
            }
        }
        return largest;
    }

    /**
     * Sizes the preview surface to the preview's aspect ratio: covering the view (FILL_IN) or
     * inside it (FIT_IN).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        surfaceWidth = width;
        surfaceHeight = height;
        if (previewSize != null && width > 0 && height > 0) {
            int previewWidth = previewSize.width;
            int previewHeight = previewSize.height;
            if (cameraRotation() % 180 != 0) {
                previewWidth = previewSize.height;
                previewHeight = previewSize.width;
            }
            float scaleX = (float) width / previewWidth;
            float scaleY = (float) height / previewHeight;
            boolean fitIn = host != null && host.getPreviewMode() == CameraPreviewMode.FIT_IN;
            float scale = fitIn ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
            surfaceWidth = Math.round(previewWidth * scale);
            surfaceHeight = Math.round(previewHeight * scale);
        }
        surfaceView.measure(MeasureSpec.makeMeasureSpec(surfaceWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(surfaceHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = (right - left - surfaceWidth) / 2;
        int y = (bottom - top - surfaceHeight) / 2;
        surfaceView.layout(x, y, x + surfaceWidth, y + surfaceHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
        surfaceReady = false;
    }
}
