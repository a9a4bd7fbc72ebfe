/*
 * Listener pair for a picture capture finishing or being cancelled.
 */
package net.syvodor.snap.camera;

interface TakePictureCallback {

    /**
     * No-op instance; both methods do nothing.
     */
    TakePictureCallback EMPTY = new TakePictureCallback() {
        @Override
        public final void onPictureTaken() {

        }

        @Override
        public final void onTakePictureCancelled() {

        }
    };

    void onPictureTaken();

    void onTakePictureCancelled();
}
