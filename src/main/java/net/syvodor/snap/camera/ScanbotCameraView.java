package net.syvodor.snap.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.commonsware.cwac.camera.PictureTransaction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.syvodor.snap.ScanbotSDKInitializer;
import net.syvodor.snap.util.log.Logger;
import net.syvodor.snap.util.log.LoggerProvider;
import net.syvodor.snap.util.snap.Utils;
import net.syvodor.snap.util.thread.ExecutionUtils;

/**
 * Camera view for Scanbot SDK.
 * Use this view to display the camera preview and to take pictures with the camera.
 */
public class ScanbotCameraView extends FrameLayout {

    private CameraView cameraView;
    private a cameraHost;

    /**
     * Gate for every camera operation below; it turns true only in onResume and only while the
     * license is active.
     */
    private boolean resumed = false;
    private State state = State.IDLE;
    /**
     * Insertion-ordered sets: listeners are notified in registration order, and adding the same
     * listener twice has no effect.
     */
    private final Set<CameraStateCallback> stateCallbacks = new LinkedHashSet<CameraStateCallback>();
    private final Set<TakePictureCallback> takePictureCallbacks = new LinkedHashSet<TakePictureCallback>();
    private final Logger logger = LoggerProvider.getLogger();

    public ScanbotCameraView(Context context) {
        super(context);
        initView(context);
    }

    public ScanbotCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Throws before any camera object exists, so construction fails outright when the SDK is not
     * initialized or the license is inactive.
     */
    private void initView(Context context) {
        if (!ScanbotSDKInitializer.isInitialized()) {
            throw new IllegalStateException("Scanbot SDK is not initialized. Please use ScanbotSDKInitializer.class for the first SDK initialization.");
        }
        if (!net.syvodor.snap.c.c.a(context).isLicenseActive()) {
            throw new RuntimeException("ScanbotSDK: ERROR - ScanbotSDK license is not valid or expired.");
        }
        cameraView = new CameraView(context);
        cameraHost = new a(context);
        cameraView.setCameraHost(cameraHost);
        cameraView.a(new AutofocusHandler());
        // Index 0 keeps the camera view as the first child; onLayout treats every child from index
        // 1 on as an overlay.
        addView(cameraView, 0);
    }

    /**
     * Only a pending shot proceeds once focus completes; in any other state, such as a plain
     * autoFocus() call, the state returns to IDLE and picture listeners get
     * onTakePictureCancelled.
     */
    private final class AutofocusHandler implements CameraView.AutofocusCallback {

        @Override
        public final void onAutoFocusCompleted() {
            logger.logMethod();
            if (state == State.PENDING_SHOOT) {
                performSnapping();
            } else {
                state = State.IDLE;
                notifyTakePictureCancelled();
            }
        }
    }

    /**
     * IDLE -> PENDING_SHOOT (waiting for auto-focus) -> SHOOTING (picture requested); every reset
     * goes back to IDLE.
     */
    private enum State {
        IDLE, PENDING_SHOOT, SHOOTING
    }

    private int lastMeasuredWidth;
    private int lastMeasuredHeight;

    /**
     * The stored size starts at 0 and is replaced only when a new measure is larger in either
     * dimension, so the view keeps its size when later specs are smaller. For example, with
     * 1080x1920 stored, a 1080x1000 spec still measures 1080x1920.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        logger.logMethod();
        int width = resolveSize(lastMeasuredWidth, widthMeasureSpec);
        int height = resolveSize(lastMeasuredHeight, heightMeasureSpec);

        // Both dimensions are replaced together: with 1080x1920 stored, a 1920x1080 measure stores
        // 1920x1080.
        if (lastMeasuredWidth < width || lastMeasuredHeight < height) {
            lastMeasuredWidth = width;
            lastMeasuredHeight = height;
        }

        // Keeps the parent's measure mode and swaps in the remembered size.
        int newWidthSpec = MeasureSpec.makeMeasureSpec(lastMeasuredWidth, MeasureSpec.getMode(widthMeasureSpec));
        int newHeightSpec = MeasureSpec.makeMeasureSpec(lastMeasuredHeight, MeasureSpec.getMode(heightMeasureSpec));
        super.onMeasure(newWidthSpec, newHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        logger.logMethod();
        super.onLayout(changed, left, top, right, bottom);

        // The preview surface is the camera view's first child; until it exists, overlays keep
        // FrameLayout's layout.
        final View previewSurface = cameraView.getChildAt(0);
        if (previewSurface == null) return;

        /** measure children using preview's dimensions */
        final int childCount = this.getChildCount();
        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(previewSurface.getWidth(), MeasureSpec.AT_MOST);
        final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(previewSurface.getHeight(), MeasureSpec.AT_MOST);
        // Starts at 1 to skip the camera view, so overlays are capped at the preview size and
        // placed on the preview bounds rather than on the whole view.
        for (int i = 1; i < childCount; i++) {
            final View widget = this.getChildAt(i);
            widget.measure(widthMeasureSpec, heightMeasureSpec);
            widget.layout(previewSurface.getLeft(), previewSurface.getTop(), previewSurface.getRight(), previewSurface.getBottom());
        }
    }

    /**
     * Returns the {@link PreviewBuffer}
     */
    public PreviewBuffer getPreviewBuffer() {
        return cameraView.b();
    }

    /**
     * Call this method in your Activity/Fragment's onResume() life-cycle callback.
     * This method resumes Camera Preview.
     */
    public void onResume() {
        // Must be called on the main thread; a repeated call while resumed does nothing.
        ExecutionUtils.ensureMainThread();
        logger.logMethod();
        if (resumed) return;

        // With an inactive license, the preview is still resumed and listeners notified, but
        // resumed stays false, so the camera operations below do nothing.
        resumed = net.syvodor.snap.c.c.a(getContext()).isLicenseActive();
        // Drops any pending or running shot without notifying picture listeners.
        state = State.IDLE;
        cameraView.onResume();
        notifyResumedState();
    }

    /**
     * Call this method in your Activity/Fragment's onPause() life-cycle callback.
     * This method stops Camera Preview.
     */
    public void onPause() {
        ExecutionUtils.ensureMainThread();
        logger.logMethod();
        // Ignored unless resumed, so unbalanced pause calls do nothing.
        if (!resumed) return;

        resumed = false;
        state = State.IDLE;
        cameraView.onPause();
        notifyPausedState();
    }


    private void notifyResumedState() {
        for (CameraStateCallback callback : stateCallbacks) {
            callback.onResumed();
        }
    }


    private void notifyPausedState() {
        for (CameraStateCallback callback : stateCallbacks) {
            callback.onPaused();
        }
    }


    private void notifyTakePictureCancelled() {
        for (TakePictureCallback callback : takePictureCallbacks) {
            callback.onTakePictureCancelled();
        }
    }

    /**
     * Starts Camera Preview.
     */
    public void startPreview() {
        logger.logMethod();
        if (!resumed) return;

        state = State.IDLE;
        cameraView.startPreview();
    }

    /**
     * Stops Camera Preview.
     */
    public void stopPreview() {
        logger.logMethod();
        if (!resumed) return;

        state = State.IDLE;
        cameraView.stopPreview();
    }

    /**
     * Takes a picture with the camera. If autoFocus is true, beforehand an auto-focus
     * will be performed. Results will be passed to the registered {@link PictureCallback}s.
     *
     * @param autoFocus <code>true</code>, if auto focus should be performed before taking a picture
     */
    public void takePicture(final boolean autoFocus) {
        logger.logMethod();
        // A pending or running shot is cancelled first. When paused, the call stops here; when
        // resumed, a new shot starts at once.
        if (state != State.IDLE) {
            state = State.IDLE;
            notifyTakePictureCancelled();
        }
        if (!resumed) return;

        // With auto-focus, the shot is taken later by AutofocusHandler.
        if (autoFocus) {
            state = State.PENDING_SHOOT;
            autoFocus();
        } else {
            performSnapping();
        }
    }

    /**
     * SHOOTING is set before the request, so a focus completion arriving during the shot cancels
     * it instead of shooting twice.
     */
    private void performSnapping() {
        state = State.SHOOTING;
        try {
            final Camera.Parameters params = cameraView.getCameraParameters();
            // Requests the JPEG byte array only, in single-shot mode.
            PictureTransaction pictureTransaction = new PictureTransaction(cameraHost)
                    .needBitmap(false)
                    .needByteArray(true)
                    .useSingleShotMode(true);
            // Parameters are null while no camera is open; the current flash mode is then not
            // copied into the transaction.
            if (params != null) {
                pictureTransaction = pictureTransaction
                        .flashMode(params.getFlashMode());
            }
            cameraView.takePicture(pictureTransaction);
        } catch (IllegalStateException e) {
            state = State.IDLE;
            notifyTakePictureCancelled();
        }
    }

    /**
     * Enables / disables flashlight.
     *
     * @param useFlash <code>true</code> to enable flashlight, <code>false</code> to disable
     */
    public void useFlash(boolean useFlash) {
        logger.logMethod();
        if (!resumed) return;

        Camera.Parameters params = cameraView.getCameraParameters();
        if (Utils.isFlashSupported(params)) {
            // Torch keeps the light on continuously rather than firing only at capture;
            // unsupported devices are left unchanged.
            cameraView.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /**
     * If enabled then by clicking/tapping on camera preview
     * the camera performs auto focus to the current viewport.
     */
    public void setAutoFocusOnTouch(final boolean enabled) {
        cameraView.a(enabled);
    }

    /**
     * Initiates an auto-focus.
     */
    public void autoFocus() {
        logger.logMethod();
        if (!resumed) return;

        cameraView.autoFocus();
    }

    /**
     * Initiates a continuous auto-focus.
     */
    public void continuousFocus() {
        logger.logMethod();
        if (!resumed) return;

        cameraView.a();
    }

    /**
     * Adds a {@link PictureCallback} to the list of callbacks,
     * which will be called after a picture was taken.
     */
    public void addPictureCallback(PictureCallback pictureCallback) {
        logger.logMethod();
        cameraView.a(pictureCallback);
    }

    /**
     * Removes a {@link PictureCallback} which has been registered with
     * {@link #addPictureCallback(PictureCallback)}
     */
    public void removePictureCallback(PictureCallback pictureCallback) {
        logger.logMethod();
        cameraView.b(pictureCallback);
    }

    /**
     * Adds a {@link CameraStateCallback}
     */
    void addCameraStateCallback(CameraStateCallback callback) {
        logger.logMethod();
        // Package-private; a duplicate registration is ignored.
        stateCallbacks.add(callback);
    }

    /**
     * Removes a {@link CameraStateCallback}
     */
    void removeCameraStateCallback(CameraStateCallback callback) {
        logger.logMethod();
        stateCallbacks.remove(callback);
    }

    /**
     * Adds a {@link TakePictureCallback}
     */
    void addTakePictureCallback(TakePictureCallback callback) {
        logger.logMethod();
        // Package-private; a duplicate registration is ignored.
        takePictureCallbacks.add(callback);
    }

    /**
     * Removes a {@link TakePictureCallback}
     */
    void removeTakePictureCallback(TakePictureCallback callback) {
        logger.logMethod();
        takePictureCallbacks.remove(callback);
    }

    /**
     * Sets a {@link CameraOpenCallback}
     */
    public void setCameraOpenCallback(CameraOpenCallback callback) {
        logger.logMethod();
        cameraView.a(callback);
    }

    /**
     * Returns the supported camera sizes for taken pictures
     */
    public List<Camera.Size> getSupportedPictureSizes() {
        logger.logMethod();
        final Camera.Parameters params = cameraView.getCameraParameters();
        // An empty list while no camera is open.
        if (params != null) {
            return params.getSupportedPictureSizes();
        }
        return Collections.emptyList();
    }

    /**
     * Returns the supported preview sizes, which are used to display the camera preview
     */
    public List<Camera.Size> getSupportedPreviewSizes() {
        logger.logMethod();
        final Camera.Parameters params = cameraView.getCameraParameters();
        if (params != null) {
            return params.getSupportedPreviewSizes();
        }
        return Collections.emptyList();
    }

    /**
     * Sets the picture size of the following pictures.
     *
     * @param size one of the supported picture sizes
     */
    public void setPictureSize(Camera.Size size) {
        logger.logMethod();
        // Stored in the host and also applied at once when a camera is open; size must be
        // non-null.
        cameraHost.a(size);
        final Camera.Parameters params = cameraView.getCameraParameters();
        if (params != null) {
            params.setPictureSize(size.width, size.height);
            cameraView.setCameraParameters(params);
        }
    }

    /**
     * Sets preview size, which is used to display the camera preview
     *
     * @param size one of the supported preview sizes
     */
    public void setPreviewSize(Camera.Size size) {
        logger.logMethod();
        // Stored in the host and also applied at once when a camera is open; size must be
        // non-null.
        cameraHost.b(size);
        final Camera.Parameters params = cameraView.getCameraParameters();
        if (params != null) {
            params.setPreviewSize(size.width, size.height);
            cameraView.setCameraParameters(params);
        }
    }

    /**
     * Enables / disables the sound of focusing action
     *
     * @param shouldBePlayed true, if the focusing sound should be played
     */
    public void setAutoFocusSound(final boolean shouldBePlayed) {
        logger.logMethod();
        cameraHost.a(shouldBePlayed);
    }

    /**
     * Enables / disables the shutter sound
     * (Works only on API >= 17)
     *
     * @param enabled true, if shutter sound should be played
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void setShutterSound(boolean enabled) {
        logger.logMethod();
        cameraView.b(enabled);
    }

    /**
     * Sets {@link CameraPreviewMode}
     */
    public void setPreviewMode(CameraPreviewMode cameraPreviewMode) {
        logger.logMethod();
        cameraHost.a(cameraPreviewMode);
    }

    /**
     * Locks up camera preview and output orientation to portrait
     */
    public void lockToPortrait() {
        logger.logMethod();
        cameraView.lockToPortrait();
    }

    /**
     * Locks up camera preview and output orientation to landscape
     */
    public void lockToLandscape() {
        logger.logMethod();
        cameraView.lockToLandscape();
    }

    /**
     * Unlocks locked orientation
     */
    public void unlockOrientation() {
        logger.logMethod();
        cameraView.unlockOrientation();
    }

}
