/* Stand-in for the Scanbot SDK's ContourDetector (outside code, not served by any registry):
   finds a document by thresholding the image against its border colour and taking the extreme
   corners of the foreground; crops an image to a polygon (perspective) and applies the
   OptimizationType filters. Polygons are in normalized (0..1) coordinates, ordered top-left,
   top-right, bottom-right, bottom-left. */
package net.syvodor.snap.lib.detector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import net.syvodor.snap.entity.OptimizationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContourDetector {

    /** Detection runs on a copy whose longer side is at most this many pixels. */
    private static final int WORK_SIZE = 300;
    /** Colour distance (0..255) below which a pixel always counts as background. */
    private static final int MIN_CONTRAST = 24;
    private static final float MIN_AREA = 0.01f;
    private static final float SMALL_AREA = 0.15f;
    private static final float MAX_ANGLE_ERROR = 25f;
    private static final float MAX_ASPECT_RATIO = 5f;

    private List<PointF> polygon = fullPolygon();
    private List<Line2D> horizontalLines = new ArrayList<>();
    private List<Line2D> verticalLines = new ArrayList<>();

    /**
     * Detects the document in the image. On ERROR_NOTHING_DETECTED the polygon is the whole image
     * and there are no lines.
     */
    public DetectionResult detect(Bitmap image) {
        polygon = fullPolygon();
        horizontalLines = new ArrayList<>();
        verticalLines = new ArrayList<>();
        if (image == null || image.getWidth() < 3 || image.getHeight() < 3) {
            return DetectionResult.ERROR_NOTHING_DETECTED;
        }

        float scale = Math.min(1f, (float) WORK_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(3, Math.round(image.getWidth() * scale));
        int h = Math.max(3, Math.round(image.getHeight() * scale));
        Bitmap small = (w == image.getWidth() && h == image.getHeight())
                ? image : Bitmap.createScaledBitmap(image, w, h, true);
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        if (small != image) {
            small.recycle();
        }

        // Background colour: the average of the outermost ring of pixels.
        long sr = 0, sg = 0, sb = 0;
        int n = 0;
        for (int x = 0; x < w; x++) {
            for (int y : new int[]{0, h - 1}) {
                int c = px[y * w + x];
                sr += (c >> 16) & 0xff;
                sg += (c >> 8) & 0xff;
                sb += c & 0xff;
                n++;
            }
        }
        for (int y = 1; y < h - 1; y++) {
            for (int x : new int[]{0, w - 1}) {
                int c = px[y * w + x];
                sr += (c >> 16) & 0xff;
                sg += (c >> 8) & 0xff;
                sb += c & 0xff;
                n++;
            }
        }
        int bgR = (int) (sr / n), bgG = (int) (sg / n), bgB = (int) (sb / n);

        // Distance of each pixel from the background colour, thresholded by Otsu's method.
        int[] dist = new int[w * h];
        int[] hist = new int[256];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int d = (Math.abs(((c >> 16) & 0xff) - bgR) + Math.abs(((c >> 8) & 0xff) - bgG) + Math.abs((c & 0xff) - bgB)) / 3;
            dist[i] = d;
            hist[d]++;
        }
        int threshold = Math.max(MIN_CONTRAST, otsu(hist, px.length));

        // Foreground pixels, keeping only those with at least 5 foreground neighbours of 8 so
        // that specks do not stretch the corners.
        int count = 0;
        int tlX = 0, tlY = 0, trX = 0, trY = 0, brX = 0, brY = 0, blX = 0, blY = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (dist[y * w + x] <= threshold) continue;
                int neighbours = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if ((dx != 0 || dy != 0) && nx >= 0 && ny >= 0 && nx < w && ny < h
                                && dist[ny * w + nx] > threshold) {
                            neighbours++;
                        }
                    }
                }
                if (neighbours < 5) continue;
                if (count == 0) {
                    tlX = trX = brX = blX = x;
                    tlY = trY = brY = blY = y;
                } else {
                    if (x + y < tlX + tlY) { tlX = x; tlY = y; }
                    if (x - y > trX - trY) { trX = x; trY = y; }
                    if (x + y > brX + brY) { brX = x; brY = y; }
                    if (y - x > blY - blX) { blX = x; blY = y; }
                }
                count++;
            }
        }
        if (count < px.length / 100) {
            return DetectionResult.ERROR_NOTHING_DETECTED;
        }

        float fw = w - 1, fh = h - 1;
        PointF tl = new PointF(tlX / fw, tlY / fh);
        PointF tr = new PointF(trX / fw, trY / fh);
        PointF br = new PointF(brX / fw, brY / fh);
        PointF bl = new PointF(blX / fw, blY / fh);
        List<PointF> found = new ArrayList<>(Arrays.asList(tl, tr, br, bl));

        float area = area(found);
        if (area < MIN_AREA) {
            return DetectionResult.ERROR_NOTHING_DETECTED;
        }
        polygon = found;
        horizontalLines.add(new Line2D(new PointF(tl.x, tl.y), new PointF(tr.x, tr.y)));
        horizontalLines.add(new Line2D(new PointF(bl.x, bl.y), new PointF(br.x, br.y)));
        verticalLines.add(new Line2D(new PointF(tl.x, tl.y), new PointF(bl.x, bl.y)));
        verticalLines.add(new Line2D(new PointF(tr.x, tr.y), new PointF(br.x, br.y)));

        if (area < SMALL_AREA) {
            return DetectionResult.OK_BUT_TOO_SMALL;
        }
        // Angles and sides are measured in pixels, not in normalized units.
        float[] p = new float[8];
        for (int i = 0; i < 4; i++) {
            p[2 * i] = found.get(i).x * w;
            p[2 * i + 1] = found.get(i).y * h;
        }
        for (int i = 0; i < 4; i++) {
            int prev = (i + 3) % 4, next = (i + 1) % 4;
            double toPrev = Math.atan2(p[2 * prev + 1] - p[2 * i + 1], p[2 * prev] - p[2 * i]);
            double toNext = Math.atan2(p[2 * next + 1] - p[2 * i + 1], p[2 * next] - p[2 * i]);
            double angle = Math.abs(Math.toDegrees(toPrev - toNext)) % 360;
            if (angle > 180) angle = 360 - angle;
            if (Math.abs(angle - 90) > MAX_ANGLE_ERROR) {
                return DetectionResult.OK_BUT_BAD_ANGLES;
            }
        }
        float width = (distance(p, 0, 1) + distance(p, 3, 2)) / 2;
        float height = (distance(p, 0, 3) + distance(p, 1, 2)) / 2;
        if (Math.max(width, height) > MAX_ASPECT_RATIO * Math.max(1f, Math.min(width, height))) {
            return DetectionResult.OK_BUT_BAD_ASPECT_RATIO;
        }
        return DetectionResult.OK;
    }

    /**
     * The polygon of the last detect call (the whole image before any call or when nothing was
     * found).
     */
    public List<PointF> getPolygonF() {
        return polygon;
    }

    /** The top and bottom edges found by the last detect call. */
    public List<Line2D> getHorizontalLines() {
        return horizontalLines;
    }

    /** The left and right edges found by the last detect call. */
    public List<Line2D> getVerticalLines() {
        return verticalLines;
    }

    /**
     * Decodes the file and returns a new bitmap cropped to the polygon and filtered; null when
     * the file cannot be decoded.
     */
    public Bitmap processImageF(String imagePath, List<PointF> polygon, int filterCode) {
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        if (image == null) {
            return null;
        }
        Bitmap result = processImageF(image, polygon, filterCode);
        image.recycle();
        return result;
    }

    /**
     * Returns a new bitmap: the part of the image inside the polygon, straightened to a rectangle,
     * with the filter of the OptimizationType code applied. A null polygon or one without four
     * points means the whole image. The given bitmap is left as it is.
     */
    public Bitmap processImageF(Bitmap image, List<PointF> polygon, int filterCode) {
        if (image == null) {
            return null;
        }
        int w = image.getWidth(), h = image.getHeight();
        float[] src = new float[8];
        List<PointF> corners = polygon != null && polygon.size() == 4 ? orderCorners(polygon, w, h) : null;
        if (corners == null) {
            src = new float[]{0, 0, w, 0, w, h, 0, h};
        } else {
            for (int i = 0; i < 4; i++) {
                src[2 * i] = clamp(corners.get(i).x, 0, 1) * w;
                src[2 * i + 1] = clamp(corners.get(i).y, 0, 1) * h;
            }
        }

        int outW = Math.max(1, Math.round(Math.max(distance(src, 0, 1), distance(src, 3, 2))));
        int outH = Math.max(1, Math.round(Math.max(distance(src, 0, 3), distance(src, 1, 2))));
        float[] dst = {0, 0, outW, 0, outW, outH, 0, outH};
        Matrix matrix = new Matrix();
        if (!matrix.setPolyToPoly(src, 0, dst, 0, 4)) {
            // Degenerate polygon: fall back to its bounding box.
            float left = Math.min(Math.min(src[0], src[2]), Math.min(src[4], src[6]));
            float top = Math.min(Math.min(src[1], src[3]), Math.min(src[5], src[7]));
            float right = Math.max(Math.max(src[0], src[2]), Math.max(src[4], src[6]));
            float bottom = Math.max(Math.max(src[1], src[3]), Math.max(src[5], src[7]));
            outW = Math.max(1, Math.round(right - left));
            outH = Math.max(1, Math.round(bottom - top));
            matrix.reset();
            matrix.setTranslate(-left, -top);
        }

        OptimizationType type = OptimizationType.getByCode(filterCode);
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        ColorMatrix colorMatrix = colorMatrix(type);
        if (colorMatrix != null) {
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(image, matrix, paint);

        if (type == OptimizationType.BLACK_AND_WHITE) {
            binarize(out);
        }
        return out;
    }

    private static ColorMatrix colorMatrix(OptimizationType type) {
        ColorMatrix cm = new ColorMatrix();
        switch (type) {
            case GRAYSCALE:
            case BLACK_AND_WHITE:
                cm.setSaturation(0f);
                return cm;
            case COLOR_ENHANCED:
                cm.setSaturation(1.3f);
                cm.postConcat(contrast(1.2f, 0f));
                return cm;
            case COLOR_DOCUMENT:
                cm.setSaturation(1.1f);
                cm.postConcat(contrast(1.5f, 25f));
                return cm;
            default:
                return null;
        }
    }

    /** Scales every colour channel around mid-grey by c, then adds brightness b. */
    private static ColorMatrix contrast(float c, float b) {
        float t = 128f * (1f - c) + b;
        return new ColorMatrix(new float[]{
                c, 0, 0, 0, t,
                0, c, 0, 0, t,
                0, 0, c, 0, t,
                0, 0, 0, 1, 0});
    }

    /** Black or white per pixel, by Otsu's threshold over the (already grey) image. */
    private static void binarize(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] row = new int[w];
        int[] hist = new int[256];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                hist[luminance(row[x])]++;
            }
        }
        int threshold = otsu(hist, w * h);
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                row[x] = luminance(row[x]) > threshold ? Color.WHITE : Color.BLACK;
            }
            bitmap.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    private static int luminance(int c) {
        return (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
    }

    /** Otsu's threshold of a 256-bin histogram: values above it are the upper class. */
    private static int otsu(int[] hist, int total) {
        long sum = 0;
        for (int i = 0; i < 256; i++) {
            sum += (long) i * hist[i];
        }
        long sumB = 0;
        long wB = 0;
        double best = -1;
        int threshold = 0;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0) continue;
            long wF = total - wB;
            if (wF == 0) break;
            sumB += (long) t * hist[t];
            double mB = (double) sumB / wB;
            double mF = (double) (sum - sumB) / wF;
            double between = (double) wB * wF * (mB - mF) * (mB - mF);
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }

    /**
     * The four points in pixels ordered clockwise around their centre, starting at the top-left
     * one (smallest x + y); returned in normalized units.
     */
    private static List<PointF> orderCorners(List<PointF> points, final int w, final int h) {
        float cx = 0, cy = 0;
        for (PointF p : points) {
            cx += p.x * w / 4f;
            cy += p.y * h / 4f;
        }
        final float centerX = cx, centerY = cy;
        List<PointF> sorted = new ArrayList<>(points);
        Collections.sort(sorted, new Comparator<PointF>() {
            @Override
            public int compare(PointF a, PointF b) {
                return Double.compare(Math.atan2(a.y * h - centerY, a.x * w - centerX),
                        Math.atan2(b.y * h - centerY, b.x * w - centerX));
            }
        });
        int first = 0;
        for (int i = 1; i < 4; i++) {
            if (sorted.get(i).x * w + sorted.get(i).y * h < sorted.get(first).x * w + sorted.get(first).y * h) {
                first = i;
            }
        }
        List<PointF> ordered = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ordered.add(sorted.get((first + i) % 4));
        }
        return ordered;
    }

    /** Area of a quadrilateral in normalized units (the share of the image it covers). */
    private static float area(List<PointF> q) {
        float s = 0;
        for (int i = 0; i < q.size(); i++) {
            PointF a = q.get(i), b = q.get((i + 1) % q.size());
            s += a.x * b.y - b.x * a.y;
        }
        return Math.abs(s) / 2f;
    }

    private static float distance(float[] p, int i, int j) {
        return (float) Math.hypot(p[2 * i] - p[2 * j], p[2 * i + 1] - p[2 * j + 1]);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static List<PointF> fullPolygon() {
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(0, 0));
        points.add(new PointF(1, 0));
        points.add(new PointF(1, 1));
        points.add(new PointF(0, 1));
        return points;
    }
}
