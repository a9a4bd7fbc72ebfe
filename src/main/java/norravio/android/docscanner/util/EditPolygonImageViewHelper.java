/*
 * Supplies a default four-corner polygon that spans the whole unit square, returned as a new
 * mutable list on each call.
 */
package norravio.android.docscanner.util;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class EditPolygonImageViewHelper {
    public static List<PointF> getDefaultPolygon() {
        // Corners are added as top-left, top-right, bottom-right, bottom-left when y grows
        // downward, with 1 marking the far edge.
        return new ArrayList<PointF>() {
            {
                add(new PointF(0, 0));
                add(new PointF(1, 0));
                add(new PointF(1, 1));
                add(new PointF(0, 1));
            }
        };
    }
}
