/* Stand-in for the Scanbot SDK's CameraPreviewMode (outside code, not served by any registry): how
 * the preview is fitted into the camera view. */
package net.syvodor.snap.camera;

public enum CameraPreviewMode {
    /**
     * The preview covers the whole view; what overflows is cut off.
     */
    FILL_IN,
    /**
     * The whole preview is shown inside the view, with empty bands where the aspect ratios differ.
     */
    FIT_IN
}
