/* Stand-in for the Scanbot SDK's EditPolygonImageView (outside code, not served by any registry): an
 * ImageView that shows the page bitmap, draws the document polygon (corners in normalized 0..1 image
 * coordinates) over it together with the detected horizontal and vertical lines, and lets the user
 * drag the corners with a finger. */
package net.syvodor.snap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.syvodor.snap.lib.detector.Line2D;

public class EditPolygonImageView extends ImageView {
    private final List<PointF> polygon = new ArrayList<PointF>();
    private List<Line2D> horizontalLines = Collections.emptyList();
    private List<Line2D> verticalLines = Collections.emptyList();

    private final Paint polygonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float cornerRadius;
    private float touchRadius;

    /**
     * Index of the corner being dragged, or -1.
     */
    private int draggedCorner = -1;
    private MagnifierView magnifier;

    public EditPolygonImageView(Context context) {
        super(context);
        init();
    }

    public EditPolygonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditPolygonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        cornerRadius = 10 * density;
        touchRadius = 32 * density;

        polygonPaint.setStyle(Paint.Style.STROKE);
        polygonPaint.setStrokeWidth(2 * density);
        polygonPaint.setColor(Color.parseColor("#FF4CAF50"));

        cornerPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setColor(Color.parseColor("#C04CAF50"));

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1 * density);
        linePaint.setColor(Color.parseColor("#A0FFFFFF"));
    }

    /**
     * Shows these corners (normalized 0..1); the list is copied.
     */
    public void setPolygon(List<PointF> polygon) {
        this.polygon.clear();
        if (polygon != null) {
            for (PointF point : polygon) {
                this.polygon.add(new PointF(point.x, point.y));
            }
        }
        draggedCorner = -1;
        invalidate();
    }

    /**
     * The corners as shown now, including the user's edits (normalized 0..1; a new list).
     */
    public List<PointF> getPolygon() {
        List<PointF> result = new ArrayList<PointF>();
        for (PointF point : polygon) {
            result.add(new PointF(point.x, point.y));
        }
        return result;
    }

    /**
     * Guide lines drawn under the polygon (normalized 0..1 coordinates).
     */
    public void setLines(List<Line2D> horizontalLines, List<Line2D> verticalLines) {
        this.horizontalLines = horizontalLines != null ? new ArrayList<Line2D>(horizontalLines) : Collections.<Line2D>emptyList();
        this.verticalLines = verticalLines != null ? new ArrayList<Line2D>(verticalLines) : Collections.<Line2D>emptyList();
        invalidate();
    }

    void setMagnifier(MagnifierView magnifier) {
        this.magnifier = magnifier;
    }

    /**
     * Where the image is drawn, in this view's coordinates; null without an image.
     */
    RectF getImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect = getImageRect();
        if (rect == null) {
            return;
        }
        drawLines(canvas, rect, horizontalLines);
        drawLines(canvas, rect, verticalLines);

        if (polygon.isEmpty()) {
            return;
        }
        path.reset();
        for (int i = 0; i < polygon.size(); i++) {
            PointF point = polygon.get(i);
            float x = rect.left + point.x * rect.width();
            float y = rect.top + point.y * rect.height();
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.drawPath(path, polygonPaint);
        for (PointF point : polygon) {
            canvas.drawCircle(rect.left + point.x * rect.width(), rect.top + point.y * rect.height(),
                    cornerRadius, cornerPaint);
        }
    }

    private void drawLines(Canvas canvas, RectF rect, List<Line2D> lines) {
        for (Line2D line : lines) {
            PointF start = line.getStart();
            PointF end = line.getEnd();
            canvas.drawLine(rect.left + start.x * rect.width(), rect.top + start.y * rect.height(),
                    rect.left + end.x * rect.width(), rect.top + end.y * rect.height(), linePaint);
        }
    }

    /**
     * A touch near a corner picks it up; moving drags it, kept inside the image.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF rect = getImageRect();
        if (rect == null || polygon.isEmpty()) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                draggedCorner = -1;
                float best = touchRadius * touchRadius;
                for (int i = 0; i < polygon.size(); i++) {
                    PointF point = polygon.get(i);
                    float dx = rect.left + point.x * rect.width() - x;
                    float dy = rect.top + point.y * rect.height() - y;
                    float distance = dx * dx + dy * dy;
                    if (distance <= best) {
                        best = distance;
                        draggedCorner = i;
                    }
                }
                if (draggedCorner < 0) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                moveDraggedCorner(rect, x, y);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (draggedCorner < 0) {
                    return false;
                }
                moveDraggedCorner(rect, x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedCorner < 0) {
                    return false;
                }
                draggedCorner = -1;
                if (magnifier != null) {
                    magnifier.hide();
                }
                invalidate();
                return true;
            default:
                return draggedCorner >= 0;
        }
    }

    private void moveDraggedCorner(RectF rect, float x, float y) {
        float nx = Math.max(0f, Math.min(1f, (x - rect.left) / rect.width()));
        float ny = Math.max(0f, Math.min(1f, (y - rect.top) / rect.height()));
        polygon.get(draggedCorner).set(nx, ny);
        if (magnifier != null) {
            magnifier.show(rect.left + nx * rect.width(), rect.top + ny * rect.height());
        }
        invalidate();
    }
}
