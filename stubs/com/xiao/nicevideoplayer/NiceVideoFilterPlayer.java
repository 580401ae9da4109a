// Stand-in for NiceVideoPlayer (com.xiao.nicevideoplayer), which no registry serves: the player with a filter; the
// filter is only kept and handed to the composer (no rendering).
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.util.AttributeSet;

import com.marvhong.videoeffect.GlFilter;
import com.marvhong.videoeffect.a;

public class NiceVideoFilterPlayer extends NiceVideoPlayer {
    private GlFilter filter;

    public NiceVideoFilterPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(GlFilter filter) {
        this.filter = filter;
    }

    /** Composer params for the set path and filter; the caller sets the output path b_3. */
    public a getComproserParams() {
        a params = new a();
        params.inputPath = path;
        params.filter = filter;
        return params;
    }
}
