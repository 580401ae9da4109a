// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: a named typeface.
package com.marvhong.videoeffect.stickers;

import android.graphics.Typeface;

public class h_2 {
    private final String name;
    private final Typeface typeface;

    public h_2(String name, Typeface typeface) {
        this.name = name;
        this.typeface = typeface;
    }

    public String getName() {
        return name;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
