/* Stand-in for the Scanbot SDK's Line2D (outside code, not served by any registry):
   a line segment found by ContourDetector, in normalized (0..1) image coordinates. */
package net.syvodor.snap.lib.detector;

import android.graphics.PointF;

public class Line2D {

    private final PointF start;
    private final PointF end;

    public Line2D(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    public PointF getStart() {
        return start;
    }

    public PointF getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "Line2D{" + start + " -> " + end + "}";
    }
}
