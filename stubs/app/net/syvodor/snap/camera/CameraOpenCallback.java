/* Stand-in for the Scanbot SDK's CameraOpenCallback (outside code, not served by any registry):
 * told when the camera has been opened and its parameters can be read and changed. */
package net.syvodor.snap.camera;

public interface CameraOpenCallback {

    void onCameraOpened();
}
