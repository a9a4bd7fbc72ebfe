package net.syvodor.snap.camera;

/**
 * Callback for Camera state changes.
 */
interface CameraStateCallback {

    /**
     * No-op instance for callers that need a non-null callback.
     */
    CameraStateCallback EMPTY = new CameraStateCallback() {

        @Override
        public final void onResumed() {

        }

        @Override
        public final void onPaused() {

        }
    };

    /**
     * Is called when camera was resumed, the preview is now started.
     */
    void onResumed();

    /**
     * Is called when camera was paused, the preview has been stopped.
     */
    void onPaused();
}
