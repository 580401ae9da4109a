// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: a filter type with
// the ffmpeg (5.1) -vf expression nearest to the library's GL filter.
package com.marvhong.videoeffect;

import com.marvhong.videoeffect.o.b;

public class GlFilter {
    public final b type;
    /** The -vf filter graph, null for NONE. */
    public final String vf;

    public GlFilter(b type) {
        this.type = type;
        vf = switch (type) {
            case NONE -> null;
            case INVERT -> "negate";
            case SEPIA -> "colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131";
            case BLACKANDWHITE -> "hue=s=0,eq=contrast=1.5";
            case TEMPERATURE -> "colortemperature=temperature=4500";
            case OVERLAY -> "split[a][b];[a][b]blend=all_mode=overlay";
            case BARRELBLUR -> "lenscorrection=k1=-0.2:k2=-0.05,boxblur=2";
            case POSTERIZE -> "lutrgb=r=trunc(val/64)*64:g=trunc(val/64)*64:b=trunc(val/64)*64";
            case CONTRAST -> "eq=contrast=1.5";
            case GAMMA -> "eq=gamma=1.5";
            case HUE -> "hue=h=90";
            case CROSSPROCESS -> "curves=preset=cross_process";
            case GRAYSCALE -> "hue=s=0";
            case CGACOLORSPACE -> "lutrgb=r=trunc(val/128)*255:g=trunc(val/128)*255:b=trunc(val/128)*255";
        };
    }
}
