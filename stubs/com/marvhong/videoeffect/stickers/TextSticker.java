// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: the text drawing
// shared by the text stickers e_2 and f_2.
package com.marvhong.videoeffect.stickers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public abstract class TextSticker extends c {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    int color, alpha;
    Typeface typeface;
    private int width, height;

    TextSticker(String text, int color, Typeface typeface, int alpha, float textSize) {
        this.text = text;
        this.color = color;
        this.typeface = typeface;
        this.alpha = alpha;
        paint.setTextSize(textSize);
        measure();
    }

    /** Re-measures after a typeface change. */
    void measure() {
        paint.setTypeface(typeface);
        Paint.FontMetrics fm = paint.getFontMetrics();
        width = (int) Math.ceil(paint.measureText(text));
        height = (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawText(text, 0, -paint.getFontMetrics().ascent, paint);
    }
}
