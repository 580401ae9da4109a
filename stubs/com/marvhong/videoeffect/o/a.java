// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: name, icon and
// filter of each filter type.
package com.marvhong.videoeffect.o;

import com.marvhong.videoeffect.GlFilter;
import com.marvhong.videoeffect.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class a {
    // Both arrays follow the order of the enum b.
    private static final int[] NAMES = {R.string.filter_none, R.string.filter_invert, R.string.filter_sepia,
            R.string.filter_blackandwhite, R.string.filter_temperature, R.string.filter_overlay,
            R.string.filter_barrelblur, R.string.filter_posterize, R.string.filter_contrast, R.string.filter_gamma,
            R.string.filter_hue, R.string.filter_crossprocess, R.string.filter_grayscale,
            R.string.filter_cgacolorspace};
    private static final int[] ICONS = {R.mipmap.filter_none, R.mipmap.filter_invert, R.mipmap.filter_sepia,
            R.mipmap.filter_blackandwhite, R.mipmap.filter_temperature, R.mipmap.filter_overlay,
            R.mipmap.filter_barrelblur, R.mipmap.filter_posterize, R.mipmap.filter_contrast, R.mipmap.filter_gamma,
            R.mipmap.filter_hue, R.mipmap.filter_crossprocess, R.mipmap.filter_grayscale,
            R.mipmap.filter_cgacolorspace};

    private a() {
    }

    public static int a(b type) {
        return NAMES[type.ordinal()];
    }

    public static int b(b type) {
        return ICONS[type.ordinal()];
    }

    public static GlFilter c(b type) {
        return new GlFilter(type);
    }

    public static List<b> d() {
        return new ArrayList<>(Arrays.asList(b.values()));
    }
}
