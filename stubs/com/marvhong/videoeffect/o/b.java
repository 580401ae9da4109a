// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: the filter types.
package com.marvhong.videoeffect.o;

public enum b {
    NONE, INVERT, SEPIA, BLACKANDWHITE, TEMPERATURE, OVERLAY, BARRELBLUR, POSTERIZE, CONTRAST,
    GAMMA, HUE, CROSSPROCESS, GRAYSCALE, CGACOLORSPACE
}
