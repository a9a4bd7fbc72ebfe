/* Stand-in for the Scanbot SDK's PictureCallback (outside code, not served by any registry): receives
 * each picture the camera takes. */
package net.syvodor.snap.camera;

public interface PictureCallback {

    /**
     * @param image            the JPEG bytes as the camera delivered them
     * @param imageOrientation clockwise degrees (0, 90, 180, 270) to turn the image upright
     */
    void onPictureTaken(byte[] image, int imageOrientation);
}
