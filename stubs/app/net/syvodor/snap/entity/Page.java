/* Stand-in for the Scanbot SDK's Page entity (outside code, not served by any registry):
   a scanned page known by its id; its image files live in the page directory given by
   PageStoreStrategy. The polygon is in normalized (0..1) coordinates of the original image. */
package net.syvodor.snap.entity;

import android.graphics.PointF;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Page {

    private final String id;
    private final Bundle parameters = new Bundle();
    private List<PointF> polygon = fullPolygon();
    private OptimizationType optimizationType = OptimizationType.NONE;
    private RotationType rotationType = RotationType.ROTATION_0;

    /**
     * A new page with a new id.
     */
    public Page() {
        this(UUID.randomUUID().toString());
    }

    /**
     * The page already stored under this id.
     */
    public Page(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        }
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public List<PointF> getPolygon() {
        return polygon;
    }

    /**
     * Null sets the whole image.
     */
    public void setPolygon(List<PointF> polygon) {
        this.polygon = polygon != null ? polygon : fullPolygon();
    }

    public OptimizationType getOptimizationType() {
        return optimizationType;
    }

    public void setOptimizationType(OptimizationType optimizationType) {
        this.optimizationType = optimizationType != null ? optimizationType : OptimizationType.NONE;
    }

    public RotationType getRotationType() {
        return rotationType;
    }

    public void setRotationType(RotationType rotationType) {
        this.rotationType = rotationType != null ? rotationType : RotationType.ROTATION_0;
    }

    private static List<PointF> fullPolygon() {
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(0, 0));
        points.add(new PointF(1, 0));
        points.add(new PointF(1, 1));
        points.add(new PointF(0, 1));
        return points;
    }

    public enum ImageType {
        ORIGINAL("original.jpg"),
        PREVIEW("preview.jpg");

        private final String fileName;

        ImageType(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
