/* Stand-in for the Scanbot SDK's camera utilities (outside code, not served by any registry). */
package net.syvodor.snap.util.snap;

import android.hardware.Camera;

import java.util.List;

public class Utils {

    /**
     * True when the camera can keep its light on (torch mode), which is how the camera view uses
     * the flash; false for null parameters (no camera open).
     */
    public static boolean isFlashSupported(Camera.Parameters params) {
        if (params == null) {
            return false;
        }
        List<String> flashModes = params.getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }
}
