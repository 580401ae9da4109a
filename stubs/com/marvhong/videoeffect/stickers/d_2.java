// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: helpers that add
// stickers to a StickerView.
package com.marvhong.videoeffect.stickers;

import android.graphics.Typeface;
import android.util.TypedValue;

public final class d_2 {
    private d_2() {
    }

    public static void a(StickerView view, int drawableRes) {
        view.add(new b(view.getContext().getDrawable(drawableRes)));
    }

    public static void b(StickerView view, String text, int color, Typeface typeface, int alpha) {
        view.add(new e_2(text, color, typeface, alpha, textSize(view)));
    }

    public static void c(StickerView view, String text, int color, h_2 typeface, int alpha) {
        view.add(new f_2(text, color, typeface, alpha, textSize(view)));
    }

    public static h_2 e() {
        return new h_2("默认", Typeface.DEFAULT);
    }

    private static float textSize(StickerView view) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, view.getResources().getDisplayMetrics());
    }
}
