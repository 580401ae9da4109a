// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: an image sticker.
package com.marvhong.videoeffect.stickers;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

class b extends c {
    private final Drawable drawable;

    b(Drawable drawable) {
        this.drawable = drawable;
        drawable.setBounds(0, 0, getWidth(), getHeight());
    }

    @Override
    public int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }
}
