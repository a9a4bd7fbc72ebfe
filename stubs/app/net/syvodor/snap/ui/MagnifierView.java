/* Stand-in for the Scanbot SDK's MagnifierView (outside code, not served by any registry): a view laid
 * over an EditPolygonImageView that, while a corner is dragged, draws a zoomed circle of the image
 * around that corner, above the finger. */
package net.syvodor.snap.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MagnifierView extends View {
    private static final float ZOOM = 2f;

    private EditPolygonImageView imageView;
    private boolean showing = false;
    /**
     * The magnified point, in the image view's coordinates.
     */
    private float pointX;
    private float pointY;

    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private Bitmap shaderBitmap;
    private BitmapShader shader;
    private float radius;

    public MagnifierView(Context context) {
        super(context);
        init();
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MagnifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        radius = 48 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * Follows the corners dragged in this image view.
     */
    public void setupMagnifier(EditPolygonImageView imageView) {
        this.imageView = imageView;
        imageView.setMagnifier(this);
    }

    void show(float x, float y) {
        showing = true;
        pointX = x;
        pointY = y;
        invalidate();
    }

    void hide() {
        showing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showing || imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null) {
            return;
        }
        if (shaderBitmap != bitmap) {
            shaderBitmap = bitmap;
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setShader(shader);
        }

        // Offset from the image view's coordinates to this view's.
        int[] imageLocation = new int[2];
        int[] ownLocation = new int[2];
        imageView.getLocationInWindow(imageLocation);
        getLocationInWindow(ownLocation);
        float offsetX = imageLocation[0] - ownLocation[0];
        float offsetY = imageLocation[1] - ownLocation[1];
        float px = pointX + offsetX;
        float py = pointY + offsetY;

        // The circle sits above the finger, or below it near the top edge.
        float cx = Math.max(radius, Math.min(getWidth() - radius, px));
        float cy = py - 2 * radius;
        if (cy - radius < 0) {
            cy = py + 2 * radius;
        }

        // bitmap -> image view -> this view, zoomed around the point, the point moved to the centre.
        shaderMatrix.set(imageView.getImageMatrix());
        shaderMatrix.postTranslate(imageView.getPaddingLeft() + offsetX, imageView.getPaddingTop() + offsetY);
        shaderMatrix.postScale(ZOOM, ZOOM, px, py);
        shaderMatrix.postTranslate(cx - px, cy - py);
        shader.setLocalMatrix(shaderMatrix);

        canvas.drawCircle(cx, cy, radius, imagePaint);
        canvas.drawCircle(cx, cy, radius, borderPaint);
        float cross = radius / 4;
        canvas.drawLine(cx - cross, cy, cx + cross, cy, borderPaint);
        canvas.drawLine(cx, cy - cross, cx, cy + cross, borderPaint);
    }
}
