/* Stand-in for the Scanbot SDK's DetectionResult (outside code, not served by any registry):
   the outcome of ContourDetector.detect. The OK_BUT_* values still come with a polygon. */
package net.syvodor.snap.lib.detector;

public enum DetectionResult {
    OK,
    OK_BUT_BAD_ANGLES,
    OK_BUT_TOO_SMALL,
    OK_BUT_BAD_ASPECT_RATIO,
    ERROR_NOTHING_DETECTED
}
