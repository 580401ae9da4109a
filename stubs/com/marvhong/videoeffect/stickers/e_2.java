// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: a text sticker
// (typeface, color, alpha 0..255).
package com.marvhong.videoeffect.stickers;

import android.graphics.Typeface;

public class e_2 extends TextSticker {
    e_2(String text, int color, Typeface typeface, int alpha, float textSize) {
        super(text, color, typeface, alpha, textSize);
    }

    public void H(Typeface typeface) {
        this.typeface = typeface;
    }

    public void D() {
        measure();
    }

    public void G(int color) {
        this.color = color;
    }

    public void E(int alpha) {
        this.alpha = alpha;
    }

    public Typeface C() {
        return typeface;
    }

    public int B() {
        return color;
    }

    public int A() {
        return alpha;
    }
}
