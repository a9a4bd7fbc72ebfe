package norravio.android.docscanner.data;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.syvodor.snap.entity.OptimizationType;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.entity.RotationType;

/**
 * A scanned page as stored in the database (table DS_PAGE, see {@link DSPageDao}). It keeps what
 * the SDK page needs to be rebuilt: the page id (which names the page directory), the original
 * image path, the rotation in degrees, the filter code and the polygon as "x,y;x,y;..." text.
 */
public class DSPage implements Parcelable {

    /**
     * The parameter key under which PageFactoryHelper puts the original image path.
     */
    public static final String KEY_ORIGINAL_PATH = "docscanner.key.ORIGINAL_PATH";

    private String id;
    private String path;
    private int rotationType;
    private int optimizationType;
    private String polygon;

    public DSPage(String id, String path, int rotationType, int optimizationType, String polygon) {
        this.id = id;
        this.path = path;
        this.rotationType = rotationType;
        this.optimizationType = optimizationType;
        this.polygon = polygon;
    }

    public DSPage() {
    }

    public DSPage(Page page) {
        this.id = page.getId();
        this.path = page.getParameters().getString(KEY_ORIGINAL_PATH);
        setRotationType(page.getRotationType());
        setOptimizationType(page.getOptimizationType());
        setPolygon(page.getPolygon());
    }

    protected DSPage(Parcel in) {
        id = in.readString();
        path = in.readString();
        rotationType = in.readInt();
        optimizationType = in.readInt();
        polygon = in.readString();
    }

    /**
     * A new SDK page built from the stored values; changes to it are not written back.
     */
    public Page getPage() {
        Page page = new Page(id);
        page.getParameters().putString(KEY_ORIGINAL_PATH, path);
        page.setRotationType(getRotationTypeEnum());
        page.setOptimizationType(getOptimizationTypeEnum());
        // No stored polygon gives the SDK's default (the whole image).
        page.setPolygon(polygon == null ? null : getPolygonF());
        return page;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Degrees, clockwise.
     */
    public int getRotationType() {
        return rotationType;
    }

    public void setRotationType(int rotationType) {
        this.rotationType = rotationType;
    }

    public RotationType getRotationTypeEnum() {
        return RotationType.getByDegrees(rotationType);
    }

    public void setRotationType(RotationType rotationType) {
        this.rotationType = rotationType == null ? 0 : rotationType.getDegrees();
    }

    /**
     * The filter code of {@link OptimizationType}.
     */
    public int getOptimizationType() {
        return optimizationType;
    }

    public void setOptimizationType(int optimizationType) {
        this.optimizationType = optimizationType;
    }

    public OptimizationType getOptimizationTypeEnum() {
        return OptimizationType.getByCode(optimizationType);
    }

    public void setOptimizationType(OptimizationType optimizationType) {
        this.optimizationType = optimizationType == null
                ? OptimizationType.NONE.getCode()
                : optimizationType.getCode();
    }

    /**
     * The polygon as stored: points "x,y" joined by ";", or null.
     */
    public String getPolygon() {
        return polygon;
    }

    public void setPolygon(String polygon) {
        this.polygon = polygon;
    }

    /**
     * A new list each call; empty when no polygon is stored.
     */
    public List<PointF> getPolygonF() {
        List<PointF> points = new ArrayList<>();
        if (polygon == null || polygon.isEmpty()) {
            return points;
        }
        for (String point : polygon.split(";")) {
            String[] xy = point.split(",");
            points.add(new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
        }
        return points;
    }

    public void setPolygon(List<PointF> polygon) {
        if (polygon == null) {
            this.polygon = null;
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (PointF point : polygon) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(Float.toString(point.x)).append(',').append(Float.toString(point.y));
        }
        this.polygon = sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(path);
        dest.writeInt(rotationType);
        dest.writeInt(optimizationType);
        dest.writeString(polygon);
    }

    public static final Creator<DSPage> CREATOR = new Creator<DSPage>() {
        @Override
        public DSPage createFromParcel(Parcel in) {
            return new DSPage(in);
        }

        @Override
        public DSPage[] newArray(int size) {
            return new DSPage[size];
        }
    };
}
