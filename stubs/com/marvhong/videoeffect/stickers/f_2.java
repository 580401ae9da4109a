// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: a text sticker
// with a named typeface item (h_2), color and alpha 0..255.
package com.marvhong.videoeffect.stickers;

public class f_2 extends TextSticker {
    private h_2 item;

    f_2(String text, int color, h_2 item, int alpha, float textSize) {
        super(text, color, item.getTypeface(), alpha, textSize);
        this.item = item;
    }

    public void L(h_2 item) {
        this.item = item;
        typeface = item.getTypeface();
    }

    public void K(int color) {
        this.color = color;
    }

    public void H(int alpha) {
        this.alpha = alpha;
    }

    public void G() {
        measure();
    }

    public h_2 F() {
        return item;
    }

    public int D() {
        return color;
    }

    public int B() {
        return alpha;
    }
}
