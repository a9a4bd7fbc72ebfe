/* Stand-in for the Scanbot SDK's camera host (outside code, not served by any registry; the SDK
 * ships it under the name "a"): keeps the picture and preview sizes, the focus sound and the preview
 * mode that the camera view applies. */
package net.syvodor.snap.camera;

import android.content.Context;
import android.hardware.Camera;

import com.commonsware.cwac.camera.CameraHost;

public class a implements CameraHost {
    private Camera.Size pictureSize;
    private Camera.Size previewSize;
    private boolean autoFocusSound = false;
    private CameraPreviewMode previewMode = CameraPreviewMode.FILL_IN;

    public a(Context context) {
    }

    /**
     * Sets the picture size; null lets the camera view pick the largest supported one.
     */
    public void a(Camera.Size size) {
        pictureSize = size;
    }

    /**
     * Sets the preview size; null keeps the camera's default.
     */
    public void b(Camera.Size size) {
        previewSize = size;
    }

    /**
     * Plays a sound when an auto-focus completes.
     */
    public void a(boolean autoFocusSound) {
        this.autoFocusSound = autoFocusSound;
    }

    public void a(CameraPreviewMode previewMode) {
        this.previewMode = previewMode;
    }

    Camera.Size getPictureSize() {
        return pictureSize;
    }

    Camera.Size getPreviewSize() {
        return previewSize;
    }

    boolean isAutoFocusSound() {
        return autoFocusSound;
    }

    CameraPreviewMode getPreviewMode() {
        return previewMode;
    }
}
