/* Stand-in for the CWAC-Camera library's PictureTransaction (outside code, not served by any
 * registry): the options of one picture request, read by the camera view that takes the picture. */
package com.commonsware.cwac.camera;

public class PictureTransaction {
    private final CameraHost host;
    private boolean needBitmap = false;
    private boolean needByteArray = true;
    private boolean singleShotMode = false;
    private String flashMode;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }

    public PictureTransaction needBitmap(boolean needBitmap) {
        this.needBitmap = needBitmap;
        return this;
    }

    public PictureTransaction needByteArray(boolean needByteArray) {
        this.needByteArray = needByteArray;
        return this;
    }

    /**
     * In single-shot mode the preview is not restarted after the picture; the caller restarts it.
     */
    public PictureTransaction useSingleShotMode(boolean singleShotMode) {
        this.singleShotMode = singleShotMode;
        return this;
    }

    /**
     * The flash mode applied for this picture; null keeps the camera's current mode.
     */
    public PictureTransaction flashMode(String flashMode) {
        this.flashMode = flashMode;
        return this;
    }

    public CameraHost getHost() {
        return host;
    }

    public boolean needsBitmap() {
        return needBitmap;
    }

    public boolean needsByteArray() {
        return needByteArray;
    }

    public boolean isSingleShotMode() {
        return singleShotMode;
    }

    public String getFlashMode() {
        return flashMode;
    }
}
