// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: the composer params.
package com.marvhong.videoeffect;

public class a {
    /** Input video path. */
    public String inputPath;
    /** Filter to apply; null or NONE copies the streams unchanged. */
    public GlFilter filter;
    /** Output video path. */
    public String b_3;
}
