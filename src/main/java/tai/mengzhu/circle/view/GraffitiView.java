/*
 * Finger drawing whose strokes go into an off-screen ARGB bitmap, which onDraw copies to the
 * screen at the origin. The bitmap comes from resize, or from the first non-empty size change when
 * none exists yet; touches are ignored until then. ACTION_DOWN fixes colour, width and mode for
 * the whole stroke, and each ACTION_MOVE draws a line from the previous point. hasGraffiti becomes
 * true on drawing strokes and is reset by resize and d, and getPaintBit returns the live bitmap
 * rather than a copy.
 */
package tai.mengzhu.circle.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Finger drawing into a transparent bitmap (the paint bitmap). In eraser mode strokes clear it.
 */
public class GraffitiView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * CLEAR mode makes eraser strokes turn pixels transparent instead of painting over them.
     */
    private final PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private Bitmap paintBit;
    private Canvas bitCanvas;
    private int color = Color.BLACK;
    private float graffitiWidth = 10f;
    private float eraserWidth = 30f;
    private boolean eraser;
    private boolean hasGraffiti;
    private float lastX, lastY;

    public GraffitiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Round caps and joins make a single tap a dot and join the line segments smoothly.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public Bitmap getPaintBit() {
        return paintBit;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getGraffitiWidth() {
        return graffitiWidth;
    }

    public void setGraffitiWidth(float graffitiWidth) {
        this.graffitiWidth = graffitiWidth;
    }

    public float getEraserWidth() {
        return eraserWidth;
    }

    public void setEraserWidth(float eraserWidth) {
        this.eraserWidth = eraserWidth;
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }

    public boolean isEraserMode() {
        return eraser;
    }

    /** True once a stroke was drawn since the last clear. */
    public boolean hasGraffiti() {
        return hasGraffiti;
    }

    /** Starts over on a new empty bitmap of the given size. */
    public void resize(int w, int h) {
        // Sizes below 1 are raised to 1, because createBitmap rejects a zero size.
        paintBit = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        bitCanvas = new Canvas(paintBit);
        hasGraffiti = false;
        invalidate();
    }

    /** Clears the drawing. */
    public void d() {
        if (paintBit != null) paintBit.eraseColor(Color.TRANSPARENT);
        hasGraffiti = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first usable size creates the bitmap; later size changes keep the drawing at
        // its old size unless resize is called.
        if (paintBit == null && w > 0 && h > 0) resize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (paintBit != null) canvas.drawBitmap(paintBit, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitCanvas == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                paint.setColor(color);
                // Changes to colour, width or mode during a stroke take effect at the next
                // ACTION_DOWN.
                paint.setStrokeWidth(eraser ? eraserWidth : graffitiWidth);
                paint.setXfermode(eraser ? clear : null);
                bitCanvas.drawPoint(x, y, paint);
                break;
            case MotionEvent.ACTION_MOVE:
                // lastX and lastY hold the previous point of the same stroke.
                bitCanvas.drawLine(lastX, lastY, x, y, paint);
                break;
            // Up, cancel and other actions draw nothing but are still consumed.
            default:
                return true;
        }
        // Erasing never sets hasGraffiti, and erasing everything does not reset it.
        if (!eraser) hasGraffiti = true;
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
