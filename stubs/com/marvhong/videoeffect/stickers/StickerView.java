// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: a view that holds,
// draws, selects and drags stickers, and captures them as a bitmap.
package com.marvhong.videoeffect.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends View {
    /** Told when a touch selects a sticker. */
    public interface d_2 {
        void a(c sticker);
    }

    private final List<c> stickers = new ArrayList<>();
    private final Paint border = new Paint();
    private c current;
    private d_2 listener;
    private boolean locked;
    private float lastX, lastY;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(3);
        border.setColor(Color.WHITE);
    }

    /** Adds the sticker at the centre of the view and selects it. */
    void add(c sticker) {
        sticker.x = (getWidth() - sticker.getWidth()) / 2f;
        sticker.y = (getHeight() - sticker.getHeight()) / 2f;
        stickers.add(sticker);
        current = sticker;
        invalidate();
    }

    public void setOnCheckStickerListener(d_2 listener) {
        this.listener = listener;
    }

    public c getCurrentSticker() {
        return current;
    }

    public boolean s() {
        return stickers.isEmpty();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void u() {
        stickers.clear();
        current = null;
        invalidate();
    }

    /** The stickers drawn on a bitmap of the view's size, without the selection border. */
    public Bitmap k() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawStickers(new Canvas(bitmap), false);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawStickers(canvas, true);
    }

    private void drawStickers(Canvas canvas, boolean withBorder) {
        for (c sticker : stickers) {
            canvas.save();
            canvas.translate(sticker.x, sticker.y);
            sticker.draw(canvas);
            if (withBorder && sticker == current) {
                canvas.drawRect(0, 0, sticker.getWidth(), sticker.getHeight(), border);
            }
            canvas.restore();
        }
    }

    /** A touch on a sticker selects it (topmost first) and drags it; other touches pass through. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) return false;
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            current = null;
            for (int i = stickers.size() - 1; i >= 0 && current == null; i--) {
                if (stickers.get(i).contains(x, y)) current = stickers.get(i);
            }
            if (current != null && listener != null) listener.a(current);
            invalidate();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && current != null) {
            current.x += x - lastX;
            current.y += y - lastY;
            invalidate();
        }
        lastX = x;
        lastY = y;
        return current != null;
    }
}
