package norravio.android.docscanner.task;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * What is done to a page image: crop to the polygon, apply the filter code, then rotate by the
 * degrees. Used as part of image cache keys, so equals, hashCode and toString cover every field.
 */
public class Ops {

    public int degrees;
    public int imageFilter;
    public List<PointF> polygon;

    /**
     * No rotation, no filter, no polygon (the image as it is).
     */
    public Ops() {
        this(0, 0, new ArrayList<PointF>());
    }

    public Ops(int degrees, int imageFilter, List<PointF> polygon) {
        this.degrees = degrees;
        this.imageFilter = imageFilter;
        this.polygon = polygon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Ops ops = (Ops) o;

        if (degrees != ops.degrees) return false;
        if (imageFilter != ops.imageFilter) return false;
        return polygon != null ? polygon.equals(ops.polygon) : ops.polygon == null;
    }

    @Override
    public int hashCode() {
        int result = degrees;
        result = 31 * result + imageFilter;
        result = 31 * result + (polygon != null ? polygon.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Ops{" +
                "degrees=" + degrees +
                ", imageFilter=" + imageFilter +
                ", polygon=" + polygon +
                '}';
    }
}
