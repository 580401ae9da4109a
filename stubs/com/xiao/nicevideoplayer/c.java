// Stand-in for NiceVideoPlayer (com.xiao.nicevideoplayer), which no registry serves: time formatting.
package com.xiao.nicevideoplayer;

import java.util.Locale;

public class c {
    /** ms as "mm:ss". */
    public static String a(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
